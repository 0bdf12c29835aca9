// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the content of a shared message.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
