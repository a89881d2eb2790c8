/*
 * Draws an on-screen joystick and streams its direction over Bluetooth. A drag that starts on the
 * centre knob moves the knob image with the finger while it stays inside the outer ring. While the
 * knob is moved, each redraw shows the angle, vibrates once per gesture and schedules the command
 * "A" plus the angle through the shared BlueTooth.btService about 50 ms later. Lifting the finger,
 * or dragging past the ring, puts the knob back at the centre and stops the vibration.
 * onTouchEvent only updates state and requests a redraw; onDraw does the drawing and schedules the
 * sending.
 */
package Server;

import android.content.Context;
import android.content.res.Resources;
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
import com.cytato.function.tools.Utils;

public class BlueToothController extends View{
	
	private static final String TAG = "BT_CONTROLLER";
	/**
	 * Set by a press on the knob or by any move, cleared when the finger lifts; gates drawing the
	 * moved knob and sending.
	 */
	private boolean canDraw=false;
	private int x,y;
	private int w;
    private int h;
    private int cw;
    private int ch;
    /**
     * Outer limit of knob travel, h/2-40, the same radius as the ring that onDraw draws with
     * ch-40.
     */
    private int radius;
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    /**
     * Knob size, taken from bitmap1 and used to centre both knob images.
     */
    private int bw;
    private int bh;
    private Context context;
    private Vibrator vibrator=null;
    /**
     * Limits vibration to one pulse per gesture; ACTION_UP resets it.
     */
    private boolean IsVibrating=false;
    private Matrix matrix=new Matrix();
    Paint paint = new Paint();
    Paint mPaint = new Paint();
    Resources resources = getResources();
    private Utils utils;
    
    /**
     * After r sends a command it messages this handler, which drops any copies of r still queued,
     * so a burst of redraws yields one command rather than one per redraw.
     */
    Handler handler = new Handler(){
    	public void handleMessage(Message msg){
    		handler.removeCallbacks(r);
    		super.handleMessage(msg);
    	}
    };

    Runnable r = new Runnable(){
    	public void run(){
    		BlueTooth.btService.sendCmd("A"+GetAngle());
    		handler.sendEmptyMessage(0);
    	}
    };

	public BlueToothController(Context context,int width,int height){
		super(context);
		this.context = context;
        w=width;
        h=height;
        cw=w/2;
        ch=h/2;
        radius=h/2-40;
        bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.knob1);
        bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.knob2);
        bw = bitmap1.getWidth();
        bh = bitmap1.getHeight();
        vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE); 
        utils = new Utils(this.context);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.GREEN);
        mPaint.setTextSize(24);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawCircle(cw, ch, ch-40, paint);
        if(!IsOutside()&&canDraw){
        	paint.setStyle(Paint.Style.FILL);
        	paint.setAlpha(96);
        	canvas.drawCircle(cw, ch, ch-40, paint);
        	// Offsetting by half the bitmap size puts the image's centre under the finger.
        	matrix.setTranslate(x-bw/2, y-bh/2);
        	canvas.drawBitmap(bitmap2, matrix, paint);
        	canvas.drawText("Angle=A"+GetAngle(),24,24,mPaint);
        	// Sending is tied to redraws, which only onTouchEvent requests, so commands stop when
        	// touch events stop.
        	handler.postDelayed(r,50);
        	if(!IsVibrating){
        		vibrator.vibrate(50);
        		IsVibrating=true;
        	}
        	
        }else{
        	vibrator.cancel();
        	matrix.setTranslate(cw-bw/2, ch-bh/2);
        	canvas.drawBitmap(bitmap1, matrix, paint);
        }
    	
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if(IsInside()){
            		canDraw=true;
            	}
            	break;

            case MotionEvent.ACTION_UP:
            	canDraw=false;
            	IsVibrating=false;
            	break;
            	
            case MotionEvent.ACTION_MOVE:
            	canDraw=true;
            	x=(int)event.getX();
            	y=(int)event.getY();
                break;
        }
        // Every event, handled or not, triggers a redraw, and returning true keeps the following
        // move and up events coming to this view.
        postInvalidate();
        return true;
    }
	
	public boolean IsInside(){
		int xoffset=Math.abs(x-w/2);
		int yoffset=Math.abs(y-h/2);
		double mRadius = Math.sqrt(xoffset*xoffset+yoffset*yoffset);
		int bRadius = bw/2;
		// With a 100-pixel-wide knob, a touch at offsets (30, 30) is about 42 pixels from the
		// centre and counts as inside; (40, 40) is about 57 and does not.
		if(xoffset<=bRadius && yoffset <= bRadius && mRadius <= bRadius) return true;
		return false;
	}
	
	public boolean IsOutside(){
		int xoffset=Math.abs(x-w/2);
		int yoffset=Math.abs(y-h/2);
		double mRadius = Math.sqrt(xoffset*xoffset+yoffset*yoffset);
		if(xoffset>radius || yoffset > radius || mRadius > radius) return true;
		return false;
	}
	
	// Angle of the touch point around the centre, counter-clockwise from the right, in degrees
	public String GetAngle(){
		float xoffset=Math.abs(x-w/2);
		float yoffset=Math.abs(y-h/2);
		// atan gives the angle from the vertical axis, and each branch below maps it into its
		// quadrant, with screen y growing downward: offsets (+50,-50) give 45, (-50,-50) 135,
		// (-50,+50) 225 and (+50,+50) 315. A point straight to the right divides by a zero
		// yoffset, giving infinity, atan 90, and so 0.
		int degrees = (int)Math.toDegrees(Math.atan(xoffset/yoffset));
		if (x-w/2>0 && y-h/2<=0) degrees = 90-degrees;
		if (x-w/2<=0 && y-h/2<=0) degrees = 90+degrees;
		if (x-w/2<=0 && y-h/2>0) degrees = 90-degrees+180;
		if (x-w/2>0 && y-h/2>0) degrees = 270+degrees;
		return degrees+"";
	}
	
}
