package com.torsabex.diyonabudget.Model;

/**
 * Class used to set the report type and message
 */

public class PostReportValues {
    public String message;
    public String type;

    /**
     * Both values are stored exactly as given, null included.
     */
    public PostReportValues(String message, String type) {
        this.message = message;
        this.type = type;
    }
}
