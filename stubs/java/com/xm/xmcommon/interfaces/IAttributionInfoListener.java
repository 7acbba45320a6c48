// Stand-in for the XM common SDK's attribution listener interface (attribution/log service): no members.
package com.xm.xmcommon.interfaces;

public interface IAttributionInfoListener {
}
