/*
 * Wraps Google Mobile Ads for one screen: a banner switched on or off by a constant, and a
 * rewarded video that must be initialized and then loaded before showVideoAd can offer it. The
 * shared adVideo instance is created only by initVideoAds, so loadVideoAd and showVideoAd need
 * that call first.
 */
package com.torsabex.diyonabudget.Model;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Banner ad and the rewarded video that pays for a 'Love'.
 * The love itself is applied by the listener's onRewarded.
 */
public class Ads {

    /**
     * Set only by initVideoAds and null until then.
     */
    public RewardedVideoAd adVideo;

    public Ads() {
    }

    public void initVideoAds(Activity activity, RewardedVideoAdListener listener) {
        // The SDK is initialized before the rewarded instance is requested from it.
        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
        adVideo = MobileAds.getRewardedVideoAdInstance(activity);
        adVideo.setRewardedVideoAdListener(listener);
        // A load starts at once so that a video may be ready by the time the user asks to show
        // love.
        loadVideoAd();
    }

    public void initBannerAd(AdView adView) {
        // With the banner off it is set GONE, so it takes no layout space and no ad request is
        // made.
        if (Constants.SHOW_BANNER) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public void loadVideoAd() {
        adVideo.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
    }

    public void showVideoAd(Activity activity, Post post, Button loveButton) {
        // Only a loaded video is offered; otherwise the user gets a short toast and no dialog.
        if (adVideo.isLoaded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Showing some love").setIcon(R.mipmap._love_selected)
                    .setMessage("Please watch this short video to reward this post with some love")
                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The video starts before the dialog closes; the reward reaches the
                            // listener given to initVideoAds.
                            adVideo.show();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(activity, "'Love' in currently unavailable", Toast.LENGTH_SHORT).show();
        }
    }
}
