/*
 * Implements a joystick view in which the user drags a knob image inside a circular ring, and
 * while the touch stays inside the ring, the touch point is turned into a direction angle in
 * degrees and sent as "A<angle>" through the shared Bluetooth service. onTouchEvent stores the
 * touch point and the canDraw flag, then requests a redraw. onDraw reads that state to choose what
 * to draw and schedules the send through the Handler.
 */
package com.cytato.function.tools;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.cytato.function.R;
import com.cytato.function.toolbox.BlueTooth;

public class BlueToothController extends View{
	private Context context;
	private static final String TAG = "BT_CONTROLLER";
	/**
	 * cw, ch is the ring's center; radius is h/2-40, so h=400 gives 160, the same ring onDraw
	 * draws.
	 */
	private int w,h,cw,ch,radius;
	private int x,y;
	/**
	 * The knob bitmap's size, used to center the image on a point and, through bw/2, as the grab
	 * area in IsInside.
	 */
	private int bw,bh;
	private boolean canDraw = false;
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Utils utils;
	private Vibrator vibrator = null;
	/**
	 * Makes the 50 ms buzz play once per drag; ACTION_UP clears it.
	 */
	private boolean IsVibrating = false;
	// 1.创建一个矩阵
	private Matrix matrix = new Matrix();
	Paint paint = new Paint();
	Paint mPaint = new Paint();
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// r sends message 0 right after each send, and clearing r here removes posts of it
			// still pending from earlier redraws.
			handler.removeCallbacks(r);
			super.handleMessage(msg);
		}
	};
	Runnable r = new Runnable(){
		@Override
		public void run() {
			// x and y are read when r runs, so the angle sent is from the latest stored touch,
			// e.g. "A45".
			BlueTooth.btService.sendCmd("A"+GetAngle());
			handler.sendEmptyMessage(0);
		}
	};
	public BlueToothController(Context ctx,int width, int height) {
		super(ctx);
		this.context = ctx;
		this.w = width;
		this.h = height;
		this.cw = w/2;
		this.ch = h/2;
		this.radius = h/2-40;
		bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.knob1);
		bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.knob2);
		bw = bitmap1.getWidth();
		bh = bitmap1.getHeight();
		vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);  
		utils = new Utils(this.context);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	    mPaint.setColor(Color.GREEN);
	    mPaint.setTextSize(24);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
        canvas.drawCircle(cw, ch, h/2-40, paint);
        
		// Uses the last stored x,y, so leaving the ring snaps the knob back to the center even
		// while the finger is still down.
		if(!IsOutside() && canDraw){
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(96);
			canvas.drawCircle(cw, ch, h/2-40, paint);
			
			matrix.setTranslate(x-bw/2, y-bh/2); 
			canvas.drawBitmap(bitmap2, matrix, paint);
			canvas.drawText("Angle="+"A"+GetAngle(), 24, 24, mPaint);
			// Each redraw during a drag queues one send 50 ms later.
			handler.postDelayed(r, 50);
			if (IsVibrating == false){
				vibrator.vibrate(50);
				IsVibrating = true;
			}
		}else{
			vibrator.cancel();
			matrix.setTranslate(cw-bw/2,ch-bh/2); 
			canvas.drawBitmap(bitmap1, matrix, paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(IsInside())
				canDraw = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move enables drawing, whether or not the press started on the knob.
			canDraw = true;
			x=(int)event.getX();
			y=(int)event.getY();
			break;
		case MotionEvent.ACTION_UP:
			canDraw = false;
			IsVibrating = false;
			break;
		}
		postInvalidate();
		return true;
	}
	
	public boolean IsInside(){
		int xoffset = Math.abs(x-w/2);
		int yoffset = Math.abs(y-h/2);
		double mRadius = Math.sqrt(xoffset*xoffset+yoffset*yoffset);
		int bRadius = bw/2;
		if(xoffset>bRadius || yoffset>bRadius || mRadius >bRadius)
			return false;
		return true;
	}
	public boolean IsOutside(){
		int xoffset = Math.abs(x-w/2);
		int yoffset = Math.abs(y-h/2);
		double mRadius = Math.sqrt(xoffset*xoffset+yoffset*yoffset);
		if(xoffset>radius || yoffset>radius || mRadius >radius)
			return true;
		return false;
	}
	
	public String GetAngle(){
		int xoffset = Math.abs(x-w/2);
		int yoffset = Math.abs(y-h/2);
		// Angle runs counter-clockwise from the right, with screen y pointing down: for center
		// (200,200) and touch (300,100), atan(100/100) gives 45, and the first quadrant gives
		// 90-45=45; touch (200,300) gives 0, and the third quadrant gives 270. When yoffset is 0,
		// the float division is infinite and atan gives 90.
		int angle = (int)Math.toDegrees(Math.atan(xoffset/(float)yoffset));
		if(x-w/2>0 && y-h/2<=0){//第一象限0~90
			angle = 90 - angle;
		}
		if(x-w/2<=0 && y-h/2<=0){//第二象限90~180
			angle = 90 + angle;
		}
		if(x-w/2<=0 && y-h/2>0){//第三象限180~270
			angle = 90 - angle + 180;
		}
		if(x-w/2>0 && y-h/2>0){//第四象限270~360
			angle = 270 + angle;
		}
		return ""+angle;
	}
}
