/*
 * Draws a white ruler with millimetre ticks on both the left and right edges, using the screen
 * density to place them.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class DrawRuler extends View {
	private Paint paint;
	private static final String TAG = "Ruler";

	private float densityDpi = 0;

	public DrawRuler(Context context, float mdensityDpi) {
		super(context);
		densityDpi = mdensityDpi;
		initPaint();

	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setTextSize(20);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int height = getHeight();

		canvas.drawColor(Color.WHITE);

		// Number of whole millimetres that fit in the view height.
		int times = (int) ((height / densityDpi) * 25.4);

		for (int i = 0; i < times; i++) {
			// Pixel position of tick i: i × dpi / 25.4, plus 0.68 px per millimetre. At 160 dpi, i
			// = 10 gives 62.99 + 6.8 ≈ 69.8.
			float mm = (float) (i * densityDpi / 25.4 + i * 0.68);
			// Ticks are 60 px long with a label on every tenth millimetre, 45 px on each fifth,
			// and 30 px otherwise.
			if (i % 10 == 5) {
				canvas.drawLine(0, mm, 45, mm, paint);
				canvas.drawLine(getWidth() - 45, mm, getWidth(), mm, paint);
			} else if (i % 10 == 0) {
				canvas.drawLine(0, mm, 60, mm, paint);
				canvas.drawLine(getWidth() - 60, mm, getWidth(), mm, paint);
				canvas.drawText(i + " mm", 65, mm, paint);
				canvas.drawText(i + " mm", getWidth() - 130, mm, paint);
			} else {
				canvas.drawLine(0, mm, 30, mm, paint);
				canvas.drawLine(getWidth() - 30, mm, getWidth(), mm, paint);
			}
		}

	}

}
