/*
 * Shows a live camera preview on a SurfaceView and turns taps into camera focus and metering
 * areas. The two-argument constructor registers the view as its own surface callback and starts an
 * orientation listener that keeps iOrientation in steps of 90 degrees. surfaceCreated and
 * surfaceChanged both call setUpCameraParam, which picks the display and picture rotation from
 * that value and starts the preview. The displayOrientation saved there is used by
 * calculateTapArea to map taps into camera space, and onTouchEvent hands the resulting parameters
 * to the host activity's setFocus. The Camera comes from the caller; this view never opens or
 * releases it.
 */
package com.symerio.buca.customview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerio.buca.BucaMainTabActivity;
import com.symerio.buca.CaptureActivity;
import com.symerio.buca.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = CameraPreview.class.getSimpleName();

	private SurfaceHolder mHolder;
	/**
	 * Stays null with the one-argument constructor, which also registers no surface callback, so
	 * only onTouchEvent can run and it checks for null.
	 */
	private Camera mCamera;
	private OrientationEventListener myOrientationEventListener;
	/**
	 * Latest device angle snapped to 0, 90, 180 or 270; it starts at 0, which setUpCameraParam
	 * treats as portrait.
	 */
	private int iOrientation;
	private boolean isFront;
	private String deviceName;
	/**
	 * Set true once the camera reports at least one metering area and never reset.
	 */
	private boolean meteringAreaSupported;
	/**
	 * Side in view pixels of the tap square before calculateTapArea scales it.
	 */
	private float focusAreaSize = 100;
	/**
	 * Last value given to setDisplayOrientation, kept so calculateTapArea can rotate taps back to
	 * sensor orientation.
	 */
	private int displayOrientation;

	public CameraPreview(Context context) {
		super(context);
	}

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		deviceName = Utility.getDeviceName();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting, but required on Android versions prior to
		// 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		myOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int iAngle) {
				// Each slot covers 15 degrees; slots 0 to 2 and 21 to 23 stay 0, so angles 0 to 44
				// and 315 to 359 read as 0. Example: an angle of 100 gives slot 6, which is 90.
				int[] iLookup = new int[24]; // indexed by angle / 15
				iLookup[3] = iLookup[4] = iLookup[5] = iLookup[6] = iLookup[7] = iLookup[8] = 90;
				iLookup[9] = iLookup[10] = iLookup[11] = iLookup[12] = iLookup[13] = iLookup[14] = 180;
				iLookup[15] = iLookup[16] = iLookup[17] = iLookup[18] = iLookup[19] = iLookup[20] = 270;

				// Returning here keeps the last orientation when the device lies flat.
				if (iAngle == ORIENTATION_UNKNOWN)
					return;

				int iNewOrientation = iLookup[iAngle / 15];
				if (iOrientation != iNewOrientation) {
					iOrientation = iNewOrientation;
				}
			}
		};

		// When the device cannot report orientation, iOrientation stays 0 and the preview is
		// always set up as portrait.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		myOrientationEventListener.disable();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Enabled again after surfaceDestroyed turned it off.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}
		// Rotation is only reapplied here and in surfaceChanged, so turning the device changes
		// nothing until the surface is recreated or resized.
		setUpCameraParam(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			// A failure to stop is printed and setup still goes ahead.
			mCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setUpCameraParam(holder);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setUpCameraParam(SurfaceHolder holder) {
		// start preview with new settings
		try {
			Parameters params = mCamera.getParameters();

			// Portrait sets display 90, with picture rotation 270 for the front camera, 0 when the
			// device name contains "Samsung GT", else 90. iOrientation 270 sets display and
			// rotation to 0, and 90 sets both to 180. A value of 180 matches no branch, so the
			// rotation keys and displayOrientation keep their earlier values.
			if (iOrientation == 0) {
				params.set("orientation", "portrait");
				if(isFront) {
					params.set("rotation", 270);
				} else {
					if(deviceName.contains("Samsung GT")){
						params.set("rotation", 0);
					}
					else{
						params.set("rotation", 90);
					}
				}					
				mCamera.setDisplayOrientation(displayOrientation = 90);
			} else if (iOrientation == 90 || iOrientation == 270) {
				if (iOrientation == 270) {
					mCamera.setDisplayOrientation(displayOrientation = 0);
					params.set("rotation", 0);
				} else {
					mCamera.setDisplayOrientation(displayOrientation = 180);
					params.set("rotation", 180);

				}
				params.set("orientation", "landscape");
			}

			if(params.getMaxNumMeteringAreas() > 0){
				meteringAreaSupported = true;
			}
			
			// Parameters are applied before the surface is attached and the preview started. An
			// exception at any step is only logged, so the preview is left unstarted.
			mCamera.setParameters(params);

			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.getParameters();

		} catch (IOException e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		}

	}
	
	/**
	 * Only read by setUpCameraParam, so it must be set before the surface is created or changed to
	 * affect rotation.
	 */
	public void setIsFront(boolean isFront){
		this.isFront = isFront;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fills the size offered by the parent without matching the preview's aspect ratio.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		
	}
	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			float touchMajor = event.getTouchMajor();
			float touchMinor = event.getTouchMinor();

			// Stays in view pixels and spans touchMajor either side horizontally and touchMinor
			// vertically, unlike the camera-space rectangles built below.
			Rect touchRect = new Rect((int) (x - touchMajor), (int) (y - touchMinor), (int) (x + touchMajor), (int) (y + touchMinor));

			if (mCamera != null) {
				// The parameters built below are not applied here; they go to the host activity
				// with the touch.
				mCamera.cancelAutoFocus();
				mCamera.autoFocus(null);
				
				// The metering square is 1.5 times the focus square: 150 pixels against 100.
				Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
		        Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f);

		        Parameters parameters = mCamera.getParameters();
		        parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		        
		        List<Area> mylist = new ArrayList<Area>();
		        // Weight 1000 is the top of the Camera.Area weight range of 1 to 1000.
		        Area focusArea = new Area(focusRect, 1000);
		        mylist.add(focusArea);
		 
		        parameters.setFocusAreas(mylist);
		 
		        if (meteringAreaSupported) {
		            List<Area> meterList = new ArrayList<Area>();
		            Area meterArea = new Area(meteringRect, 1000);
		            meterList.add(meterArea);
		            parameters.setMeteringAreas(meterList);
		        }
				
				// Any context that is not BucaMainTabActivity is cast to CaptureActivity.
				String className = getContext().getClass().getName();
				if (className.equalsIgnoreCase("com.symerio.buca.BucaMainTabActivity")) {
					((BucaMainTabActivity) getContext()).setFocus(touchRect, event, parameters);
				} else {
					((CaptureActivity) getContext()).setFocus(touchRect, event, parameters);
				}
			}
		}
		// Every gesture is claimed, even when there is no camera.
		return true;
	}
	

	private Rect calculateTapArea(float x, float y, float coefficient) {
	    int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

	    // Keeps the square inside the view. Example: on a 1080-wide view a 100-pixel square tapped
	    // at x 20 gives left -30, clamped to 0. At x 1070 it gives 1020, clamped to 980.
	    int left = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
	    int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);

	    RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
	    // Maps view pixels to the camera's area space, -1000 to 1000 on each axis as the sensor
	    // sees it, so the display rotation is turned back.
	    Matrix matrix = new Matrix();
	    // Example: on a 1080 by 1920 view with displayOrientation 90, a centre tap gives the
	    // square 490,910 to 590,1010. Scaling and shifting give -93,-52 to 93,52, and the -90
	    // degree turn swaps the axes, giving Rect(-52, -93, 52, 93).
	    matrix.setScale(2000f / getWidth(), 2000f / getHeight());
	    matrix.postTranslate(-1000f, -1000f);
	    matrix.postRotate(-displayOrientation);
	    matrix.mapRect(rectF);
	    return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * Max is checked first, so when max is below min, as on a view narrower than the square, a
	 * value above max returns max even though it is below min.
	 */
	private int clamp(int x, int min, int max) {
	    if (x > max) {
	        return max;
	    }
	    if (x < min) {
	        return min;
	    }
	    return x;
	}
}
