package com.torsabex.diyonabudget.Model;

/**
 * Class that holds statistics values for each period.
 */

public class Statistics_Holder {
    /**
     * TOTAL is static, so all holders share one value; setting it on one holder changes it for
     * every holder.
     */
    public static String TOTAL = "";
    public String TODAY = "";
    public String YESTERDAY = "";
    public String THIS_WEEK = "";
    public String LAST_WEEK = "";
    public String THIS_MONTH = "";
    public String LAST_MONTH = "";

    public String TYPE = "";

}
