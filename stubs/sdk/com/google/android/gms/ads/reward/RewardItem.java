// Stand-in for the AdMob SDK's RewardItem (not the SDK): the app only passes it on.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
