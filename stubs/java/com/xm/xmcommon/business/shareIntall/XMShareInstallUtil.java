// Stand-in for the XM common SDK's share-install handler (attribution/log service): keeps the raw data locally.
package com.xm.xmcommon.business.shareIntall;

import android.content.Context;

import com.xm.xmcommon.business.storage.XMCommonSpManager;

public class XMShareInstallUtil {
    private static final String KEY_SHARE_INSTALL = "key_share_install_data";

    private XMShareInstallUtil() {
    }

    public static void handleShareInstallData(Context context, String raw) {
        XMCommonSpManager.getInstance().putString(KEY_SHARE_INSTALL, raw);
    }

    public static void clearInviteInfoAfterLogin() {
        XMCommonSpManager.getInstance().remove(KEY_SHARE_INSTALL);
    }
}
