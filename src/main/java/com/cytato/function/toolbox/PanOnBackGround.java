/*
 * Draws a compass dial: a white background with the compass_pan image scaled into a square as wide
 * as the view and centred in it.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.cytato.function.R;

class PanOnBackGround extends View {

	private Context context;
	private Bitmap panBitmap;
	private RectF rectF;

	public PanOnBackGround(Context c) {
		super(c);
		this.context = c;

	}

	@Override
	public void onDraw(Canvas canvas) {
		int w, h, cx, cy;
		canvas.drawColor(Color.WHITE);
		w = getWidth();
		h = getHeight();
		cx = w / 2;
		cy = h / 2;
		
		// The square spans half the width on each side of the origin, and the translate below
		// moves that origin to the view centre; a 480 x 800 view gets a 480 px dial centred at
		// (240, 400).
		rectF = new RectF(-cx, -cx, cx, cx);
		canvas.translate(cx, cy);
		
		panBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_pan);// 圆形罗盘背景及方向
		canvas.drawBitmap(panBitmap, null, rectF, null);
	}

}
