/*
 * Holds the endpoint address for the new-admin statistics request.
 */
package com.torsabex.diyonabudget.Controller.Server;

public class StatAppURL {
    public String newAdmin = "http://app-host.example/app/stats/newadmin.php";
}
