/*
 * Records 16-bit mono microphone audio at 8000 Hz on a worker thread, turns each 4096-sample
 * buffer into a level figure from its strongest FFT bin, and posts that figure as text to the
 * caller's Handler. The constructor also starts a DrawThread that plots the buffered samples onto
 * the SurfaceView. run() and DrawThread share inBuf under its own lock: run() appends buffers and
 * DrawThread copies and empties the list. Both loops run only while isRecording is true.
 * DrawThread is started in the constructor, so if the flag is still false at that moment, that
 * thread exits at once.
 */
package com.cytato.function.SPL;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Recorder implements Runnable {
	
	private static final String TAG = "SPL_Recorder";
	private static final int MY_MSG = 1;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int channelConfiguration;
	private int frequency;
	private Handler handle;
	short [] tempBuffer;
	/**
	 * Hand-off list between run() and DrawThread; every access locks on the list itself, and
	 * DrawThread clears it after copying it out.
	 */
	private ArrayList<short[]> inBuf = new ArrayList<short[]>();
	/**
	 * Volatile so that a change made through setRecording on another thread is seen by both loops
	 * without locking.
	 */
	private volatile boolean isRecording = false;
	
	public Recorder(Handler h, SurfaceView sfv, Paint mPaint) {
		this.setFrequency(8000);
		this.setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);
		handle = h;
	    new DrawThread(sfv, mPaint).start();//显示录音波形的线程
	}
	
	//四舍五入到指定小数位
	public double round(double d, int decimalPlace){
		// Building from the decimal string rounds the value as it prints; for example
		// round(2.3455, 3) gives 2.346 because the half is rounded up.
		BigDecimal bd = new BigDecimal(Double.toString(d));
		return bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
		
	/*
	The Nyquist frequency (defined to be half of the sample rate of the discrete signal) is the highest frequency signal 
	that can be captured. Any sinusoidal component of the signal that is higher than this frequency is 
	indistinguishable from a corresponding lower-frequency component present in the sampled signal.
	*/
	
	public double measure(int bsize){
		// Reads the first bsize entries of tempBuffer, so bsize must not exceed its length; run()
		// passes exactly that length.
		double I = 0;
		double Z = 406.2;
		double P0 = 0.00002;
		double P = 0;
		double Istar = 0;		
		double amplitude = 0;
		double frequency = 0;
		Complex[] x = new Complex[bsize];
		for (int i = 0; i < bsize; i++){
			x[i] = new Complex(tempBuffer[i], 0);
		}
		
	    //实际用到的是其傅里叶变换的大小的两倍。
		Complex[] xf = FFT.fft(x);
		double max= 0;
		int max_index= 0 ;
		// Bin 0 is skipped and the search stops before bsize/2, so only the lower half of the
		// transform is searched; with 4096 samples that is bins 1 to 2047, and a tie keeps the
		// earlier bin.
		for(int i=1;i < bsize/2 ;i++){
		    double w = xf[i].abs();
			if (w > max){
		        max = w;
				max_index = i;
			}
		}
		// Worked value: a peak at bin 10 with bsize 4096 gives 40960.
		frequency = max_index * bsize;
		// Worked value: a peak magnitude of 204800 over 4096 samples gives an amplitude of 100.
		amplitude = 2 * max / bsize;
		I = 2 * Z * 2 * Math.PI *Math.PI * frequency * frequency * amplitude * amplitude ;
		P = Math.sqrt(Z * I);
		if (P != 0) {
		// Worked value: P equal to 100 × P0 gives 20 × log10(100) = 40, divided by 10 gives 4.0
		// after rounding to three places.
		Istar = round( 20 * Math.log10(P / P0) / 10, 3);
		}
	
		// The Handler receives what = MY_MSG and a string such as "\n4.0 dB" as the message
		// object.
		Message msg = handle.obtainMessage(MY_MSG, "\n" + Istar + " dB");
		handle.sendMessage(msg);
		
		return Istar;
	}
	
	public int getAudioEncoding() {
		return audioEncoding;
	}
	
	public int getChannelConfiguration() {
		return channelConfiguration;
	}
	public int getFrequency() {
		return frequency;
	}
	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		short bufferSize = 4096;
		// The last AudioRecord argument is a size in bytes, so 4096 here is 2048 16-bit samples of
		// internal buffer, while each read below asks for 4096 samples.
		AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, getFrequency(), 
				getChannelConfiguration(), getAudioEncoding(), bufferSize);
		// The same array is reused for every pass, so each entry added to inBuf refers to this one
		// array and shows whatever samples it holds when DrawThread draws it.
		tempBuffer = new short[bufferSize];
		recordInstance.startRecording();
		while (isRecording) {
			// Only the zeroing line belongs to this for loop; the add, read and measure steps run
			// once per pass of the while loop. Zeroing first means any samples a short read does
			// not fill are analysed as silence.
			for (int i = 0; i < tempBuffer.length; i++) 
				tempBuffer[i] = 0;
				synchronized (inBuf) {
					inBuf.add(tempBuffer);
				}
				recordInstance.read(tempBuffer, 0, bufferSize);
				
				measure(bufferSize);
			}		
		recordInstance.stop();
	}
	
	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
	
	//画曲线
	class DrawThread extends Thread {
		private SurfaceView sfv;
		private Paint mPaint;		
		private int oldX = 0;
		private int oldY = 0;
		private int X_index = 0;
		private int rateY = 20;//此数值越小波形振幅越大
		private int baseLine = 0;
		
	public DrawThread(SurfaceView sfv, Paint mPaint) {
			
	  this.sfv = sfv;	
	  this.mPaint = mPaint;
	    
     }
		
	@Override
	public void run() {
			while (isRecording) {
				ArrayList<short[]> buf;
				synchronized (inBuf) {
					if (inBuf.size() == 0) {
						continue;
					}
					buf = (ArrayList<short[]>) inBuf.clone(); // 保存
					inBuf.clear(); 
				}
                for (int i = 0; i < buf.size(); i++) {
				    short[] tmpBuf = buf.get(i);
				    SimpleDraw(X_index, tmpBuf, rateY, baseLine);
				    // Each buffer moves the drawing origin right by its length, 4096 pixels, and
				    // the origin wraps to 0 once it passes the view width.
				    X_index += tmpBuf.length;
					if (X_index > sfv.getWidth()){
						X_index = 0;
				    }
				}
			}
		}
		
		void SimpleDraw(int start, short[] buffer, int rate, int baseLine) {
		
			// Restarting at the left edge resets oldX so the first segment does not run back from
			// the previous right-hand end; oldY keeps its last value.
			if (start == 0){
			oldX = 0;
			}
			// Only the rectangle from start to start plus the buffer length is locked, and the
			// white fill below clears just that region.
			Canvas canvas = sfv.getHolder().lockCanvas(new Rect(start, 0, start + buffer.length, sfv.getHeight())); 
			int y;
			int y0 = sfv.getHeight() / 2;
			canvas.drawColor(Color.WHITE); 
			for (int i = 0; i < buffer.length; i++) {

				int x = i + start;
				// Worked value: with a view height of 400, y0 is 200, and a sample of -2000
				// divided by rate 20 plots at y = 100.
				y = buffer[i]/ rate + y0;//缩小显示,调节 波形高低起伏；
                canvas.drawLine(oldX, oldY, x, y, mPaint);
				oldX = x;
				oldY = y;
			}
			sfv.getHolder().unlockCanvasAndPost(canvas);
			
		  }
		}
	}
