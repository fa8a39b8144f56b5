/*
 * Callback interface that receives a noots count as an int.
 */
package com.torsabex.diyonabudget.Controller.Server;

public interface onNewNoots {
    public void getNootInformation(int noots);
}
