package com.cytato.function.toolbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.cytato.function.R;
import com.cytato.function.tools.Utils;

import java.io.IOException;

/**
 * Torch screen. The flash is driven through a started camera preview, so a one-pixel preview
 * surface is added to the layout.
 */
public class FlashLight extends SherlockActivity {
	private static final String TAG = "FlashLight";

	private ImageButton ib;
	private Camera mCamera = null;
	private Parameters parm = null;

	private boolean hasFlash = false;
	private boolean isFlashOn = false;

	private SurfaceHolder mHolder;
	private Preview mPreview;

	private Utils utils = new Utils(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.toolboxs_flashlight);

		hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);

		// Without a flash, only a toast is shown; no button listener or preview is set up, so the
		// camera is never opened.
		if (!hasFlash) {
			utils.DisplayToast(getResources().getString(R.string.light_wrong));
		} else {
			ib = (ImageButton) findViewById(R.id.imageButton1);
			ib.setOnClickListener(ibListener);
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			// The preview is kept at one pixel so it is not visible but still provides a surface.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
			lp.setMargins(w / 2, h / 2, 0, 0);

			mPreview = new Preview(this);

			mPreview.setLayoutParams(lp);
			this.addContentView(mPreview, new ViewGroup.LayoutParams(1, 1));
		}
	}

	View.OnClickListener ibListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isFlashOn)
				turnOnFlash();
			else
				turnOffFlash();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Switches the torch off before release and clears mCamera so the released object is not
		// used again.
		if (mCamera != null) {
			parm = mCamera.getParameters();
			parm.setFlashMode(Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parm);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Opens only when no camera is held; an open failure is logged and leaves mCamera null.
	 */
	private void getCamera() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				parm = mCamera.getParameters();
				parm.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera.startPreview();
			} catch (RuntimeException e) {
				Log.e("mCamera Error. Failed to Open. Error: ", e.getMessage());
			}
		}
	}

	private void turnOnFlash() {
		if (!isFlashOn) {
			// Taps before the surface callbacks have set mCamera and parm do nothing, and
			// isFlashOn stays false.
			if (mCamera == null || parm == null) {
				return;
			}

			// Parameters are read again each time so the earlier preview settings are kept.
			parm = mCamera.getParameters();
			parm.setFlashMode(Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(parm);
			mCamera.startPreview();
			isFlashOn = true;

			ib.setImageResource(R.drawable.on);
		}
	}

	private void turnOffFlash() {
		if (isFlashOn) {
			if (mCamera == null || parm == null) {
				return;
			}

			parm = mCamera.getParameters();
			parm.setFlashMode(Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parm);
			// The preview is stopped only after the flash mode is set to off.
			mCamera.stopPreview();
			isFlashOn = false;

			ib.setImageResource(R.drawable.off);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * The camera's lifetime follows this surface: it is opened in surfaceCreated and released
		 * in surfaceDestroyed.
		 */
		Preview(Context context) {
			super(context);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers are needed for camera preview on platform versions before Honeycomb;
			// later versions ignore this setting.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// 当SurfaceView被创建的时候调用，做一些初始化的工作，比如Camera的初始化
			// The Surface has been created, acquire the camera and tell it
			// where
			// to draw.
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				// If the surface cannot be attached, the camera is released right away.
				mCamera.release();
				mCamera = null;
			} catch (RuntimeException exception) {
				// Held by another app or refused: mCamera stays null and taps do nothing.
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {// 当SurfaceView被反初始化的时候调用，做一些反初始化的事情，比如取消预览等操作
			// Surface will be destroyed when we return, so stop the preview
			// and release the camera.
			if (mCamera == null)
				return;
			mCamera.stopPreview();
			mCamera.release();
			// With mCamera null, the flash methods return early until a new surface opens the
			// camera again. The torch went out with it, so the button shows off.
			mCamera = null;
			isFlashOn = false;
			ib.setImageResource(R.drawable.off);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// Now that the size is known, set up the camera parameters and
			// begin the preview.
			if (mCamera == null)
				return;
			parm = mCamera.getParameters();
			parm.setPreviewFrameRate(3);
			parm.setPictureFormat(PixelFormat.JPEG);
			parm.set("jpeg-quality", 90);
			mCamera.setParameters(parm);
			// Turns the preview to portrait.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		}
	}
}
