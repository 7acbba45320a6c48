package com.meltafen;

import com.xm.xmcommon.interfaces.IXMCustomParams;

/**
 * The app's custom params for the XM log SDK. The app adds none.
 */
public class AppCustomParams implements IXMCustomParams {
}
