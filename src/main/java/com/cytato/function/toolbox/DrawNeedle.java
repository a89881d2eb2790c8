/*
 * Draws the compass needle bitmap in the view centre, turned by the negated first entry of
 * Compass.values.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.cytato.function.R;

class DrawNeedle extends View {
	private Bitmap needleBitmap;// 指针的bitmap
	private Context context;
	private RectF rectF;

	public DrawNeedle(Context c) {
		super(c);
		context = c;
		// 设置指针的bitmap
		needleBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.compass_needle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		int cx = w / 2;
		int cy = h / 2;

		// A square of half the view width centred on the origin; with width 400, cx is 200 and the
		// rect spans −100 to 100.
		rectF = new RectF(-cx / 2, -cx / 2, cx / 2, cx / 2);

		canvas.translate(cx, cy);
		// Before any values are present, the needle is drawn unrotated.
		if (Compass.values != null)
			canvas.rotate(-Compass.values[0]);
		canvas.drawBitmap(needleBitmap, null, rectF, null);
	}
}
