// Stand-in for the thermostat service's AWL WebSocket server (WSS), which relays reads and writes to
// the thermostats and is not rebuilt. It answers the login frame from the sessions the admin API made,
// and reads and writes the fields ThermostatService stores.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class AwlSocket extends WebSocketServer {

    private final ThermostatService service;
    private final Object started = new Object();
    private boolean ready;
    private Exception failure;
    private final SSLContext ssl;
    private final int port;
    private TlsRelay relay;

    /** Plain ws on a free loopback port; startAndWait puts the TLS relay on the WSS port in front. */
    AwlSocket(ThermostatService service, SSLContext ssl, int port) {
        super(new InetSocketAddress(ThermostatService.host(), 0));
        this.service = service;
        this.ssl = ssl;
        this.port = port;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        synchronized (started) {
            long until = System.currentTimeMillis() + 10000;
            while (!ready && failure == null && System.currentTimeMillis() < until) {
                started.wait(100);
            }
        }
        if (failure != null) {
            throw failure;
        }
        relay = new TlsRelay(ssl, port, getPort());
    }

    void shutdown() {
        if (relay != null) {
            relay.close();
        }
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Closes every socket that logged in; their sessions are gone. */
    void closeSessions() {
        for (WebSocket conn : getConnections()) {
            if (conn.getAttachment() != null) {
                conn.close(CloseFrame.GOING_AWAY, "Session ended");
            }
        }
    }

    @Override
    public void onStart() {
        synchronized (started) {
            ready = true;
            started.notifyAll();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            synchronized (started) {
                failure = ex;
                started.notifyAll();
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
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
