package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_List.NootifyList_Adapter;
import com.torsabex.diyonabudget.Controller.Server.NootLoader_Task;
import com.torsabex.diyonabudget.Controller.Server.onNewNoots;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.SeenNootList;
import com.torsabex.diyonabudget.R;

/**
 * The notifications ("noots") panel of the feed: the saved noots plus new ones from the server,
 * in a list. The constructors only pass through to LinearLayout so the view can be built from
 * code or XML, then add the panel's content (noot_list_layout).
 */
public class NootList_Layout extends LinearLayout {
    public NootifyList_Adapter list_adapter;
    public boolean shown = false;

    private ListView nootListView;
    private TextView title;

    public NootList_Layout(Context context) {
        super(context);
        initLayout();
    }

    public NootList_Layout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public NootList_Layout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NootList_Layout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.noot_list_layout, this);
        nootListView = (ListView) findViewById(R.id.noot_list_view);
        title = (TextView) findViewById(R.id.noot_list_title);
        findViewById(R.id.noot_clear_txt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                list_adapter.clearList();
            }
        });
    }

    /**
     * Loads the noots saved on the device and builds the list on them. Opened at once when the
     * feed was started from a notification.
     */
    public void initNoots(onNewNoots nootListener, boolean fromNotification) {
        SeenNootList.loadNootList(getContext());
        list_adapter = new NootifyList_Adapter(getContext(), SeenNootList.loadedNootList, nootListener);
        nootListView.setAdapter(list_adapter);
        if (fromNotification) {
            showNoots();
        } else {
            hideNoots();
        }
    }

    /** Shows the number of unseen noots: in the panel title, and as a tinted toolbar logo. */
    public void refreshNootInfo(Toolbar toolbar) {
        int count = list_adapter.nootifyList.size();
        title.setText((count > 0) ? "Notifications (" + count + ")" : "Notifications");
        // no logo in search mode
        if (toolbar.getLogo() != null) {
            Drawable logo = ContextCompat.getDrawable(getContext(), R.mipmap._logo_nomessage).mutate();
            if (count > 0) {
                logo.setColorFilter(ContextCompat.getColor(getContext(), R.color.noot_unseen), PorterDuff.Mode.SRC_ATOP);
            }
            toolbar.setLogo(logo);
        }
    }

    public void showNoots() {
        shown = true;
        setVisibility(VISIBLE);
    }

    public void hideNoots() {
        shown = false;
        setVisibility(GONE);
    }

    /** Fetches the noots since the last one seen; the adapter then reports the new count. */
    public void getNoots() {
        NootLoader_Task nootLoader = new NootLoader_Task(getContext(), list_adapter);
        nootLoader.execute("getNoots", String.valueOf(Constants.USER_ID), Constants.LAST_NOOT_DATE);
    }

}
