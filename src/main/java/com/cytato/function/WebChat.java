/*
 * Sends a web-page message to WeChat through its SDK. share stores the context and target flag in
 * static fields, then RegWX creates and registers a fresh API object. The message carries a fixed
 * page, a title built from the formula title and content, and the launcher icon as a thumbnail.
 * Flag 0 targets the timeline scene and any other value a chat session.
 */
package com.cytato.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WebChat {
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private static boolean isSupport = false;
	private static IWXAPI api;
	static Context appContext;
	static int flag;
	/**
	 * 发送网页到微信
	 * 
	 * @param context
	 * @param flags
	 *            0表示分享到朋友圈，其他值表示分享到微信好友
	 */
	public static void share(Context context, int flags,String title,
			String content) {
		// These statics are overwritten on every call, and RegWX reads appContext, so it must be
		// set before RegWX runs.
		appContext = context;
		flag = flags;
		RegWX();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.cytato.function";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// Title and content are joined with no separator between them.
		msg.title = "我在用公式编辑器计算：" + title + content;
		msg.description = "快来下载吧，提高工作效率";

		// 获取缩略图
		Bitmap thumb = BitmapFactory.decodeResource(appContext.getResources(),
				R.drawable.ic_lanucher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		System.out.println(webpage.webpageUrl);
		api.sendReq(req);

	}

	/**
	 * Appends the current time in milliseconds to the type, e.g. "webpage" at 1234 ms gives
	 * "webpage1234"; a null type gives only the digits.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 注册微信
	 */
	private static void RegWX() {
		// 通过WXAPIFactory工厂生成IWXAPI的实例，IWXAPI用来操作微信SDK中的各种控制,如下
		// 注册到微信
		api = WXAPIFactory.createWXAPI(appContext, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// 判断微信的版本是否支持分享到朋友圈
		api.isWXAppSupportAPI();
		if (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
			isSupport = true;
		} else {
			isSupport = false;
		}

	}
}
