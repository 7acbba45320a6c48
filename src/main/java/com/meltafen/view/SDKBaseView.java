/*
 * Inflates a named layout into a title-less Dialog and gives subclasses show, close and click
 * wiring by view id name. The dialog is not shown until show is called, which the subclasses here
 * do inside their constructors.
 */
package com.meltafen.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.meltafen.Res;

/**
 * A dialog that holds the layout "layoutName" of the SDK's resources.
 * isFullScreen: the dialog fills the screen; cancelable: back closes it;
 * cancelOnTouchOutside: a touch outside closes it (defaults to cancelable).
 */
public class SDKBaseView {
    protected Context mContext;
    protected View _view;
    protected Dialog _dialog;

    public SDKBaseView(Context context, String layoutName, boolean isFullScreen, boolean cancelable) {
        // The four-argument form ties touch-outside to back, so passing false for cancelable
        // leaves only code able to close the dialog.
        this(context, layoutName, isFullScreen, cancelable, cancelable);
    }

    public SDKBaseView(Context context, String layoutName, boolean isFullScreen, boolean cancelable, boolean cancelOnTouchOutside) {
        mContext = context;
        _view = LayoutInflater.from(context).inflate(context.getResources().getIdentifier(layoutName, "layout", context.getPackageName()), null);
        _dialog = new Dialog(context);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(_view);
        if (isFullScreen)
            _dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _dialog.setCancelable(cancelable);
        _dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    public void show() {
        _dialog.show();
    }

    public void close() {
        _dialog.dismiss();
    }

    public void setOnClick(String idName, View.OnClickListener listener) {
        // The id name must exist in this layout, or findViewById gives null.
        _view.findViewById(Res.Id(mContext, idName)).setOnClickListener(listener);
    }
}
