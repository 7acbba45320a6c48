// Stand-in for the Facebook SDK's ShareDialog (sharing service): records what it is asked to show; no UI, no network.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.SharePhotoContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareDialog {
    private static final String TAG = "ShareDialog";

    // Test hook: every content shown, in order.
    public static final List<Object> SHOWN = new CopyOnWriteArrayList<>();

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public void show(SharePhotoContent content, Mode mode) {
        SHOWN.add(content);
        Log.i(TAG, "show " + content.getPhotos().size() + " photo(s) " + mode);
    }
}
