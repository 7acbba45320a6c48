/*
 * Wraps the platform's alert, progress and toast widgets on one context. Each instance tracks at
 * most one loading spinner of its own, so loadingClose closes only what the same instance opened.
 */
package com.meltafen.utils.module.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * The SDK's small dialogs: tips, alerts, a loading spinner and short toasts.
 */
public class GMDialog {
    private Context mContext;
    private ProgressDialog _loading;

    public GMDialog(Context context) {
        mContext = context;
    }

    public static GMDialog init(Context context) {
        return new GMDialog(context);
    }

    /**
     * A message with an OK button.
     */
    public void tip(String msg) {
        new AlertDialog.Builder(mContext).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    public void loading() {
        loading("");
    }

    public void loading(String msg) {
        // Closing first keeps one spinner per instance, so a second loading call replaces the
        // first instead of stacking on it.
        loadingClose();
        // Indeterminate and not cancelable, so the spinner stays until loadingClose is called.
        _loading = ProgressDialog.show(mContext, "", msg, true, false);
    }

    public void loadingClose() {
        if (_loading != null && _loading.isShowing())
            _loading.dismiss();
        // Cleared even when already hidden, so repeated closes do no harm.
        _loading = null;
    }

    /**
     * A short toast.
     */
    public void task(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * One button, not cancelable.
     */
    public void alert(String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener).show();
    }
}
