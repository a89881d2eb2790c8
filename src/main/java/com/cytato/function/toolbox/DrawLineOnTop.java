/*
 * Full-size view that draws a red horizontal line where the finger last touched. It labels that
 * height, converted to millimetres, in large green text rotated 90 degrees about the view centre.
 * The touch handler stores the point and asks for a redraw; onDraw does the conversion.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

class DrawLineOnTop extends View {
	private Paint paint;
	private static final String TAG = "ANGLE";

	private float cx = 0;
	private float cy = 0;

	/**
	 * Screen density in dots per inch, used to turn pixels into millimetres.
	 */
	private float densityDpi = 0;

	public DrawLineOnTop(Context context, float mdensityDpi) {
		super(context);
		densityDpi = mdensityDpi;
		initPaint();

	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int times = (int) ((cy / densityDpi) * 25.4);

		// Inches to millimetres, minus 0.068 mm per whole millimetre, truncated to one decimal. At
		// 160 dpi and cy 480: 3 in is 76.2 mm, times is 76, and 76.2 − 5.168 = 71.032, shown as
		// 71.0.
		float mm = ((int) (((cy / densityDpi) * 25.4 - times * 0.068f) * 10)) / (float) 10;

		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);
		canvas.drawLine(0, cy, getWidth(), cy, paint);

		Paint textPaint = new Paint();
		textPaint.setTextSize(14);
		textPaint.setColor(Color.GREEN);

		int textSize = getHeight() / 15;
		// Half the rough text width (size × characters), subtracted below to centre the label.
		int ln = textSize * ((mm + "").length()) / 2;

		Paint bigTextPaint = new Paint();
		bigTextPaint.setTextSize(textSize);
		bigTextPaint.setColor(Color.GREEN);

		// 字体需要显示90度，先将坐标旋转90度
		canvas.rotate(90, getWidth() / 2, getHeight() / 2);

		canvas.drawText(" " + mm, getWidth() / 2 - ln, getHeight() / 2,
				bigTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down, move and up are handled the same way, so the line follows the finger.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cx = (int) event.getX();
			cy = (int) event.getY();
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			cx = (int) event.getX();
			cy = (int) event.getY();
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			cx = (int) event.getX();
			cy = (int) event.getY();
			postInvalidate();
			break;
		}
		return true;
	}
}
