package com.torsabex.diyonabudget.Model;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Loads the app typefaces once, with the same font files as Controller.Utils.FontSetter.
 */
public class FontManager {

    public Typeface FONT_MAIN;
    public Typeface FONT_LIGHT;
    public Typeface FONT_MAINLIGHT;
    public Typeface FONT_MAINDARK;
    public Typeface FONT_DARK;

    public FontManager(AssetManager assets) {
        FONT_MAIN = Typeface.createFromAsset(assets, "fonts/app_font_main.otf");
        FONT_LIGHT = Typeface.createFromAsset(assets, "fonts/app_font2.otf");
        FONT_MAINLIGHT = Typeface.createFromAsset(assets, "fonts/app_font3.otf");
        FONT_MAINDARK = Typeface.createFromAsset(assets, "fonts/app_font4.otf");
        // FontSetter's FONT_DARK (5) also uses app_font4
        FONT_DARK = FONT_MAINDARK;
    }
}
