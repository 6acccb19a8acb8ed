// Stand-in for de.tavendo.autobahn.WebSocketException (Autobahn WebSocket client), which no
// registry serves: the checked exception thrown when a connection cannot be started.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
