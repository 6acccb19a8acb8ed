// Stand-in for de.tavendo.autobahn.WebSocketOptions (Autobahn WebSocket client), which no registry
// serves. Only the payload limit is used by the app.
package de.tavendo.autobahn;

public class WebSocketOptions {

    /** Default limit for one incoming message payload, in bytes. */
    private int mMaxMessagePayloadSize = 128 * 1024;

    public int getMaxMessagePayloadSize() {
        return mMaxMessagePayloadSize;
    }

    public void setMaxMessagePayloadSize(int size) {
        mMaxMessagePayloadSize = size;
    }
}
