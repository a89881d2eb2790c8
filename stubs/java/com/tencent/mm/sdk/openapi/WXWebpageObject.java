// Stand-in for the messenger share SDK's web page object; only the member WebChat uses.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
