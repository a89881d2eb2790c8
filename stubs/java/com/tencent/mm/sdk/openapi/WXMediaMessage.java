// Stand-in for the messenger share SDK's message; only the members WebChat uses.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	/**
	 * Accepts any Object, whereas the SDK's constructor takes only an IMediaObject.
	 */
	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}
