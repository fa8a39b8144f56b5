/*
 * Callbacks reporting whether a connection succeeded, failed or was absent.
 */
package com.torsabex.diyonabudget.Controller.Server;

public interface ConnectionListener {
    void onConnectionSucceded();
    void onFailedConnection();
    void onNotConnected();
}
