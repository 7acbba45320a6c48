// Stand-in for the XM common SDK's custom report parameters interface (attribution/log service): no members.
package com.xm.xmcommon.interfaces;

public interface IXMCustomParams {
}
