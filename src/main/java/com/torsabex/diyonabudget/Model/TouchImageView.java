/*
 * An image view that shows a short "long pressed" toast on each long press; each of the three
 * constructors installs the same listener.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), "long pressed", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so the view's default
                // long-click handling, such as a context menu, can still run.
                return false;
            }
        });
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), "long pressed", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }
    
    public TouchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), "long pressed", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

    }
}
