/*
 * Inflates the welcome tutorial page and applies the app's FontManager typefaces to its header,
 * body and two other text views. Beyond this styling, it keeps no state and has no behaviour.
 */
package com.torsabex.diyonabudget.View.tutorialFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsabex.diyonabudget.Model.FontManager;
import com.torsabex.diyonabudget.R;

public class Tutorial_A_Welcome extends Fragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_a_welcome, container, false);

        TextView welcome_header = (TextView) v.findViewById(R.id.type_header);
        TextView welcome_body = (TextView) v.findViewById(R.id.app_desc_txt);
        TextView stc_txt = (TextView) v.findViewById(R.id.stc_txt);
        TextView lgs_txt = (TextView) v.findViewById(R.id.lgs_txt);

        // FontManager reads the activity's assets, so this runs only while the fragment is
        // attached; before that, getActivity() would be null.
        FontManager fonts = new FontManager(getActivity().getAssets());
        welcome_header.setTypeface(fonts.FONT_MAINDARK);
        welcome_body.setTypeface(fonts.FONT_MAINLIGHT);
        lgs_txt.setTypeface(fonts.FONT_MAIN);
        stc_txt.setTypeface(fonts.FONT_MAINLIGHT);
        
        return v;
    }
}
