/*
 * Builds a readable device name from the build's manufacturer and model without repeating the
 * maker's name.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.os.Build;

/**
 * Device model string sent with registrations and crash reports.
 */
public class DeviceInfo {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) model = "";
        // Case-insensitive prefix check: maker "abc" with model "ABC 5" gives "ABC 5", with model
        // "z9" gives "Abc z9"; a null maker uses the model alone.
        if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
