/*
 * Adapts a toolbar menu item or any View into a ShowcaseView target, whose point ViewTarget
 * computes from the stored view each time it is asked.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowcaseTarget implements Target {

    private Toolbar toolbar;
    private int menuItemId;
    private View target;

    public ShowcaseTarget(Toolbar toolbar, @IdRes int itemId) {
        this.toolbar = toolbar;
        this.menuItemId = itemId;
        // The menu item view is looked up once here, so the item must already be inflated.
        target = toolbar.findViewById(menuItemId);
    }

    public ShowcaseTarget(View v){
        this.target = v;
    }

    @Override
    public Point getPoint() {
        return new ViewTarget(target).getPoint();
    }
}
