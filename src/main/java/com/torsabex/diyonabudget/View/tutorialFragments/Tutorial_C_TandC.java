/*
 * Runs the terms-and-conditions step of the tutorial. It inflates the layout, sets fonts on the
 * header and description, and wires three buttons. Two buttons open web pages in an external
 * viewer, and the third opens the post feed. Every click logs an analytics event first. The
 * analytics field is assigned in onCreateView, so the click handlers rely on that method having
 * run.
 */
package com.torsabex.diyonabudget.View.tutorialFragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Tutorial_C_TandC extends Fragment {

    private FirebaseAnalytics analytics;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_tutorial_c_tandc, container, false);

        // submitAnalytics dereferences this field, so it must be set before any listener below can
        // fire.
        analytics = FirebaseAnalytics.getInstance(getContext());

        TextView toolbarHeader = v.findViewById(R.id.toolbar_header);
        TextView noteDescription = v.findViewById(R.id.noot_expl_txt);
        Button terms_btn = v.findViewById(R.id.tc_terms);
        Button privacy_btn = v.findViewById(R.id.tc_privacy);
        Button continue_btn = v.findViewById(R.id.tc_cont_btn);

        terms_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckTerms();
            }
        });

        privacy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckPrivacy();
            }
        });

        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinue();
            }
        });

        FontSetter.setFont(this.getContext(), toolbarHeader, FontSetter.FONT_MAINDARK);
        FontSetter.setFont(this.getContext(), noteDescription, FontSetter.FONT_MAINLIGHT);

        return v;
    }

    private void onContinue() {
        submitAnalytics("Continue");

        // Continue logs first, then launches the feed and finishes the host activity. As a result,
        // pressing Back from the feed does not return to the tutorial.
        Intent feedIntent = new Intent(getContext(),PostFeed_Activity.class);
        startActivity(feedIntent);
        getActivity().finish();
    }

    private void onCheckTerms() {
        submitAnalytics("TermsAndConditions");
        // ACTION_VIEW with a web Uri lets the system choose an app to show the page, and this
        // fragment stays where it is.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sampleapp.example/terms"));
        startActivity(browserIntent);
    }

    public void onCheckPrivacy() {
        submitAnalytics("PrivacyPolicy");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sampleapp.example/privacypolicy"));
        startActivity(browserIntent);
    }

    /**
     * Every event uses the name AfterReg and puts the button label in postRegistration. For
     * example, pressing continue logs AfterReg with postRegistration=Continue.
     */
    public void submitAnalytics(String name) {
        Bundle eventParams = new Bundle();
        eventParams.putString("postRegistration", name);
        analytics.logEvent("AfterReg", eventParams);
    }
}
