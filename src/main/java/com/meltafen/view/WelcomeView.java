/*
 * Shows the given user's name in a dialog that back cannot close, so the user must pick one of two
 * buttons; each closes the dialog and then passes its action string to the callback.
 */
package com.meltafen.view;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.meltafen.GMInterface;
import com.meltafen.Res;

import java.util.Map;

/**
 * Greets the stored user: enter goes on with that user ("InGame"), switch goes back to the
 * login view ("SwitchAccount").
 */
public class WelcomeView extends SDKBaseView {

    public WelcomeView(Context context, Map<String, String> user, GMInterface.WelcomeCallback callback) {
        super(context, "activity_welcome_view", false, false);
        super.show();
        Log.i("WelcomeView", "=== SDK Log ===: UserId=" + user.get("UserId"));

        TextView txtUserName = _view.findViewById(Res.Id(mContext, "txtUserName"));
        // Only UserName is shown; UserId appears only in the log.
        txtUserName.setText(user.get("UserName"));

        setOnClick("btnEnter", v -> {
            close();
            callback.onAction("InGame");
        });
        setOnClick("btnSwitch", v -> {
            close();
            callback.onAction("SwitchAccount");
        });
    }
}
