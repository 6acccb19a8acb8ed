package com.lanvovio.symphony.classes.IO;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvovio.symphony.classes.ADNotificationCenter;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.model.WFIAWLMessage;
import com.lanvovio.symphony.classes.model.WFIAccount;
import com.lanvovio.symphony.classes.model.WFIGateway;
import com.lanvovio.symphony.classes.model.WFILocation;
import com.lanvovio.symphony.classes.model.WFISetting;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Implements the autobahn connection observer, so the WebSocketConnection created in
 * openConnection calls back onOpen, onTextMessage and onClose on this single instance.
 */
public class WFIAWLClient implements WebSocket.WebSocketConnectionObserver {

    /**
     * Connection states with ids 0 to 3. readyState is null until openConnection first sets
     * CONNECTING, so isConnecting and isConnected both return false before then.
     */
    public enum ReadyState {
        CONNECTING (0),
        OPEN (1),
        CLOSING (2),
        CLOSED (3);
        private final int id;
        ReadyState(int id) { this.id = id; }
        public int getId() { return id; }
    }

    /**
     * URI given to new URI in openConnection; login() sets it from the settings' server and port,
     * so openConnection called on its own uses whatever was set last.
     */
    public String wssuri;
    public ReadyState readyState;
    /**
     * Pending requests keyed by the decimal string of their TID, e.g. TID 7 is stored under "7".
     * An entry stays until a reply with that tid arrives, the message reaches its error or timeout
     * limit, or clearQueue swaps in a new map.
     */
    public ConcurrentHashMap<String,WFIAWLMessage> awlRequests;
    /**
     * Index 0 is sunday and 6 is saturday; requestScheduleForDay indexes this array directly, and
     * the weekly field-name builders walk it in this order.
     */
    public String[] days = {"sunday","monday","tuesday","wednesday","thursday","friday","saturday"};

    boolean retryOnClose;
    /**
     * Set by login(); when true, onOpen sends the login command as soon as the socket opens.
     */
    boolean loginWhenOpen;
    final String TAG = "Websocket";
    /**
     * Created when the class is initialised, so the constructor and its read of
     * WFISetting.getInstance() run at that point.
     */
    private static WFIAWLClient ourInstance = new WFIAWLClient();
    private WFISetting settings;

    /**
     * Next transaction id handed out by getNextTranID; it cycles through 1 to 99.
     */
    int nextTranID;
    /**
     * True only after a login reply passes handleLoginResponse's checks, and cleared again by
     * close, onClose or a failed login; startSending does nothing while it is false.
     */
    boolean loginSuccess;
    /**
     * Loop condition of the sender thread: startSending sets it true and stopSending sets it false
     * to end the loop.
     */
    boolean sending = false;
    Thread sender;
    /**
     * Only used as the initial capacity of the request map; it does not cap how many requests can
     * be queued.
     */
    int MAX_MESSAGES = 100;

    /**
     * Every callback goes to this field without a null check, so it has to be set before replies
     * are decoded or the socket closes.
     */
    public AWLClientListener acl;

    // Private constructor as part of singleton pattern
    private WFIAWLClient() {
        // Settings are fetched once and kept; server, port, user and device values are read from
        // this same object later, and resetSession is called on it after a session error.
        settings = WFISetting.getInstance();
        clearQueue();
        nextTranID = 1;
        loginSuccess = false;
    }

    public static WFIAWLClient getInstance() {
        return ourInstance;
    }

    // Socket methods
    private WebSocketConnection mConnection;

    public void openConnection() {
        // Reopening an open socket first runs close(), which also stops the sender and discards
        // all queued requests.
        if (readyState == ReadyState.OPEN) { close();  }
        readyState = ReadyState.CONNECTING;
        WFILog.addLogWithMessage("Opening connection to " + settings.serverName + ":" + settings.port, "Informational");
        Log.v("Opening Connection", settings.serverName);

        // A fresh connection object per attempt; writeCommand and close then act on this one.
        mConnection = new WebSocketConnection();

        try {
            final URI mServerURI = new URI(wssuri);

            final WebSocketOptions options = new WebSocketOptions();
            final WFIAWLClient client = this;
            int size = options.getMaxMessagePayloadSize();

            // Allows incoming messages up to ten times the library's default payload size.
            options.setMaxMessagePayloadSize(size*10);

            // connect runs on its own thread so the caller returns at once; the result arrives
            // later through onOpen or onClose, and a WebSocketException is only logged, leaving
            // readyState at CONNECTING.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                            mConnection.connect(mServerURI, client, options);
                    } catch (WebSocketException e) {
                        String message = e.getLocalizedMessage();
                        Log.e(TAG, message);
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();

        } catch (URISyntaxException e) {
            String message = e.getLocalizedMessage();
            Log.e(TAG, message);
        }
    }

    public boolean isConnecting() {
       return (readyState == ReadyState.CONNECTING);
    }

    public boolean isConnected() {
        return (readyState == ReadyState.OPEN);
    }

    public void close() {
        if (mConnection != null) {
            mConnection.disconnect();
        }

        // Clearing loginSuccess means startSending does nothing until a new login succeeds.
        loginSuccess = false;

        logEvent("Closing AWL Web Socket");

        // State becomes CLOSING here; onClose sets CLOSED once the library reports the close.
        readyState = ReadyState.CLOSING ;
        retryOnClose = false;
        // Ends the sender loop and throws away every queued request, sent or not.
        stopSending();
    }

    @Override
    public void onOpen() {
        // Set before the login command goes out, so sendNextMessage sees an open socket once the
        // login reply starts the sender.
        readyState = ReadyState.OPEN;

        logEvent("Opened AWL Web Socket");
        Log.d(TAG, "Status: Connected to " + wssuri);
        if (loginWhenOpen) {
            logEvent("After Opened Socket Logging in as " + settings.userName);
            try {
                WFISetting settings = WFISetting.getInstance();
                JsonObject data = new JsonObject();
                data.addProperty("cmd", "login");
                // Login goes out with tid "0" and is never put in awlRequests, so decodeMessage
                // handles its reply in the tid-0 login branch rather than by queue lookup.
                data.addProperty("tid", "0");
                data.addProperty("sessionid", settings.sessionid);
                data.addProperty("appname", settings.appName);
                data.addProperty("bundleid", settings.bundleId);
                data.addProperty("appversion", settings.appVersion);
                data.addProperty("appbuild", settings.buildNumber);
                data.addProperty("devicetype", settings.devicetype);
                data.addProperty("deviceversion", settings.deviceVersion);
                data.addProperty("devicemanufacturer", settings.devicemanufactuer);
                data.addProperty("devicemodel", settings.deviceModel);
                data.addProperty("devicename", settings.deviceName);

                // Written directly, bypassing the queue, because the sender thread only starts
                // after this login succeeds.
                writeJSON (data);

            } catch (Exception e) { Log.v ("On Open" , e.toString());}
        }
    }

    @Override
    public void onTextMessage(final String payload) {
        // Each frame is decoded on a new thread so the library callback returns at once;
        // decodeMessage is synchronized, so two decodes never run at the same time.
        Runnable r = new Runnable() {
            @Override
            public void run(){
                logEvent("Received: " + payload);
                decodeMessage(payload);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Only text frames are processed; raw and binary frames are ignored.
     */
    @Override
    public void onRawTextMessage(byte[] payload) {
    }

    @Override
    public void onBinaryMessage(byte[] payload) {
    }

    @Override
    public void onClose(WebSocketCloseNotification code, String reason) {
        Log.d(TAG, "No Longer signed in");
        loginSuccess = false;
        // The listener is told about the close before readyState changes to CLOSED.
        acl.socketClosed(code, reason);
        logEventWithSeverity("Closed Socket: " + reason, "Warning");
        readyState = ReadyState.CLOSED;
    }

    public boolean isLoggedIn() {
        return this.loginSuccess;
    }

    public void login() {
        WFILog.addLogWithMessage("Logging in as " + settings.userName, "Informational");
        Log.v ("Logging in", "valid");

        // The login command itself is sent from onOpen once the socket opens; this method only
        // arms that and opens a fresh connection.
        this.loginWhenOpen = true;
        loginSuccess = false;
        wssuri = "wss://" + settings.serverName + ":" + settings.port;
        openConnection();
    }

    //Handle internal message queue
    public synchronized void clearQueue() {
        // Discards every pending request by swapping in a new empty map sized by MAX_MESSAGES.
        awlRequests = new ConcurrentHashMap<String,WFIAWLMessage>(MAX_MESSAGES);
    }

    public void writeJSON(JsonObject jsonObject){
        // The compact form is what goes on the wire; the pretty-printed form below is only for the
        // log.
        String commandtosend = jsonObject.toString();

        final String TAG = "WebSocket";
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        if (jsonObject.has("sessionid")) {
            // Keep the session id out of the log
            Log.v(TAG, "Sent: " + jsonObject.get("cmd") + " request");
        } else {
            Log.v(TAG, "Sent: " + gson.toJson(jsonObject));
        }
        writeCommand(commandtosend);
    }

    public void writeCommand(final String tosend){
        // Nothing is buffered while the connection is down: the text is logged as a warning and
        // dropped. A queued message has already been stamped as sent by then, so the queue treats
        // it as awaiting a reply until it times out.
        if (mConnection.isConnected()) {
            mConnection.sendTextMessage(tosend);
        } else {
            logEventWithSeverity("Could not send message " + tosend + " because readyState is " + readyState + ".", "Warning");
        }
        return;
    }

    public void logEvent(String message) {
        logEventWithSeverity(message, "Informational");
    }

    public void logEventWithSeverity(String message, String severity) {
        WFILog.addLogWithMessage(message,severity);
    }

    //Listener Related Methods
    public interface AWLClientListener { // callbacks
        public void receivedAWLFieldNotification(String awlid, int zone, JsonObject data);
        public void receivedAWLErrorNotification(String awlid, int zone, JsonObject data, String message);
        public void receivedAWLLoginSuccess(WFIAccount user);
        public void receivedAWLLoginFailed(String message);
        public void socketClosed(WebSocketCloseNotification code, String reason);
    }

    public String getAWLEventName(String awlid, int zone) {
        // Example: awlid A1 and zone 2 give "A1:2".
        return String.format("%s:%d", awlid, zone);
    }

    public String getAWLGetFieldName(String awlid, int zone) {
        // Same pair with a FieldRead prefix, e.g. "FieldReadA1:2".
        return "FieldRead" + awlid + ":" + zone;
    }

    public String getAWLErrorEventName(String awlid, int zone) {
        return String.format("Erorr" + awlid + ":" + zone);
    }

    //Message Related Methods
    //Handle Queue Related Methods
    public synchronized WFIAWLMessage decodeMessage(String message) {
        WFIAWLMessage inMessage = new WFIAWLMessage();

        // The payload must parse to a JSON object; a parse error or non-object payload throws out
        // of this method on the decode thread.
        JsonObject returnObject = new JsonParser().parse(message).getAsJsonObject();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        final String TAG = "WebSocket";
        Log.v(TAG, "Received: " + gson.toJson(returnObject));

        // A missing tid becomes 0, which sends the reply to the login branch below instead of the
        // queue lookup.
        if (returnObject.has("tid")) {
            inMessage.TID = returnObject.get("tid").getAsInt();
        } else {
            inMessage.TID = 0;
        }

        // Replies without awlid get zone -1, so a general reply can be told apart from one about
        // zone 0; with awlid but no zone, zone defaults to 0.
        if (returnObject.has("awlid")) {
            inMessage.AWLID = returnObject.get("awlid").getAsString();
            if (returnObject.has("zone")) {
                inMessage.zone = returnObject.get("zone").getAsInt();
            } else {
                inMessage.zone = 0;
            }
        } else {
            inMessage.AWLID = null;
            inMessage.zone = -1;
        }

        // A missing rsp becomes the empty string so the equals checks below need no null test.
        if (returnObject.has("rsp")) {
            inMessage.response = returnObject.get("rsp").getAsString();
        } else {
            inMessage.response = "";
        }

        // err is read without a has check; the branches below treat an empty value as success and
        // anything else as an error.
        inMessage.error = returnObject.get("err").getAsString();
        // The whole reply object is kept as data, so handlers receive every returned field,
        // including tid and rsp.
        inMessage.data = returnObject;

        if (inMessage.TID > 0) {
            // Lookup uses the same decimal-string key that addRequest stored the request under.
            WFIAWLMessage outMessage = awlRequests.get(""+inMessage.TID);

            if (outMessage != null) {
                // check to see if message had an error
                DateTime now = new DateTime();
                // Round trip in milliseconds since sendNextMessage stamped sent, e.g. sent at
                // 10000 ms and answered at 10240 ms logs 240.
                float responseTime = now.getMillis() - outMessage.sent.getMillis();
                logEvent(String.format("Found TID: %d for regs %s took %.0f ms" , outMessage.TID, gson.toJson(returnObject), responseTime));
                // Any non-empty err is reported as an error; otherwise only rsp "read" reaches the
                // listener, so write acknowledgements are simply removed from the queue.
                if (inMessage.error.length() > 0 && !inMessage.error.equals("")) {
                    handleErrorMessage(inMessage.AWLID, inMessage.zone, inMessage.data, inMessage.error);
                } else {
                    if (inMessage.response.equals("read")) {
                        handleReadMessage(inMessage.AWLID, inMessage.zone, inMessage.data);
                    }
                }

                // Remove the answered request from the queue
                while (awlRequests.keySet().contains("" + inMessage.TID) ) {
                    // Removal happens for error and data replies alike, so a request answered with
                    // an error is not sent again.
                    awlRequests.remove("" + inMessage.TID);
                }
            } else {
                // A reply whose TID is no longer queued, e.g. after clearQueue or after the
                // message was dropped for too many timeouts, is only logged.
                logEventWithSeverity("Couldn't find TID: " + inMessage.TID, "Warning");
            }
        } else {
            // Of the tid-0 replies only rsp "login" is handled; others are returned without any
            // dispatch.
            if (inMessage.response.equals("login")) {
                logEvent(String.format("Login response: %s", gson.toJson(returnObject)));
                handleLoginResponse(returnObject);
            }
        }

        // The decoded message is returned, though onTextMessage does not use it.
        return inMessage;
    }

    public void handleReadMessage(String awlid, int zone, JsonObject data) {
        // Forwards the whole reply object; the listener extracts the field values itself.
        acl.receivedAWLFieldNotification(awlid, zone, data);
    }

    public void handleErrorMessage (String awlid, int zone, JsonObject data, String error) {
        // A null awlid, which decodeMessage sets when the reply has none, selects the
        // general-error log line; the listener is called in both cases.
        if (awlid != null) {
            logEventWithSeverity(String.format("AWLID %s:%d: %s", awlid, zone, error), "Error");
        } else {
            logEventWithSeverity(String.format("General Error: %s", error), "Error");
        }

        acl.receivedAWLErrorNotification (awlid, zone, data, error);
    }

    public void handleLoginResponse(JsonObject data) {
        boolean error = false;

        // getAsJsonPrimitive gives null when success is absent, which the first test below treats
        // as failure.
        JsonPrimitive pv = data.getAsJsonPrimitive("success");
        // err is read before success is checked, so this method needs err present even in a
        // successful login reply.
        String errorMessage = data.get("err").getAsString();

        // success counts as true only as boolean true, the number 1 or the string "ok"; e.g.
        // "yes", 0 or 2 all mark the login as failed.
        if (pv == null ||
                (pv.isBoolean() && !pv.getAsBoolean()) ||
                (pv.isNumber() && pv.getAsInt() != 1) ||
                (pv.isString() && !pv.getAsString().equals("ok"))
                ) {
            error = true;
        }

        if (!error) {
            // A passing success flag without emailaddress still counts as a failed login, reported
            // to the listener with the err text.
            if (data.has("emailaddress")) {
                loginSuccess = true;
                WFIAccount cd = decodeAccount(data);
                acl.receivedAWLLoginSuccess (cd);

                // In demo mode the sender thread is not started, so queued requests stay unsent.
                if (! WFIDemoSimulator.manager().demoMode) {
                    startSending();
                }
            } else {
                loginSuccess = false;
                acl.receivedAWLLoginFailed (errorMessage);
            }
        } else {
            loginSuccess = false;
            // An err containing "session" in any case, e.g. "Session expired", clears the saved
            // session and posts AWLSessionExpired without calling the listener, unlike the other
            // failure path.
            if (errorMessage.toLowerCase().contains("session")) {
                settings.resetSession();
                ADNotificationCenter.defaultCenter().postNotificationName("AWLSessionExpired");
            } else {
                ADNotificationCenter.defaultCenter().postNotificationName("AWLLoginFailed");
                acl.receivedAWLLoginFailed (errorMessage);
            }
        }
    }

    public WFIAccount decodeAccount(JsonObject data) {
        WFIAccount result = new WFIAccount();

        // The account fields and the locations and gateways arrays are read without presence
        // checks, while each location and gateway value goes through the getJson helpers, which
        // fall back to "" or kStatUnsetInt.
        result.emailAddress = data.get("emailaddress").getAsString();
        result.firstName = data.get("firstname").getAsString();
        result.lastName = data.get("lastname").getAsString();
        result.userkey = data.get("key").getAsString();

        JsonArray lans = data.get("locations").getAsJsonArray();
        // 5 is only the initial capacity; every location in the array is added.
        List<WFILocation> locations = new ArrayList<WFILocation>(5);


        for (int x = 0; x < lans.size(); x++) {
            JsonObject lanObj = lans.get(x).getAsJsonObject();
            WFILocation lan = new WFILocation();

            lan.description = getJsonString("description", lanObj);
            lan.zipCode = getJsonString("postal", lanObj);
            lan.country = getJsonString("country", lanObj);
            // Coordinates are kept as the strings getJsonVal builds: a number or numeric string
            // becomes a float string and anything else becomes "".
            lan.latitude = getJsonVal("latitude", lanObj);
            lan.longitude = getJsonVal("longitude", lanObj);
            lan.city = getJsonString("city", lanObj);
            lan.state = getJsonString("state", lanObj);
            lan.timezone = getJsonString("timezone", lanObj);

            JsonArray aGateway = lanObj.get("gateways").getAsJsonArray();
            List<WFIGateway> gateways = new ArrayList<WFIGateway> ();

            for (int i = 0; i < aGateway.size(); i++) {
                JsonObject gwObj = aGateway.get(i).getAsJsonObject();
                WFIGateway gwd = new WFIGateway();
                gwd.description = getJsonString("description", gwObj);
                gwd.gwid = getJsonString("gwid", gwObj);
                gwd.type = getJsonString("type", gwObj);
                // Integer gateway settings accept numbers or numeric strings; a missing or
                // unparsable value becomes kStatUnsetInt.
                gwd.maxZones = getJsonInt("iz2_max_zones", gwObj);
                gwd.abcType = getJsonInt("awlabctype", gwObj);
                gwd.blowerType = getJsonInt("blowertype", gwObj);
                gwd.awltstattype = getJsonInt("awltstattype", gwObj);
                gateways.add(gwd);
            }
            lan.gateways = gateways;

            locations.add(lan);
        }

        result.locations = locations;

        return result;
    }


    /**
     * Examples: 41.5 gives "41.5", 41 gives "41.0", "41.5" gives "41.5", and "north" or a missing
     * key gives "". Values pass through float, so digits beyond float precision are rounded.
     */
    public String getJsonVal(String key, JsonObject obj) {
        String result = "";
        if (hasJsonInt(key, obj)) {
            result = "" + obj.get(key).getAsFloat();
        } else {
            if (hasJsonString(key, obj)) {
                try {
                    result = "" + Float.parseFloat(obj.get(key).getAsString());
                } catch (NumberFormatException ex) {
                    // failure so result is already empty string
                }
            }
        }

        return result;
    }

    /**
     * Only string primitives are returned; a number stored under the key gives "" rather than its
     * text.
     */
    public String getJsonString(String key, JsonObject obj) {
        if (hasJsonString(key, obj)) {
            return obj.get(key).getAsString();
        }

        return "";
    }

    /**
     * Example: 3 or "3" give 3, while "3.5" or "abc" fail Integer.parseInt and give kStatUnsetInt,
     * as does a missing key.
     */
    public int getJsonInt(String key, JsonObject obj) {
        if (hasJsonInt(key, obj)) {
            return obj.get(key).getAsInt();
        } else {
            if (hasJsonString(key, obj)) {
                try {
                    int result = Integer.parseInt(obj.get(key).getAsString());
                    return result;
                } catch (NumberFormatException ex) {
                    // failure so fall through to the default value
                }
            }
        }
        return WFIConstants.kStatUnsetInt;
    }

    /**
     * JSON null, arrays and objects fail isJsonPrimitive, so they count as absent for both checks.
     */
    public boolean hasJsonInt(String key, JsonObject obj) {
        return (obj.has(key) && obj.get(key).isJsonPrimitive() && obj.getAsJsonPrimitive(key).isNumber());
    }

    public boolean hasJsonString(String key, JsonObject obj) {
        return (obj.has(key) && obj.get(key).isJsonPrimitive() && obj.getAsJsonPrimitive(key).isString());
    }

    public void sendLoginRequests(String awlid, int zonecount) {
        // Only the general data read is queued, with zonecount passed as the zone argument.
        requestGeneralData(awlid, zonecount);
    }

    /**
     * Reads one field for the given zone. The numeric tid 0 here is replaced by addRequest with
     * the assigned TID; the result is that TID, or -1 when an identical read is already queued.
     */
    public int requestStatType (String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        String[] requestFields = {"awltstattype"};

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    /**
     * Same shape as requestStatType, reading iz2_max_zones; returns the TID or -1 for a duplicate
     * read.
     */
    public int requestZoneCount (String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        String[] requestFields = {"iz2_max_zones"};

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestGeneralData (String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        JsonArray requestFields;

        // A zone above 0 selects the iz2_ variants of humidity, outdoor temperature and accessory
        // alerts.
        if (zone > 0) {
            requestFields = convertToJsonArray(new String[]{
                    "roomtemp", "iz2_humidity", "iz2_outdoor_airtemp", "iz2_temp_offsets_sensor_settings",
                    "modeofoperation", "activesettings", "lockoutstatus", "actualcompressorspeed", "currentecmspeed",
                    "fancurrent", "iz2_accessory_alerts","homeautomationalarm1", "homeautomationalarm2"
            });

        } else {
            requestFields = convertToJsonArray(new String[]{
                    "roomtemp", "humidity", "outdoorair", "fancurrent", "modeofoperation", "activesettings",
                    "lockoutstatus", "actualcompressorspeed", "currentecmspeed", "accessory_alerts",
                    "homeautomationalarm1", "homeautomationalarm2"
            });
        }

        // Zoned requests also read that zone's thermostat mode and vacation_hold_status, e.g. zone
        // 2 adds "iz2_z2_tstatmode", giving 15 names; unzoned ones add vacationhold for 13.
        if (zone > 0) {
            requestFields.addAll(convertToJsonArray(new String [] {
                    String.format("iz2_z%d_%s",zone,"tstatmode"), "vacation_hold_status"
            }));
        } else {
            requestFields.addAll(convertToJsonArray(new String[]{
                    "vacationhold"}));
        }

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" ,requestFields);

        newMessage.data = data;

        return addRequest(newMessage);
    }

    /**
     * Always zone 0, reading the tstat-prefixed temperature and set-point fields plus
     * vacationhold, 11 names in all.
     */
    public int requestGeneralHydroData (String awlid) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        JsonArray requestFields = convertToJsonArray(new String[] {
                "tstatroomtemp","tstatoutdoorairtemp","tstatheatingsetpoint","tstatcoolingsetpoint",
                "modeofoperation","activesettings","lockoutstatus","accessory_alerts","homeautomationalarm1",
                "homeautomationalarm2"
        });

        requestFields.addAll(convertToJsonArray(new String[] {
                "vacationhold"
        }));

        newMessage.AWLID = awlid;
        newMessage.zone = 0;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", 0);
        data.add("rlist" ,requestFields);

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestEnergyData (String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        JsonArray requestFields = convertToJsonArray(new String[] {
                "compressorpower","looppumppower","auxpower","fanpower","totalunitpower"
        });

        // The message records the caller's zone, which messagesMatch compares, while the payload
        // always asks for zone 0.
        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", 0);
        data.add("rlist" , requestFields);

        newMessage.data = data;

        return addRequest(newMessage);

    }

    public int requestGeneralDataForZones (String awlid, int zones) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        String[] requestFields;

        // For zones above 0 the list holds five shared fields followed by three per zone, e.g.
        // zones 2 gives 11 names ending with iz2_z2_roomtemp, iz2_z2_activesettings and
        // iz2_z2_temp_override.
        if (zones > 0) {
            List<String> dfl = new ArrayList<String>();

            dfl.add("iz2_humidity");
            dfl.add("iz2_outdoor_airtemp");
            dfl.add("iz2_temp_offsets_sensor_settings");
            dfl.add("modeofoperation");
            dfl.add("lockoutstatus");

            for (int z=1; z <= zones; z++) {
                dfl.add (String.format("iz2_z%d_%s", z,"roomtemp"));
                dfl.add (String.format("iz2_z%d_%s", z,"activesettings"));
                dfl.add (String.format("iz2_z%d_%s", z,"temp_override"));
            }

            requestFields = dfl.toArray(new String[dfl.size()]);
        } else {
            requestFields = new String[]{
                    "roomtemp", "humidity", "outdoorair", "fancurrent", "modeofoperation", "activesettings",
                    "lockoutstatus", "actualcompressorspeed", "currentecmspeed"
            };
        }

        newMessage.AWLID = awlid;
        // The message stores the zone count as its zone, while the payload asks for zone 0.
        newMessage.zone = zones;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", 0);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestCurrentStatData(String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        String[] requestFields;

        if (zone > 0) {
            requestFields = new String[]{
                    "roomtemp", "iz2_humidity", "iz2_outdoor_airtemp", "iz2_temp_offsets_sensor_settings", "modeofoperation",
                    "activesettings", "lockoutstatus", "actualcompressorspeed", "currentecmspeed", "fancurrent"
            };
            // The zoned field names carry no zone number, and both the message and the payload use
            // zone 0 from here.
            zone = 0;
        } else {
            requestFields = new String[]{
                    "roomtemp", "humidity", "outdoorair", "fancurrent", "modeofoperation", "lockoutstatus",
                    "actualcompressorspeed", "currentecmspeed"
            };
        }

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestScheduleMode (String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        String[] requestFields;

        // Zoned systems read the per-zone field at zone 0, e.g. zone 3 reads
        // iz2_z3_activesettings.
        if (zone > 0) {
            requestFields = new String[]{
                    String.format("iz2_z%d_%s", zone,"activesettings")
            };
            zone = 0;
        } else {
            requestFields = new String[]{
                    "activesettings"
            };
        }

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestScheduleForDay(String awlid, int zone, int dayInt) {
        WFIAWLMessage newMessage = new WFIAWLMessage();
        List<String> fields;
        // dayInt indexes days directly, 0 for sunday to 6 for saturday; any other value throws
        // ArrayIndexOutOfBoundsException.
        String day = days[dayInt];

        // Example: zone 2 and dayInt 1 read iz2_z2_mondayschedule1 to iz2_z2_mondayschedule4 at
        // zone 0; zone 0 reads mondayschedule1 to mondayschedule4.
        if (zone > 0) {
            fields = getZonedDayScheduleFieldName(day, zone);
            zone = 0;
        } else {
            fields = getDayScheduleFieldName(day);
        }

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertListToJsonArray(fields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestScheduleModeForZones(String awlid, int zonecount) {
        WFIAWLMessage newMessage = new WFIAWLMessage();
        JsonArray fields = new JsonArray();

        // Unzoned: 7 days × 4 slots gives 28 names. Zoned: 29 per zone, its 28 schedule names plus
        // its tstatmode, so zonecount 2 gives 58.
        if (zonecount <= 0) {
            fields.addAll(getWeeklyScheduleFieldNames());
        } else {
            for (int x = 1; x <= zonecount; x++) {
                fields.addAll(getZonedWeeklyScheduleFieldNames(x));
                JsonPrimitive zoneModeDayField = new JsonPrimitive(String.format("iz2_z%d_%s", x,"tstatmode"));
                fields.add(zoneModeDayField);
            }
        }

        // A null awlid returns -1, the same value addRequest gives for a refused duplicate, and
        // nothing is queued.
        if (awlid == null || fields == null) {
            return -1;
        }

        newMessage.AWLID = awlid;
        newMessage.zone = 0 ;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", 0);
        data.add("rlist" , fields);

        newMessage.data = data;

        return addRequest(newMessage);
    }

    public int requestVacationData(String awlid, int zone) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        // Zoned systems read the vacation fields of zone 1
        String[] requestFields;
        if (zone > 0) {
            zone = 1;
            requestFields = new String[] {
                    "iz2_z"+zone+"_vacationmode_start",
                    "iz2_z"+zone+"_vacationmode_end",
                    "iz2_z"+zone+"_vacationmode_settings" ,
            };
            // Zoned vacation reads go out at zone 0 in both the message and the payload.
            zone = 0;
        } else {
            requestFields = new String[] {
                    "vacationmode_start", "vacationmode_end", "vacationmode_settings" ,
            };
        }

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "read";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "read");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        data.add("rlist" , convertToJsonArray(requestFields));

        newMessage.data = data;

        return addRequest(newMessage);
    }

    /**
     * Keeps input order; messagesMatch compares rlists position by position, so the same fields in
     * a different order do not count as a duplicate.
     */
    public JsonArray convertToJsonArray(String[] input) {
        JsonArray result = new JsonArray();

        for (String s : input) {
            JsonPrimitive j = new JsonPrimitive(s);
            result.add(j);
        }

        return result;
    }

    public JsonArray convertListToJsonArray(List<String> input) {
        JsonArray result = new JsonArray();

        for (String s : input) {
            JsonPrimitive j = new JsonPrimitive(s);
            result.add(j);
        }

        return result;
    }

    // DATA Related Methods
    public int singleUpdateAWL(String awlid, int zone, String parameter, int value, float waitMillis) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "write";

        JsonObject data = new JsonObject();
        data.addProperty("cmd", "write");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);
        // The value is sent as a decimal string, e.g. setHeatingSetPoint with 72 writes
        // "heatingsp_write":"72".
        data.addProperty(parameter, "" + value);

        newMessage.data = data;
        // waitMillis together with created holds the message back in getEarliestMessage until
        // created plus waitMillis has passed; 0 lets it go on the next sender tick.
        newMessage.waitMillis = waitMillis;
        newMessage.created = new DateTime();

        return addRequest(newMessage);
    }

    public int multipleUpdateAWL(String awlid, int zone, JsonObject content, float waitMillis) {
        WFIAWLMessage newMessage = new WFIAWLMessage();

        newMessage.AWLID = awlid;
        newMessage.zone = zone;
        newMessage.command = "write";

        JsonObject data = new JsonObject ();
        data.addProperty("cmd", "write");
        data.addProperty("tid", 0);
        data.addProperty("awlid", awlid);
        data.addProperty("zone", zone);

        newMessage.data = data;
        newMessage.waitMillis = waitMillis;
        newMessage.created = new DateTime();

        // Keys without "vacation" are copied as they are, e.g. the nested iz2_reset_flags object
        // from clearAirFilterAlertForAWL or clearVacationHoldForAWL.
        for (Map.Entry<String, JsonElement> entry : content.entrySet()) {
            String keyname = entry.getKey();

            // The first key mentioning vacation copies whichever of the three vacation write keys
            // are present, the iz2_z1_ set when that key contains iz2 and the plain set otherwise;
            // the break then ends the loop, so keys after it in content's order are not copied.
            if (! keyname.contains("vacation")) {

                newMessage.data.add(entry.getKey(), content.get(entry.getKey()));
                Log.v ("Adding Multiupdate Key", "Key: "+keyname);
            } else {
                //Extra work needs to be done for Vacation Requests

                if (keyname.contains("iz2")) {

                    if (content.has("iz2_z1_vacationmode_start_write")) {
                        newMessage.data.add("iz2_z1_vacationmode_start_write", content.get("iz2_z1_vacationmode_start_write"));

                    }
                    if (content.has("iz2_z1_vacationmode_end_write")) {
                        newMessage.data.add("iz2_z1_vacationmode_end_write", content.get("iz2_z1_vacationmode_end_write"));
                    }

                    if (content.has("iz2_z1_vacationmode_settings_write")) {
                        newMessage.data.add("iz2_z1_vacationmode_settings_write", content.get("iz2_z1_vacationmode_settings_write"));
                    }

                    Log.v ("Adding Multiupdate Key for IZ2 Vacation", "Key: "+keyname);

                } else {

                    if (content.has("vacationmode_start_write")) {
                        newMessage.data.add("vacationmode_start_write", content.get("vacationmode_start_write"));

                    }
                    if (content.has("vacationmode_end_write")) {
                        newMessage.data.add("vacationmode_end_write", content.get("vacationmode_end_write"));

                    }
                    if (content.has("vacationmode_settings_write")) {
                        newMessage.data.add("vacationmode_settings_write", content.get("vacationmode_settings_write"));

                    }
                    Log.v ("Adding Multiupdate Key for Vacation", "Key: "+keyname);

                }

                break;
            }

        }

        return addRequest(newMessage);
    }

    public void setHeatingSetPoint(String awlid, int zone, int temp) {
        // Set-point, mode and fan writes pass BUTTON_DELAY_MILLIS, so each waits that long after
        // creation before the sender may pick it; an unsent write matching it in messagesMatch is
        // replaced in addRequest, so repeated taps during the delay leave only the newest value.
        this.singleUpdateAWL(awlid, zone, "heatingsp_write", temp, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    public void setCoolingSetPoint(String awlid, int zone, int temp) {
        this.singleUpdateAWL(awlid, zone, "coolingsp_write", temp, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    public void setMode (String awlid, int zone, int mode) {
        this.singleUpdateAWL(awlid, zone, "activemode_write", mode, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    public void setScheduleMode (String awlid, int zone, int mode) {

        String keyModeName = "tstatmode_write";


        // Uses the plain tstatmode_write key for every zone, passes the zone unchanged and has no
        // send delay.
        this.singleUpdateAWL(awlid, zone, keyModeName , mode, 0);
    }

    public void setFanMode (String awlid, int zone, int mode) {

        String keyModeName = "fanmode_write";

        // Zoned fan settings use a per-zone key written at zone 0, e.g. zone 2 writes
        // iz2_z2_fanmode_write.
        if (zone > 0) {
            keyModeName = "iz2_z" + zone + "_"+keyModeName ;
            zone = 0;
        }

        this.singleUpdateAWL(awlid, zone,  keyModeName , mode, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    public void setFanIntOff (String awlid, int zone, int value) {

        String keyModeName = "intertimeoff_write";

        if (zone > 0) {
            keyModeName = "iz2_z" + zone + "_"+keyModeName ;
            zone = 0;
        }

        this.singleUpdateAWL(awlid, zone,  keyModeName , value, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    public void setFanIntOn (String awlid, int zone, int value) {

        String keyModeName = "intertimeon_write";

        if (zone > 0) {
            keyModeName = "iz2_z" + zone + "_"+keyModeName ;
            zone = 0;
        }

        this.singleUpdateAWL(awlid, zone,  keyModeName , value, WFIConstants.BUTTON_DELAY_MILLIS);
    }

    // Clears the temporary hold; zoned systems use the zone-prefixed field
    public void clearTempHoldForAWL(String awlid, int zone) {
        String tempOverOnName = "cancel_temp_override";

        // Unlike the fan writers, the zone stays as given alongside the zoned key, e.g. zone 2
        // writes iz2_z2_cancel_temp_override at zone 2.
        if (zone > 0 ) {
           tempOverOnName = String.format("iz2_z%d_%s", zone,"cancel_temp_override");
        }

        this.singleUpdateAWL(awlid, zone, tempOverOnName, 1, 0);
    }

    // Clears the permanent hold
    public void clearPermHoldForAWL(String awlid, int zone) {
        // Writes cancel_perm_override as "1" under the same key for zoned and unzoned systems,
        // with no send delay.
        this.singleUpdateAWL(awlid, zone, "cancel_perm_override", 1, 0);
    }

    public void clearAirFilterAlertForAWL (String awlid, Integer zone) {
        JsonObject value = new JsonObject ();

        // Builds a nested object, e.g. {"iz2_reset_flags":{"reset_air_filter":1}} for a zoned
        // system, which multipleUpdateAWL copies unchanged because the key does not contain
        // "vacation".
        value.addProperty("reset_air_filter", 1);

        JsonObject request = new JsonObject ();

        if (zone > 0) {
            request.add("iz2_reset_flags", value);
        } else {
            request.add("reset_flags", value);
        }

        this.multipleUpdateAWL(awlid, zone, request, 0);
    }

    public void clearVacationHoldForAWL(String awlid, int zone) {

        // Zoned systems cancel through the nested iz2_reset_flags object, unzoned ones through a
        // plain cancel_vacation_hold write.
        if (zone > 0) {
            JsonObject content = new JsonObject ();
            content.addProperty("cancel_vacation_hold", 1);
            JsonObject container = new JsonObject();
            container.add("iz2_reset_flags", content);
            this.multipleUpdateAWL(awlid,zone, container, 0);
        } else {
            this.singleUpdateAWL(awlid, zone, "cancel_vacation_hold", 1, 0);
        }
    }

    public void setVacationForAWL(String awlid, int zone, final DateTime vacationFrom, DateTime vacationTo, int coolingsp, int heatingsp, int fanType, int fanOn, int fanOff) {

        try {

            // Only hour, day, month and year are taken and minute is always the string "0", so a
            // start at 14:30 is sent as hour 14, minute 0.
            int hour = vacationFrom.getHourOfDay();
            int day = vacationFrom.getDayOfMonth();
            int month = vacationFrom.getMonthOfYear();
            int year =  vacationFrom.getYear();

            JsonObject vacationFromData = new JsonObject();

            vacationFromData.addProperty("minute", "0");
            vacationFromData.addProperty("hour", hour);
            vacationFromData.addProperty("day", day);
            vacationFromData.addProperty("month", month);
            vacationFromData.addProperty("year", year);

            hour = vacationTo.getHourOfDay();
            day = vacationTo.getDayOfMonth();
            month = vacationTo.getMonthOfYear();
            year =  vacationTo.getYear();

            JsonObject vacationToData = new JsonObject();

            vacationToData.addProperty("minute", "0");
            vacationToData.addProperty("hour", hour);
            vacationToData.addProperty("day", day);
            vacationToData.addProperty("month", month);
            vacationToData.addProperty("year", year);

            JsonObject vacationsettings = new JsonObject();

            vacationsettings.addProperty("heatingsp", heatingsp);
            vacationsettings.addProperty("coolingsp", coolingsp);
            vacationsettings.addProperty("fanmode", fanType);
            vacationsettings.addProperty("intertimeon", fanOn);
            vacationsettings.addProperty("intertimeoff", fanOff);

            WFIAWLMessage newMessage = new WFIAWLMessage();

            newMessage.AWLID = awlid;
            newMessage.zone = zone;
            newMessage.command = "write";

            // write vacation start, end and settings
            JsonObject data = new JsonObject();
            data.addProperty("cmd", "write");
            data.addProperty("tid", 0);
            data.addProperty("awlid", awlid);
            data.addProperty("zone", 0);
            // zone 0 uses the plain keys and any other zone the iz2_z1_ keys; the payload's zone
            // is 0 while the message keeps the caller's zone.
            data.add((zone == 0 ? "vacationmode_start_write" : "iz2_z1_vacationmode_start_write" ), vacationFromData);

            data.add((zone == 0 ? "vacationmode_end_write" : "iz2_z1_vacationmode_end_write" ), vacationToData);

            data.add((zone == 0 ? "vacationmode_settings_write" : "iz2_z1_vacationmode_settings_write"), vacationsettings);

            newMessage.waitMillis = 0;
            newMessage.created = new DateTime();

            newMessage.data = data;

            // The TID returned by addRequest is discarded here.
            this.addRequest(newMessage);
        } catch (Exception ex) {
            // Any exception, e.g. from a null DateTime, is only logged and nothing is queued.
            Log.v ("Set Vacation for AWL Exception", ex.toString());
        }
    }

    public void setVacationSettingsForAWL(String awlid, int zone, int coolingsp, int heatingsp, int fanMode, int fanOn, int fanOff, float delay) {
        JsonObject vacationsettings = new JsonObject();

        vacationsettings.addProperty("heatingsp", heatingsp);
        vacationsettings.addProperty("coolingsp", coolingsp);
        vacationsettings.addProperty("fanmode", fanMode);
        vacationsettings.addProperty("intertimeon", fanOn);
        vacationsettings.addProperty("intertimeoff", fanOff);

        JsonObject data = new JsonObject();

        // Only the settings object is built here; multipleUpdateAWL's vacation branch copies it
        // because its key contains "vacation".
        data.add((zone == 0 ? "vacationmode_settings_write" : "iz2_z1_vacationmode_settings_write"), vacationsettings);

        Log.v("writing", "awlid"+awlid);

        multipleUpdateAWL(awlid, zone, data, delay);
    }

    //Zoned Related Methods
    public JsonArray getWeeklyScheduleFieldNames() {

        JsonArray result = new JsonArray();



        // Walks days in order, so names come out sunday first, four per day, from sundayschedule1
        // to saturdayschedule4.
        for (String day : days) {
            List<String> dayFields = getDayScheduleFieldName(day);

            for (int x = 0; x< dayFields.size(); x++) {
                String attr = dayFields.get(x);

                JsonPrimitive j = new JsonPrimitive(attr);
                result.add(j);
            }
        }

        return result;
    }

    public JsonArray getZonedWeeklyScheduleFieldNames(int zone) {
        JsonArray result = new JsonArray();

        for (String day : days) {
            List<String> dayFields = getZonedDayScheduleFieldName(day, zone);

            for (int x = 0; x < dayFields.size(); x++) {
                String attr = dayFields.get(x);
                result.add(new JsonPrimitive(attr));
            }
        }

        return result;
    }

    public List<String> getDayScheduleFieldName (String day) {
        List<String> result = new ArrayList<String>();

        // i runs 1 to 4, so each day has four schedule slots; the day is lower-cased, e.g.
        // "Monday" gives mondayschedule1.
        for (int i =1; i<5; i++) {
            result.add(day.toLowerCase()+"schedule"+ i);

        }

        return result;
    }

    public  List<String> getZonedDayScheduleFieldName (String day, int zone) {
        List<String> result = new ArrayList<String>();

        for (int i =1; i<5; i++) {
            // Example: day "monday" and zone 3 give iz2_z3_mondayschedule1 to
            // iz2_z3_mondayschedule4.
            result.add("iz2_z"+zone+"_"+day.toLowerCase()+"schedule"+ i);

        }

        return result;
    }

    // Message Queue Methods

    public synchronized int addRequest(WFIAWLMessage potentialMessage) {
        // Removing entries while iterating is allowed because ConcurrentHashMap's key-set iterator
        // is weakly consistent and does not throw ConcurrentModificationException.
        for (String key : awlRequests.keySet()) {
            WFIAWLMessage existingMessage = awlRequests.get(key);
            boolean isDuplicate = messagesMatch(existingMessage, potentialMessage);

            if (isDuplicate) {
                // A matching read already queued wins and the new one is refused with -1; a
                // matching write is removed so the new one takes its place.
                if (existingMessage.command.equals("read")) {
                    logEventWithSeverity(String.format("Duplicate read request found for %s TID:%d. Ignoring new request", existingMessage.AWLID, existingMessage.TID), "Warning");
                    return -1;
                } else {
                    awlRequests.remove(key);
                    logEventWithSeverity(String.format("Removing Duplicate command %s found for %s TID:%d", existingMessage.command, existingMessage.AWLID, existingMessage.TID), "Warning");
                }
            }
        }

        // TIDs come from a shared 1 to 99 counter, so the numbers repeat after 99 requests.
        potentialMessage.TID = getNextTranID();

        // Source string format: Android <version>, <model>, Build <build>
        potentialMessage.data.addProperty("tid", ""+potentialMessage.TID);
        WFISetting setting = WFISetting.getInstance();
        String sourceString = String.format("Android %s, %s, Build %s", setting.deviceVersion, setting.deviceModel, setting.buildNumber);
        potentialMessage.data.addProperty("source", sourceString);

        // putIfAbsent keeps any entry already stored under this TID; the new message is only
        // stored when the key is free.
        awlRequests.putIfAbsent("" + potentialMessage.TID, potentialMessage);

        // The returned TID is the tid decodeMessage looks up when the reply arrives.
        return potentialMessage.TID;
    }

    public int getNextTranID() {
        // Example: when nextTranID is 99 the call returns 99 and leaves 100; the next call resets
        // to 1 and returns 1, so results always lie in 1 to 99.
        if (nextTranID > 99) {
            nextTranID = 1;
        }

        return nextTranID++;
    }

    public boolean messagesMatch(WFIAWLMessage existingMessage, WFIAWLMessage potentialMessage) {
        boolean result = false;
        // Messages for a different awlid, zone or command never match.
        if (existingMessage.AWLID.equals(potentialMessage.AWLID) &&
                existingMessage.zone == potentialMessage.zone &&
                existingMessage.command.equals(potentialMessage.command)
                ) {


            // Reads match when their rlists list the same field names in the same order; e.g.
            // ["roomtemp","humidity"] and ["humidity","roomtemp"] do not.
            if (potentialMessage.command.equals("read")) {
                JsonArray rl1 = potentialMessage.data.get("rlist").getAsJsonArray();
                JsonArray rl2 = existingMessage.data.get("rlist").getAsJsonArray();

                if (rl1.size() == rl2.size()) {
                    result = true;

                    for (int x = 0; x<rl1.size(); x++) {
                        if (!rl1.get(x).getAsString().equals(rl2.get(x).getAsString())) {
                            return false;
                        }
                    }

                }
            } else {

                // Only unsent writes with the same number of fields can match
                if (existingMessage.sent == null && existingMessage.data.entrySet().size() == potentialMessage.data.entrySet().size()) {
                    for (Map.Entry<String, JsonElement> entry : existingMessage.data.entrySet()) {
                        String keyname = entry.getKey();
                        if (keyname.equals("tid")) {
                            continue;
                        }

                        if (existingMessage.data.get(keyname) == null) {
                            return false;
                        }
                    }

                    Log.v("Messages Match", "write");
                    return true;
                }
            }
        }

        return result;
    }

    public synchronized void startSending() {
        // Does nothing before a successful login; handleLoginResponse calls it once a login
        // succeeds outside demo mode.
        if (isLoggedIn()) {
            sender = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Each tick sends at most one message and then sleeps 250 ms, so no more
                        // than four messages go out per second.
                        while (sending){
                            sendNextMessage();
                            Thread.sleep(250);
                        }
                    } catch (Throwable t) {
                        // An interrupt from stopSending breaks the sleep with
                        // InterruptedException, which lands here and ends the thread.
                        t.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            });
            sending = true;
            sender.start();
        }
    }

    public synchronized void stopSending() {
        try {
            // sending is cleared before the interrupt so the loop exits even if the thread is
            // between sleeps; the queue is then cleared, discarding unsent and unanswered requests
            // alike.
            sending = false;
            if (sender != null) sender.interrupt();
            clearQueue();

        } catch (Exception ex) {
            Log.e("StopSendingException", ex.toString());
        }
    }

    public synchronized void sendNextMessage() {

        // Only an open socket sends; otherwise the listener gets socketClosed with NORMAL and the
        // sender stops, clearing the queue.
        if (this.readyState == ReadyState.OPEN) {

            // Any message stamped as sent before this moment, AWL_MESSAGE_TIMEOUT ago, counts as
            // timed out.
            DateTime timeOutDate = new DateTime(new DateTime().minus(WFIConstants.AWL_MESSAGE_TIMEOUT));
            // The oldest eligible message is handled even if already sent, so while it waits for a
            // reply nothing newer is written and requests go out one at a time in created order.
            WFIAWLMessage nextMessage = getEarliestMessage();

            if (nextMessage != null) {
                // A message is dropped once either its errorCount or its timeoutCount equals
                // ERROR_COUNT_LIMIT.
                if ((nextMessage.errorCount == WFIConstants.ERROR_COUNT_LIMIT || nextMessage.timeoutCount == WFIConstants.ERROR_COUNT_LIMIT )) {
                    logEventWithSeverity(String.format("Removing message with too many errors %d %s", nextMessage.TID, nextMessage.command), "Error");
                    while (awlRequests.keySet().contains("" + nextMessage.TID)) {
                        awlRequests.remove(String.format("" + nextMessage.TID));
                    }

                } else {
                    // A timed-out message gets timeoutCount raised and sent reset to now, starting
                    // a new timeout period; once the count reaches ERROR_COUNT_LIMIT the branch
                    // above drops it.
                    if (nextMessage.sent != null && nextMessage.sent.isBefore(timeOutDate)) {
                        nextMessage.timeoutCount++;
                        nextMessage.sent = new DateTime();
                        logEventWithSeverity (String.format("Resending timed out message %d", nextMessage.TID), "Warning");
                        awlRequests.replace(String.format("" + nextMessage.TID), nextMessage);

                    } else {
                        // An unsent message is stamped and written; a sent one still inside its
                        // timeout falls through and nothing happens this tick.
                        if (nextMessage.sent == null) {
                            nextMessage.sent = new DateTime();
                            awlRequests.putIfAbsent("" + nextMessage.TID, nextMessage);
                            JsonObject data = nextMessage.data;

                            this.writeJSON(data);

                            logEventWithSeverity(String.format("Sent TID %d: %s" , nextMessage.TID, data.toString()), "Informational");
                        }
                    }

                }
            }


        } else {
            acl.socketClosed(WebSocketCloseNotification.NORMAL, "Not Connected");
            this.stopSending();
        }
    }

    public synchronized WFIAWLMessage getEarliestMessage() {
        WFIAWLMessage oldestMessage = null;
        DateTime now = new DateTime();
        for (String key : awlRequests.keySet()){
            WFIAWLMessage tmpMessage = awlRequests.get(key);
            // A key whose value is gone by the time it is read ends the scan with no message for
            // this tick.
            if (tmpMessage == null) {
                oldestMessage = null;
                break;
            } else {
                // The BUTTON_DELAY_MILLIS of 1750 passed by the set-point writers holds a message
                // back 1.75 s after it is created.
                DateTime waitUntil = tmpMessage.created.plus ((long) tmpMessage.waitMillis);
                if ((tmpMessage.waitMillis > 0 ) && (waitUntil.compareTo(now) > 0)) {
                    Log.v("Message with wait", "yes");
                    continue;
                }

                // Ties on created keep the message seen first in map order.
                if (oldestMessage == null) {
                    oldestMessage = tmpMessage;
                } else if (oldestMessage.created.compareTo(tmpMessage.created) <= 0)  {

                } else {
                    oldestMessage = tmpMessage;
                }
            }


        }
        return oldestMessage;
    }

    public void setListener(AWLClientListener acl) {
        // Replaces any earlier listener; only one receives callbacks.
        this.acl = acl;
    }


}
