/*
 * Callback that delivers one admin reply together with its message id.
 */
package com.torsabex.diyonabudget.Model;

public interface Contact_Listener {
    void messageReceived(int messageId, String response);
}
