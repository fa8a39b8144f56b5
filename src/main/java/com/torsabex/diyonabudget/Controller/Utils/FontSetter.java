/*
 * Applies one of the bundled OTF typefaces from the app's assets to a TextView, chosen by a
 * boldness constant from FONT_REGULAR (0) to FONT_DARKEST (7).
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontSetter {

    /**
     * These values are the switch cases in setFont, so changing one changes which font file a
     * caller gets.
     */
    public static final int FONT_REGULAR = 0;
    public static final int FONT_LIGHTEST = 1;
    public static final int FONT_LIGHT = 2;
    public static final int FONT_MAINLIGHT = 3;
    public static final int FONT_MAINDARK = 4;
    public static final int FONT_DARK = 5;
    public static final int FONT_EXTRADARK = 6;
    public static final int FONT_DARKEST = 7;

    /**
     * Each call reads the font file from assets again and creates a new Typeface. createFromAsset
     * throws a RuntimeException when the named asset is missing, so every path in the switch must
     * exist under fonts/.
     */
    public static void setFont(Context context, TextView textView, int boldness) {
        Typeface custom_font;

        switch (boldness) {
            case FONT_REGULAR:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font_main.otf");
                break;

            case FONT_LIGHTEST:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font1.otf");
                break;

            case FONT_LIGHT:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font2.otf");
                break;

            case FONT_MAINLIGHT:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font3.otf");
                break;

            case FONT_MAINDARK:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font4.otf");
                break;

            case FONT_DARK:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font4.otf");
                break;

            case FONT_EXTRADARK:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font6.otf");
                break;

            case FONT_DARKEST:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font7.otf");
                break;

            // Any value outside 0 to 7, such as -1 or 8, falls back to the main font, the same
            // file FONT_REGULAR loads.
            default:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font_main.otf");
                break;

        }

        textView.setTypeface(custom_font);
    }
}
