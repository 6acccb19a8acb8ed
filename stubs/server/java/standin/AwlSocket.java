// Stand-in for the thermostat service's AWL WebSocket server (WSS), which relays reads and writes to
// the thermostats and is not rebuilt. It answers the login frame from the sessions the admin API made,
// and reads and writes the fields ThermostatService stores.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.Handshakedata;

/**
 * Takes each TLS connection on the WSS port with the JDK's blocking TLS and runs Java-WebSocket's protocol
 * (WebSocketImpl) on that connection's thread: frames read are decoded there, and each frame sent is written
 * at once. (Java-WebSocket's own NIO server now and then stalled a TLS handshake, and now and then left a
 * reply queued, unwritten, until the next frame came in.)
 */
class AwlSocket extends Listener {

    private final ThermostatService service;
    private final Set<WebSocket> connections = Collections.newSetFromMap(new ConcurrentHashMap<WebSocket, Boolean>());

    AwlSocket(ThermostatService service, SSLContext ssl, int port) throws IOException {
        this.service = service;
        listen(ssl.getServerSocketFactory().createServerSocket(), port, "standin-wss");
    }

    @Override
    void serve(Socket socket) {
        WebSocketImpl conn = new WebSocketImpl(new Connection(socket), Collections.<Draft>singletonList(new Draft_6455()));
        connections.add(conn);
        try {
            ((SSLSocket) socket).startHandshake();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                conn.decode(ByteBuffer.wrap(buffer, 0, n));
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            conn.eot();
            connections.remove(conn);
            close(socket);
        }
    }

    /** Stops taking connections and closes those open. */
    void shutdown() {
        close();
        for (WebSocket conn : connections) {
            conn.close(CloseFrame.GOING_AWAY, "");
        }
    }

    /** Closes every socket that logged in; their sessions are gone. */
    void closeSessions() {
        for (WebSocket conn : connections) {
            if (conn.getAttachment() != null) {
                conn.close(CloseFrame.GOING_AWAY, "Session ended");
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One connection's side of the protocol: hands text frames to onMessage and writes what is queued. */
    private class Connection extends WebSocketAdapter {

        private final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void onWebsocketMessage(WebSocket conn, String text) {
            onMessage(conn, text);
        }

        @Override
        public synchronized void onWriteDemand(WebSocket conn) {
            try {
                OutputStream stream = socket.getOutputStream();
                WritableByteChannel out = Channels.newChannel(stream);
                BlockingQueue<ByteBuffer> queue = ((WebSocketImpl) conn).outQueue;
                for (ByteBuffer frame = queue.poll(); frame != null; frame = queue.poll()) {
                    while (frame.hasRemaining()) {
                        out.write(frame);
                    }
                }
                stream.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        /** The close frame is written by now: end the connection, as the server side does. */
        @Override
        public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
            close(socket);
        }

        @Override
        public void onWebsocketMessage(WebSocket conn, ByteBuffer bytes) {
        }

        @Override
        public void onWebsocketOpen(WebSocket conn, Handshakedata handshake) {
        }

        @Override
        public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
        }

        @Override
        public void onWebsocketError(WebSocket conn, Exception ex) {
        }

        @Override
        public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
            return (InetSocketAddress) socket.getLocalSocketAddress();
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }
    }

    private void onMessage(WebSocket conn, String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String cmd = request.has("cmd") ? request.get("cmd").getAsString() : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("rsp", cmd);
        if (request.has("tid")) {
            reply.add("tid", request.get("tid"));
        }

        if (cmd.equals("login")) {
            login(conn, request, reply);
            conn.send(reply.toString());
            return;
        }

        String awlid = request.has("awlid") ? request.get("awlid").getAsString() : null;
        int zone = request.has("zone") ? request.get("zone").getAsInt() : 0;
        if (awlid != null) {
            reply.addProperty("awlid", awlid);
            reply.addProperty("zone", zone);
        }
        String sessionid = conn.getAttachment();
        JsonObject account = sessionid == null ? null : service.sessions.get(sessionid);
        String err = "";
        if (account == null) {
            err = "Not logged in";
        } else if (!cmd.equals("read") && !cmd.equals("write")) {
            err = "Unknown command";
        } else if (awlid == null || !ThermostatService.owns(account, awlid) || service.gateway(awlid) == null) {
            err = "Unknown AWL " + awlid;
        } else if (!service.online(awlid)) {
            err = "AWL Not Available";
        } else if (cmd.equals("read")) {
            JsonArray rlist = request.has("rlist") ? request.getAsJsonArray("rlist") : new JsonArray();
            for (java.util.Map.Entry<String, JsonElement> e : service.read(awlid, zone, rlist).entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
        } else {
            service.write(awlid, zone, request);
        }
        reply.addProperty("err", err);
        conn.send(reply.toString());
    }

    private void login(WebSocket conn, JsonObject request, JsonObject reply) {
        String sessionid = request.has("sessionid") ? request.get("sessionid").getAsString() : "";
        JsonObject account = service.sessions.get(sessionid);
        if (account == null) {
            reply.addProperty("err", "Session not found, please sign in again");
            reply.addProperty("success", false);
            return;
        }
        conn.setAttachment(sessionid);
        reply.addProperty("err", "");
        reply.addProperty("success", true);
        reply.addProperty("emailaddress", account.get("emailaddress").getAsString());
        reply.addProperty("firstname", account.get("firstname").getAsString());
        reply.addProperty("lastname", account.get("lastname").getAsString());
        reply.addProperty("key", account.get("key").getAsString());
        reply.add("locations", account.getAsJsonArray("locations").deepCopy());
    }
}
