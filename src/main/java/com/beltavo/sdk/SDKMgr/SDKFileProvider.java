/*
 * Declares a FileProvider subclass whose inherited static getUriForFile builds the camera output
 * URI.
 */
package com.beltavo.sdk.SDKMgr;

import androidx.core.content.FileProvider;

public class SDKFileProvider extends FileProvider {

    public SDKFileProvider() {
    }
}
