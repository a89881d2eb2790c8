// Stand-in for the messenger share SDK's factory. The messenger app is not installed here, so the
// API it makes reports no support (0) and refuses every request, keeping the last one in lastReq.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static SendMessageToWX.Req lastReq;

	/**
	 * Both arguments are ignored here, while the SDK's API keeps the context and app id.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return false;
			}

			public boolean isWXAppSupportAPI() {
				return false;
			}

			public int getWXAppSupportAPI() {
				return 0;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return false;
			}
		};
	}
}
