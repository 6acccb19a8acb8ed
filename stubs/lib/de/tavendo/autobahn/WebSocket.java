// Stand-in for de.tavendo.autobahn.WebSocket (the Autobahn WebSocket client API, secure-websocket
// flavour), which no registry serves. Only what the app calls is declared; WebSocketConnection
// implements it on top of org.java-websocket.
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

    /**
     * Receives the events of one connection. All callbacks arrive on the Android main thread.
     */
    interface WebSocketConnectionObserver {

        /**
         * Why a connection ended. The ordinals travel through broadcasts ("code" extra), so the
         * order of the constants must not change.
         */
        enum WebSocketCloseNotification {
            NORMAL,
            CANNOT_CONNECT,
            CONNECTION_LOST,
            PROTOCOL_ERROR,
            INTERNAL_ERROR,
            SERVER_ERROR,
            RECONNECT
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(URI uri, WebSocketConnectionObserver observer, WebSocketOptions options) throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);
}
