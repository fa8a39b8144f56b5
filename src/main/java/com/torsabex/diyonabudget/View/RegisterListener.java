package com.torsabex.diyonabudget.View;

/**
 * Interface to get a response from registration activity
 */

public interface RegisterListener {

    // Registration complete...
    void onRegistrationComplete();
}
