/*
 * Collects log lines in one static string, each prefixed with a newline, until clearLog empties
 * it.
 */
package com.torsabex.diyonabudget.Controller.Utils;

public class Usage_Log {

    private static String USAGE_LOG = "";

    public static void addLog(String log){
        USAGE_LOG += "\n"+log;
    }

    public static void clearLog(){
        USAGE_LOG = "";
    }

    public static String getUsageLog(){
        return USAGE_LOG;
    }
}
