// Stand-in for the XM common SDK's attribution info callback (attribution/log service).
package com.xm.xmcommon.interfaces;

import java.util.Map;

public interface IAttributionInfoCallback {
    void onResult(Map<String, String> info);
}
