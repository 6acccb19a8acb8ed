/*
 * Declares callbacks for receiving a state code and field notifications.
 */
package com.lanvovio.symphony;

interface FragmentState {
    public void receivedAWLMessage(int state);
    public void receivedAWLFieldNotification(String command, int identifier, String message);
}
