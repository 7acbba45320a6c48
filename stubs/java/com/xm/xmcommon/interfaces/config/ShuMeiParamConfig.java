// Stand-in for the XM common SDK's ShuMei channel config (attribution/log service): empty.
package com.xm.xmcommon.interfaces.config;

public class ShuMeiParamConfig {
}
