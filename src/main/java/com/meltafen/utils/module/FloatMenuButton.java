/*
 * Places a fixed-size text button in the top-left corner of an activity's window, above its
 * content, and opens the configured group URL in a browser when it is tapped. The context must be
 * an Activity, since show casts it to reach the window.
 */
package com.meltafen.utils.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltafen.AppConfig;
import com.meltafen.Res;
import com.meltafen.comm;

/**
 * A small button over the activity's content (top-left) that opens the configured FB group.
 */
public class FloatMenuButton {
    private static final String TAG = "FloatMenuButton";
    private Context mContext;

    public FloatMenuButton(Context context) {
        mContext = context;
    }

    public static FloatMenuButton init(Context context) {
        return new FloatMenuButton(context);
    }

    /**
     * Adds the button once per activity window.
     */
    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
        // The tag marks the button, so repeated calls on the same window add it only once.
        if (decor.findViewWithTag(TAG) != null)
            return;

        TextView button = new TextView(mContext);
        button.setTag(TAG);
        button.setText(Res.getString(mContext, "sdk_floatmenu"));
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(mContext.getResources().getIdentifier("sdk_float_menu", "drawable", mContext.getPackageName()));
        button.setOnClickListener(v -> {
            // The URL is read at tap time, so a config change made after show is still used.
            String url = AppConfig.init().getOpenFloatMenu_FBGroupURL();
            Log.i("FloatMenuButton", "=== SDK Log ===: open " + url);
            comm.OpenMethodBrowser(mContext, url);
        });

        // Converts 48 dp to pixels: with density 2.0 the button is 96 by 96 pixels.
        int size = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        decor.addView(button, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START));
        Log.i("FloatMenuButton", "=== SDK Log ===: shown");
    }
}
