/*
 * Shows the rear camera's live preview in a SurfaceView and reports the camera's view angles,
 * permission denial and open errors to a PreviewListener. The surface callbacks drive the
 * lifecycle. surfaceCreated opens the camera on a dedicated handler thread while the caller blocks
 * until that work finishes. surfaceChanged then sets the preview size, starts the preview, applies
 * the display rotation and reports the angles, and surfaceDestroyed stops the preview. The Camera
 * sits in a static field, so all instances of this view share it and releaseCamera clears it for
 * all.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

public class HomeSpotterPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Shared by every instance; null means no camera is open or it has been released.
	 */
	static Camera camera;
	PreviewListener listener;
	SurfaceHolder surfaceHolder;
	final CameraThread cameraThread = new CameraThread();

	class CameraThread extends HandlerThread {
		Handler handler = null;

		public CameraThread() {
			super("CameraHandlerThread");
			start();
			// getLooper blocks until the started thread has prepared its looper, so start must run
			// first; the handler then runs posted work on this thread.
			handler = new Handler(getLooper());
		}

		/**
		 * Synchronized because notify needs this thread's monitor; it wakes the caller parked in
		 * openCamera's wait.
		 */
		protected synchronized void wakeWaiter() {
			notify();
		}

		/**
		 * Must be called while holding this thread's monitor, as openCameraAsync does, otherwise
		 * wait throws IllegalMonitorStateException.
		 */
		public void openCamera() {
			// Check for the camera permission before opening the camera.
			try {
				PermissionHelper.requirePermissions("android.permission.CAMERA");
			} catch (PermissionDeniedException e) {
				if (listener != null) {
					listener.onPermissionDenied();
				}
				// When the permission is missing, no camera work is posted and no wait happens.
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (camera != null) {
							// An existing camera object is reconnected rather than opened a second
							// time.
							camera.reconnect();
						} else {
							camera = Camera.open();
						}
						camera.setPreviewDisplay(surfaceHolder);
						setCameraDisplayOrientation(0);
					} catch(RuntimeException e) {
						Timber.e("Error opening camera", e);
						if (listener != null) {
							listener.onCameraError("Error opening camera. Please ensure your device has a rear-facing camera.");
						}
					} catch(IOException e) {
						Timber.e("Error opening camera", e);
					}
					// Also reached after either caught exception, so the waiting caller is
					// released whether or not the camera opened.
					wakeWaiter();
				}
			});
			try {
				// The posted runnable cannot notify before this point, because wakeWaiter needs
				// the monitor the caller holds until wait releases it.
				wait();
			} catch (InterruptedException e) {
				Timber.w("wait was interrupted");
			}		
		}
	}
	
	public interface PreviewListener {
		void onCameraAngles(float vertical, float horizontal);
		void onPermissionDenied();
		void onCameraError(String errorMessage);
	}

	public HomeSpotterPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupSurface(context);
	}

	public static boolean hasBackCamera() {
		// Find the total number of cameras available
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraType = new Camera.CameraInfo();

		// Find the ID of the back-facing ("default") camera
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraType);
			if (cameraType.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}
		return false;
	}

	private float getHorizontalViewAngle(Camera camera){
		// Fallback used when no camera is open or the parameters cannot supply the angle.
		float horizontal = 45.0f;
		if(camera != null){
			Camera.Parameters parameters = camera.getParameters();
			try{
				horizontal = parameters.getHorizontalViewAngle();
			} catch(NullPointerException e){
				// The camera does not support retrieving this value
				horizontal = 45.0f;
			}
		}
		return horizontal;
	}

	private float getVerticalViewAngle(Camera camera){
		float vertical = 45.0f;
		if(camera != null){
			Camera.Parameters parameters = camera.getParameters();
			try{
				vertical = parameters.getVerticalViewAngle();
			} catch(NullPointerException e){
				// The camera does not support retrieving this value
				vertical = 45.0f;
			}
		}
		return vertical;
	}

	private void setupSurface(Context context) {
		// Set up the camera preview surface...
		SurfaceView camSurface = new SurfaceView(context);
		camSurface.setZOrderMediaOverlay(true);
		addView(camSurface);
		surfaceHolder = camSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Opens the camera on the camera thread and waits until that is done.
	 */
	public void openCameraAsync() {
		synchronized(cameraThread) {
			cameraThread.openCamera();
		}
	}
	
	public void releaseCamera() {
		if (camera != null) {
			// The preview is stopped before release. Nulling the static field makes the next
			// openCamera open a fresh camera instead of reconnecting.
			camera.stopPreview();
			camera.release();
			camera = null;
			Timber.d("Camera was release!");
		}
	}
	
	public void startPreview() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size size = sizes.get(0);
			// Use the first supported preview size, then start updating the preview surface.
			parameters.setPreviewSize(size.width, size.height);
			parameters.setPictureFormat(ImageFormat.JPEG);
			camera.setParameters(parameters);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		}
	}
	
	public void notifyCameraAngles() {
		float vertical = getVerticalViewAngle(camera);
		float horizontal = getHorizontalViewAngle(camera);
		if (listener != null) {
			listener.onCameraAngles(vertical, horizontal);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Hand the buffer back to the camera for reuse
		camera.addCallbackBuffer(data);
	}

	protected void setCameraDisplayOrientation(int cameraId) {
		if (camera == null) return;
		WindowManager wm = (WindowManager)BaseApplication.getSystemServiceByName(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int result;
		// Kindle Fire models need a different orientation calculation
		Camera.Parameters params = camera.getParameters();
		String[] KFIRE = { "KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI" };
		List<String> kindle = Arrays.asList(KFIRE);
		if (kindle.contains(Build.MODEL)) {
			// Java's % keeps the dividend's sign, hence the abs. For example, camera orientation
			// 90 with display rotation 90 gives abs((90 - 90 - 180) % 360) = 180 on these models,
			// against 0 from the general formula.
			result = Math.abs((info.orientation - degrees - 180) % 360);
		} else {
			// Adding 360 keeps the dividend non-negative; for example, orientation 90 with display
			// rotation 270 gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(result);
	}

	public void setHomeSpotterPreviewListener(PreviewListener listener) {
		this.listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Timber.d("surfaceChanged() was called");
		// The preview size is set and the preview started first, then the rotation is applied,
		// then the listener gets the angles read from the open camera.
		startPreview();
		setCameraDisplayOrientation(0);
		notifyCameraAngles();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Timber.d("surfaceCreated() was called");
		openCameraAsync();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Timber.d("surfaceDestroyed() was called");
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
