package com.torsabex.diyonabudget.Controller.Loaders;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torsabex.diyonabudget.Controller.Adapters_List.NootifyList_Adapter;

/**
 * Carries a list adapter for callers. The constructors only pass through to LinearLayout so the
 * view can be built from code or XML.
 */
public class NootLoaderView extends LinearLayout {
    public NootifyList_Adapter nootList_adapter;

    public NootLoaderView(Context context) {
        super(context);
    }

    public NootLoaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NootLoaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NootLoaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
