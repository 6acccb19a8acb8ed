// Stand-in for de.tavendo.autobahn.WebSocketConnection (the Autobahn WebSocket client, secure-websocket
// flavour), which no registry serves. A working ws/wss client that hands on to
// org.java-websocket:Java-WebSocket. wss uses the JVM default SSL socket factory, so a trust store given
// with javax.net.ssl.trustStore is honoured. As with the real client, every observer callback is
// delivered on the Android main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

    private static final String TAG = "WebSocketConnection";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Client mClient;

    public WebSocketConnection() {
    }

    /**
     * Starts opening the socket and returns at once. The outcome arrives on the observer: onOpen, or
     * onClose with CANNOT_CONNECT when the server cannot be reached.
     */
    @Override
    public void connect(URI uri, WebSocketConnectionObserver observer, WebSocketOptions options) throws WebSocketException {
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        String scheme = uri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
            throw new WebSocketException("unsupported scheme for WebSockets URI: " + scheme);
        }
        if (options == null) {
            options = new WebSocketOptions();
        }
        // The payload limit is the draft's input buffer limit: a larger message closes the socket
        // with "message too big" (a PROTOCOL_ERROR below).
        Draft_6455 draft = new Draft_6455(Collections.<IExtension>emptyList(), options.getMaxMessagePayloadSize());
        Client client = new Client(uri, draft, observer);
        mClient = client;
        client.connect();
    }

    /**
     * Closes the socket normally. The observer then gets onClose with NORMAL.
     */
    @Override
    public void disconnect() {
        Client client = mClient;
        if (client != null) {
            client.disconnectRequested = true;
            client.close();
        }
    }

    @Override
    public boolean isConnected() {
        Client client = mClient;
        return client != null && client.isOpen();
    }

    @Override
    public void sendTextMessage(String payload) {
        Client client = mClient;
        if (client == null) {
            Log.w(TAG, "sendTextMessage before connect");
            return;
        }
        try {
            client.send(payload);
        } catch (WebsocketNotConnectedException e) {
            // The socket closed between the caller's isConnected check and the send; the observer
            // hears about the close through onClose.
            Log.w(TAG, "sendTextMessage on a closed socket");
        }
    }

    /**
     * One socket. Java-WebSocket clients cannot be reused, so each connect makes a new one.
     */
    private class Client extends WebSocketClient {

        private final WebSocketConnectionObserver observer;
        volatile boolean disconnectRequested;
        private volatile boolean opened;
        private volatile Exception error;

        Client(URI uri, Draft_6455 draft, WebSocketConnectionObserver observer) {
            super(uri, draft);
            this.observer = observer;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Text always arrives through onTextMessage and onRawTextMessage is never
                    // called, whereas Autobahn calls onRawTextMessage instead when raw text
                    // delivery is turned on in its options.
                    observer.onTextMessage(message);
                }
            });
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBinaryMessage(payload);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // Java-WebSocket reports an error first and then closes; the close carries it on.
            if (error == null) {
                error = ex;
            }
            Log.w(TAG, "WebSocket error: " + ex);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            final WebSocketConnectionObserver.WebSocketCloseNotification notification = closeNotification(code);
            final String text = closeReason(notification, code, reason);
            Log.d(TAG, "WebSocket closed: " + notification + " (" + code + ") " + text);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onClose(notification, text);
                }
            });
        }

        /**
         * RECONNECT is never returned because this stub schedules no reconnect, whereas the
         * Autobahn client can retry by itself after a lost connection and then reports RECONNECT
         * to onClose.
         */
        private WebSocketConnectionObserver.WebSocketCloseNotification closeNotification(int code) {
            if (disconnectRequested) {
                return WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
            }
            if (!opened) {
                return WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
            }
            switch (code) {
                case CloseFrame.NORMAL:
                case CloseFrame.NOCODE:
                    return WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
                case CloseFrame.PROTOCOL_ERROR:
                case CloseFrame.REFUSE:
                case CloseFrame.NO_UTF8:
                case CloseFrame.POLICY_VALIDATION:
                case CloseFrame.TOOBIG:
                case CloseFrame.EXTENSION:
                    return WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR;
                case CloseFrame.UNEXPECTED_CONDITION:
                    return WebSocketConnectionObserver.WebSocketCloseNotification.SERVER_ERROR;
                default:
                    if (error != null && !(error instanceof IOException)) {
                        return WebSocketConnectionObserver.WebSocketCloseNotification.INTERNAL_ERROR;
                    }
                    return WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
            }
        }

        /**
         * The reason text. The app routes on its words: "refused" (the server refused the connection),
         * "unreachable" (no network or no route to the server) and "internal" (the server or this
         * client failed), so those words are kept in or added to what the exception says.
         */
        private String closeReason(WebSocketConnectionObserver.WebSocketCloseNotification notification, int code, String reason) {
            String errorText = null;
            if (error != null) {
                errorText = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            }
            switch (notification) {
                case NORMAL:
                    if (disconnectRequested) {
                        return "Connection closed by client";
                    }
                    return isEmpty(reason) ? "Connection closed by server" : reason;
                case CANNOT_CONNECT:
                    if (errorText == null) {
                        // The TCP connection worked but the server turned the WebSocket handshake down.
                        return isEmpty(reason) ? "Cannot connect" : reason;
                    }
                    if ((error instanceof UnknownHostException || error instanceof NoRouteToHostException
                            || error instanceof SocketTimeoutException)
                            && !errorText.toLowerCase().contains("unreachable")) {
                        return "Server unreachable: " + errorText;
                    }
                    return errorText;
                case SERVER_ERROR:
                    return "Internal server error" + (isEmpty(reason) ? "" : ": " + reason);
                case INTERNAL_ERROR:
                    return "Internal error: " + errorText;
                case PROTOCOL_ERROR:
                    return "Protocol error (" + code + ")" + (isEmpty(reason) ? "" : ": " + reason);
                default:
                    if (errorText != null) {
                        return errorText;
                    }
                    return isEmpty(reason) ? "Connection lost" : reason;
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
