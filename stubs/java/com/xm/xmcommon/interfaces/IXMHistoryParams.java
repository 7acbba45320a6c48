// Stand-in for the XM common SDK's history parameters interface (attribution/log service): no members.
package com.xm.xmcommon.interfaces;

public interface IXMHistoryParams {
}
