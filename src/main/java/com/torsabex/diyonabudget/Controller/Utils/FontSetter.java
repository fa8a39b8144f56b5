package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontSetter {

    public static final int FONT_REGULAR = 0;
    public static final int FONT_LIGHTEST = 1;
    public static final int FONT_LIGHT = 2;
    public static final int FONT_MAINLIGHT = 3;
    public static final int FONT_MAINDARK = 4;
    public static final int FONT_DARK = 5;
    public static final int FONT_EXTRADARK = 6;
    public static final int FONT_DARKEST = 7;

    public static void setFont(Context context, TextView textView, int boldness) {
        Typeface custom_font;

        switch (boldness) {
            case 0:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font_main.otf");
                break;

            case 1:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font1.otf");
                break;

            case 2:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font2.otf");
                break;

            case 3:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font3.otf");
                break;

            case 4:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font4.otf");
                break;

            case 5:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font4.otf");
                break;

            case 6:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font6.otf");
                break;

            case 7:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font7.otf");
                break;

            default:
                custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/app_font_main.otf");
                break;

        }

        textView.setTypeface(custom_font);
    }
}
