/*
 * Provides a panel view for picking a color for a scrapbook item, built from the draw_change_color
 * layout. Only the constructor that takes a Scrapbook_Item stores the context and inflates the
 * layout; the other three only call the superclass. The cancel button removes the panel from its
 * parent. onColorPicked maps a swatch view's id to a resolved color value.
 */
package com.torsabex.diyonabudget.View;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;

public class color_dialog extends RelativeLayout {

    /**
     * Set only by the Scrapbook_Item constructor. initView reads it, so calling initView after any
     * other constructor fails on a null context.
     */
    Context con;
    Scrapbook_Item scrap;


    public color_dialog(Context context) {
        super(context);
    }
    public color_dialog(Context context,  @Nullable AttributeSet attrs){
        super(context, attrs);
    }
    public color_dialog(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }
    /**
     * Stores the context and item before calling initView, which depends on con.
     */
    public color_dialog(Context context, Scrapbook_Item scrap) {
        super(context);
        this.con=context;
        this.scrap=scrap;

        initView();
    }

    public void initView(){
        LayoutInflater inflater=(LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the parent and attaches the result, so the findViewById below
        // searches the inflated children.
        inflater.inflate(R.layout.draw_change_color, this);

        Button cancel=(Button)findViewById(R.id.cc_sub_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeColorDialog();
            }
        });

    }

    /**
     * Resolves the tapped swatch's color resource through ContextCompat, so the result is a packed
     * ARGB int rather than a resource id. An unknown id falls back to the same color as the green
     * swatch.
     */
    public int onColorPicked(View v){

        int color;
        switch(v.getId()){
            case R.id.cc_green: color=ContextCompat.getColor(getContext(),R.color.answered_bg); break;
            case R.id.cc_purple_light: color=ContextCompat.getColor(getContext(),R.color.noot_unseen); break;
            case R.id.cc_purple_dark: color=ContextCompat.getColor(getContext(),R.color.reg_bg_bg); break;
            case R.id.cc_blue: color=ContextCompat.getColor(getContext(),R.color.diy_date); break;
            case R.id.cc_red: color=ContextCompat.getColor(getContext(),R.color.unanswered_bg); break;
            case R.id.cc_grey: color=ContextCompat.getColor(getContext(),R.color.options_bg); break;
            case R.id.cc_pink: color=ContextCompat.getColor(getContext(),R.color.colorAccent); break;
            case R.id.cc_orange: color=ContextCompat.getColor(getContext(),R.color.orange); break;
            case R.id.cc_blue_light: color=ContextCompat.getColor(getContext(),R.color.blue_light); break;
            case R.id.cc_white: color=ContextCompat.getColor(getContext(),R.color.cardview_light_background); break;
            case R.id.cc_black: color=ContextCompat.getColor(getContext(),R.color.black); break;
            default: color=ContextCompat.getColor(getContext(),R.color.answered_bg);
        }

        return color;
    }


    /**
     * Assumes the panel is attached; if getParent returns null, the cast passes but removeView
     * throws a NullPointerException.
     */
    private void removeColorDialog(){
        ViewGroup parent=(ViewGroup) getParent();
        parent.removeView(color_dialog.this);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
