// Stand-in for the thermostat service's web side (admin API and web site), which is not rebuilt. One
// port answers HTTPS and plain HTTP alike (the app asks the same admin host over both): a connection
// whose first byte starts a TLS handshake is wrapped in TLS, any other is read as plain HTTP/1.1.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * serve peeks one byte to choose TLS or plain HTTP. It then reads the request line, the headers
 * and a Content-Length body, and merges query and form parameters into one map, where a form value
 * replaces a query value of the same name. It splits the cookies, and respond routes by path to
 * the login, location, dealer, energy, build, APK, forecast and support answers. Each connection
 * carries one request and is then closed, with a 15-second read timeout. A request that fails to
 * parse is dropped without a reply.
 */
class WebPort extends Listener {

    /** GET /forecast/<key>/<lat>,<lon>, as WFIWeatherClient asks the forecast service. */
    private static final Pattern FORECAST = Pattern.compile("/forecast/[^/]+/([^,/]+),([^,/]+)");

    private final ThermostatService service;
    private final SSLSocketFactory tls;

    WebPort(ThermostatService service, SSLContext ssl, int port) throws IOException {
        this.service = service;
        this.tls = ssl.getSocketFactory();
        listen(new ServerSocket(), port, "standin-web");
    }

    @Override
    void serve(Socket socket) {
        Socket conn = socket;
        try {
            socket.setSoTimeout(15000);
            InputStream raw = socket.getInputStream();
            int first = raw.read();
            if (first < 0) {
                return;
            }
            InputStream consumed = new ByteArrayInputStream(new byte[] {(byte) first});
            InputStream in;
            boolean https = first == 0x16;
            if (https) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(socket, consumed, true);
                ssl.startHandshake();
                conn = ssl;
                in = ssl.getInputStream();
            } else {
                in = new SequenceInputStream(consumed, raw);
            }
            OutputStream out = conn.getOutputStream();

            String[] requestLine = line(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h.length() > 0; h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }

            String target = requestLine[1];
            String path = target;
            Map<String, String> params = new HashMap<>();
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                parse(target.substring(q + 1), params);
            }
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, String> cookies = new HashMap<>();
            if (headers.containsKey("cookie")) {
                for (String c : headers.get("cookie").split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
                }
            }
            respond(out, requestLine[0], path, params, cookies, https);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something that is not HTTP
        } finally {
            try {
                conn.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void respond(OutputStream out, String method, String path, Map<String, String> params, Map<String, String> cookies,
            boolean https) throws IOException {
        Matcher position = FORECAST.matcher(path);
        if (path.equals("/awl/json/login/login.php") && method.equals("POST")) {
            json(out, 200, login(params));
        } else if (path.equals("/awl/json/location/listlocations.php") && method.equals("POST")) {
            json(out, 200, locations(params));
        } else if (path.equals("/awl/json/dealer/getnearbydealers.php")) {
            if (!https) {
                service.plainDealerSearches.incrementAndGet();
            }
            json(out, 200, service.nearbyDealers(params));
        } else if (path.equals("/fetch.php") && "energy".equals(params.get("graphtype"))) {
            JsonObject account = service.sessions.get(cookies.getOrDefault("sessionid", ""));
            String gwid = params.getOrDefault("gwid", "");
            if (account == null || !ThermostatService.owns(account, gwid)) {
                JsonObject err = new JsonObject();
                err.addProperty("err", "Not logged in, please login");
                json(out, 403, err);
            } else {
                json(out, 200, service.energyGraph(gwid));
            }
        } else if (path.equals("/mobile/") && params.containsKey("build")) {
            JsonObject reply;
            synchronized (service) {
                reply = service.build.deepCopy();
            }
            reply.remove("about");
            json(out, 200, reply);
        } else if (path.equals("/mobile/Symphony-release.apk")) {
            send(out, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(service.dir, "data/Symphony-release.apk").toPath()));
        } else if (position.matches()) {
            JsonObject forecast = ForecastService.forecast(service.forecasts, Double.parseDouble(position.group(1)), Double.parseDouble(position.group(2)));
            if (forecast == null) {
                JsonObject err = new JsonObject();
                err.addProperty("code", 400);
                err.addProperty("error", "The given location is invalid.");
                json(out, 400, err);
            } else {
                json(out, 200, forecast);
            }
        } else if (path.equals("/support")) {
            send(out, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(service.dir, "data/support.html").toPath()));
        } else {
            send(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A known e-mail and its password get a new session; anything else an error naming the password. */
    private JsonObject login(Map<String, String> params) {
        service.loginRequests.incrementAndGet();
        JsonObject reply = new JsonObject();
        String email = params.getOrDefault("emailaddress", "");
        String password = params.getOrDefault("password", "");
        JsonObject account = service.account(email);
        if (account == null || !account.get("password").getAsString().equals(password)) {
            reply.addProperty("err", "Invalid login ID or password");
            return reply;
        }
        reply.addProperty("err", "");
        reply.addProperty("awlUserKey", account.get("key").getAsString());
        reply.addProperty("sessionid", service.newSession(account));
        return reply;
    }

    /** The account's locations for a known session and user key, else an error that asks to log in. */
    private JsonObject locations(Map<String, String> params) {
        JsonObject reply = new JsonObject();
        JsonObject account = null;
        try {
            JsonObject data = JsonParser.parseString(params.getOrDefault("data", "{}")).getAsJsonObject();
            account = service.sessions.get(data.has("sessionid") ? data.get("sessionid").getAsString() : "");
            if (account != null && !(data.has("awluserkey") && account.get("key").getAsString().equals(data.get("awluserkey").getAsString()))) {
                account = null;
            }
        } catch (RuntimeException e) {
            account = null;
        }
        if (account == null) {
            reply.addProperty("err", "Not logged in, please login");
            return reply;
        }
        JsonArray list = new JsonArray();
        for (JsonElement l : account.getAsJsonArray("locations")) {
            JsonObject location = l.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("name", location.get("description"));
            o.add("latitude", location.get("latitude"));
            o.add("longitude", location.get("longitude"));
            o.add("state", location.get("state"));
            o.add("postalcode", location.get("postal"));
            o.add("city", location.get("city"));
            list.add(o);
        }
        reply.addProperty("err", "");
        reply.add("locations", list);
        return reply;
    }

    private static void json(OutputStream out, int status, JsonObject body) throws IOException {
        send(out, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : status == 403 ? "Forbidden" : "Not Found";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }
}
