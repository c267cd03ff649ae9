/*
 * A Fragment that shows a camera preview with a tap-to-focus overlay and captures one or two card
 * images, a front side and optionally a back side. Each shot goes to a JPEG file through a
 * background task, then a dialog asks whether to keep it, take the back side or retake. Once the
 * images are chosen, the fragment fetches the user's profiles from a web service, picks one
 * (directly or through a picker) and hands the paths to AddContactPost, which reports back through
 * onSuccess or onFailure. The shared fields isBackImage, frontPath, backPath and pictureFile carry
 * this progress between the camera callback, the tasks and the dialogs. The camera is opened in
 * onCreateView and onResume and released in onPause and onDestroyView.
 */
package com.symerio.buca.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.symerio.buca.R;
import com.symerio.buca.customview.CameraPreview;
import com.symerio.buca.listeners.OnAddContact;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.AddContactPost;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CaptureFragment extends Fragment implements OnAddContact {
	
	/**
	 * Type codes read by getOutputMediaFile to choose the IMG_ .jpg or VID_ .mp4 file name.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final int MIN_VERSION = 14;
	/**
	 * API level 16, the level from which setAutoFocusMoveCallback is called in autoFocus.
	 */
	private static final int SUPPORT_VERSION = 16;
	private static final int CURRENT_VERSION = Build.VERSION.SDK_INT;

	private static final String TAG = CaptureFragment.class.getName();

	private Camera mCamera;

	private CameraPreview mPreview;

	private LinearLayout buttonContainers;
	/**
	 * Absolute paths of the saved back and front images; onSuccess resets both to an empty string.
	 */
	private String backPath;
	private String frontPath;
	private DrawingView drawingView;
	private RelativeLayout cameraPreviewContainer;
	private SharedPreferences pref;
	
	/**
	 * Most recent saved image, overwritten by each capture; the prompt dialogs read it and may
	 * delete it.
	 */
	private File pictureFile;
	private String bProfileID;
	/**
	 * Profile names shown by the picker, in the same order as bprofileList, so a picked index maps
	 * to the matching profile.
	 */
	private String[] bProfile;
	ProgressDialog pDialog;
	private List<MyBProfile> bprofileList = new ArrayList<MyBProfile>();
	/**
	 * False while the front side is being captured; true once the user chose to take the back
	 * side, which routes the next save to promptUpload.
	 */
	private boolean isBackImage = false;
	/**
	 * When true, a saved image leads to promptUse instead of the front/back card flow.
	 */
	private boolean isRequested = false;
	private FrameLayout preview;
	private boolean isTablet = false;
	private Resources r;
	private int rectRadius;
	boolean isAutofocus = false;
	/**
	 * Per-side rotation flags, set while saving and passed to AddContactPost.
	 */
	private boolean isRotateFront = false;
	private boolean isRotateBack = false;
	private String deviceName;
	private View root;
	/**
	 * Disabled while a picture is being taken and enabled again by the picture or autofocus
	 * callback.
	 */
	private View captureViewBtn;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		r = getResources();
		// Half the side length in pixels of the square drawn around a touch point.
		rectRadius = r.getDimensionPixelSize(R.dimen.camera_focus_rect);
		root = inflater.inflate(R.layout.activity_capture, null);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		isTablet = CompatibilityUtil.isTablet(getActivity());
		drawingView = new DrawingView(getActivity());
		drawingView.rectRadius = rectRadius;
		cameraPreviewContainer = (RelativeLayout) root.findViewById(R.id.camera_preview_container);
		buttonContainers = (LinearLayout) root.findViewById(R.id.button_container);
		preview = (FrameLayout) root.findViewById(R.id.camera_preview);

		captureViewBtn = root.findViewById(R.id.capture_btn);
		captureViewBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Null while the camera is released or could not be opened, so clicks do nothing
				// then. The button stays off until the picture is taken.
				if (mCamera != null) {
					v.setEnabled(false);
					mCamera.takePicture(null, null, mPicture);
				}
			}
		});
		
		// FEATURE_CAMERA covers a back-facing camera, so without one the front camera is searched
		// for and isFront is set, which turns off autofocus scheduling and tap focus.
		if(checkCameraHardware(getActivity())){
			mCamera = getCameraInstance();
		}
		else{
			mCamera = openFrontFacingCameraGingerbread();
			isFront = true;
		}
		// mCamera may be null here when no camera could be opened; the preview still wraps
		// whatever was returned.
		mPreview = new CameraPreview(getActivity(), mCamera);
		
		
		
		mPreview.setIsFront(isFront);
		preview.removeAllViews();
		preview.addView(mPreview);
		
		// Besides laying out the views, setPreview schedules the first autofocus for a back
		// camera.
		setPreview(getResources().getConfiguration().orientation);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The overlay goes into its own container with full-size params so it covers the preview
		// and can receive touches.
		FrameLayout focusContainer = (FrameLayout) root.findViewById(R.id.focus_preview);
		focusContainer.removeAllViews();
		focusContainer.addView(drawingView, lp);


		return root;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume(){
		super.onResume();
		// onPause released the camera and set it to null, so it is reopened here and a new preview
		// is built around it. A capture cut off by that release never calls back.
		if (mCamera == null) {
			captureViewBtn.setEnabled(true);
			if (checkCameraHardware(getContext())) {
				mCamera = getCameraInstance();
			} else {
				mCamera = openFrontFacingCameraGingerbread();
			}
			try {
				mPreview = new CameraPreview(getContext(), mCamera);
				preview.removeAllViews();
				preview.addView(mPreview);
				if (mCamera != null)
					mCamera.startPreview();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Releasing here nulls mCamera, which is the signal onResume uses to reopen it.
		releaseCamera();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Does nothing if onPause already released the camera, since releaseCamera checks for
		// null.
		releaseCamera();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// The preview is stopped before the layout changes; any exception is only logged so the
		// new layout is still applied.
		try{
			mCamera.stopPreview();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		setPreview(newConfig.orientation);
	}	

	/**
	 * True only when onCreateView fell back to the front-facing camera.
	 */
	public boolean isFront;
	@SuppressLint("NewApi")
	protected void autoFocus() {
		if(mCamera!=null){
			try{
				Camera.Parameters param = mCamera.getParameters();
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(param);
				mCamera.autoFocus(myAutoFocusCallback);
				if(CURRENT_VERSION>=SUPPORT_VERSION)
					mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {

						@Override
						public void onAutoFocusMoving(boolean start, Camera camera) {
							if(start)
								isAutofocus = true;
							else
								isAutofocus = false;

							drawingView.isAutofocus = isAutofocus;
							drawingView.invalidate();
						}
					});

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * On success it enables the capture button and cancels the finished focus cycle; either way
	 * the overlay is redrawn so the square turns green or red after a touch.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if(success){
				isAutofocus = true;
				captureViewBtn.setEnabled(true);
				mCamera.cancelAutoFocus();
			}
			else{
				isAutofocus = false;
			}
			drawingView.isAutofocus = isAutofocus;
			drawingView.invalidate();
		}

	};

	/**
	 * Applies the caller's parameters as given and starts a focus cycle; tfocusRect and event are
	 * not read here. Setting haveTouch switches the overlay from always-green to the green/red
	 * focus state. If applying para throws, autofocus is still started with the current settings.
	 */
	public void setFocus(Rect tfocusRect, MotionEvent event,Camera.Parameters para){

		try {
			if(!isFront){
				isAutofocus = false;
				drawingView.isAutofocus = isAutofocus;
				drawingView.haveTouch = true;
				drawingView.invalidate();
				mCamera.setParameters(para);
				mCamera.autoFocus(myAutoFocusCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mCamera.autoFocus(myAutoFocusCallback);
		}
	}

	/**
	 * Rearranges the RelativeLayout rules for the orientation. In landscape the button column sits
	 * at the right, centred vertically, with 15dp right padding; in portrait it sits at the bottom
	 * with 15dp bottom padding. Phones centre the preview horizontally in portrait and fully in
	 * landscape, while tablets always centre it.
	 */
	private void setPreview(int orientation){
		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)preview.getLayoutParams());
		RelativeLayout.LayoutParams bLP = ((RelativeLayout.LayoutParams)buttonContainers.getLayoutParams());
		RelativeLayout.LayoutParams cpcontainerLP = ((RelativeLayout.LayoutParams)cameraPreviewContainer.getLayoutParams());
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

			if(!isTablet){
				// A rule value of 0 clears that rule, while boolean rules only test for non-zero,
				// so passing a view id enables them just like TRUE.
				cpcontainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL,0);
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT,R.id.camera_preview_container);
			}
			else
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT,R.id.camera_preview_container);

			bLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,R.id.camera_preview_container);
			bLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
			bLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			bLP.addRule(RelativeLayout.CENTER_VERTICAL, R.id.camera_preview_container);
			buttonContainers.setPadding(0, 0, Utility.dpToPx(getActivity(), 15), 0);
		}
		else
		{
			if(!isTablet){
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT,0);
				cpcontainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL,R.id.camera_preview_container);
			}
			else
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT,R.id.camera_preview_container);

			bLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,R.id.camera_preview_container);
			bLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			bLP.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.camera_preview_container);
			bLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			buttonContainers.setPadding(0, 0, 0, Utility.dpToPx(getActivity(), 15));
		}
		// Setting the modified params back is what makes the views lay out again with the new
		// rules.
		preview.setLayoutParams(lp);
		buttonContainers.setLayoutParams(bLP);
		cameraPreviewContainer.setLayoutParams(cpcontainerLP);
		if(!isFront){
			// For a back camera, autofocus runs two seconds later on the thread that created the
			// Handler, here the UI thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					autoFocus();
				}
			}, 2000);
		}
	}

	/**
	 * Transparent overlay that draws a 3 px outlined square around the last touch point. Before
	 * any tap focus it is always green; afterwards it is green when focused and red otherwise.
	 */
	private class DrawingView extends View{

		private boolean isAutofocus;
		private MotionEvent mEvent;
		/**
		 * Default size, replaced in onCreateView by the dimension resource.
		 */
		private int rectRadius = 100;
		private Rect rect = new Rect();
		private Paint drawingPaint = new Paint();	
		private boolean haveTouch;

		public DrawingView(Context context){
			super(context);	
			drawingPaint.setColor(Color.YELLOW);
			drawingPaint.setStyle(Paint.Style.STROKE);
			drawingPaint.setStrokeWidth(3);
			haveTouch=false;
		}

		public void setHaveFace(boolean h){
		}

		public void setHaveTouch(boolean t){
			haveTouch=t;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if(haveTouch){

				if(isAutofocus)
					drawingPaint.setColor(Color.GREEN);
				else
					drawingPaint.setColor(Color.RED);
				canvas.drawRect(rect, drawingPaint);
			}
			else{
				drawingPaint.setColor(Color.GREEN);
				canvas.drawRect(rect, drawingPaint);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Centres the square on the touch: a touch at (300, 500) with rectRadius 100 gives
			// left 200, top 400, right 400, bottom 600. No redraw is requested here; the square
			// appears at the next invalidate from the focus code.
			mEvent = event;

			int x = (int)mEvent.getX();
			int y = (int)mEvent.getY();
			rect.left=x-rectRadius;
			rect.top =y-rectRadius;
			rect.right =x+rectRadius;
			rect.bottom=y+rectRadius;
			// For a View that is not clickable the superclass returns false, so the touch goes on
			// to views beneath this overlay.
			return super.onTouchEvent(event);
		}
	}

	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {
		// FEATURE_CAMERA means a camera facing away from the screen, so false sends callers to the
		// front-camera search.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
		// Camera.open() with no index opens the first back-facing camera; a failure, such as the
		// camera being held elsewhere, is swallowed so the caller gets null.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Walks every camera index and opens each front-facing one. It returns the last one that
	 * opened, or null when none faces front or every open failed.
	 */
	private Camera openFrontFacingCameraGingerbread() {
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		return cam;
	}

	private void releaseCamera(){
		if (mCamera != null){
			// Stop preview, drop the preview callback, release, then null the field; after release
			// the object cannot be used, and the null is what onResume checks.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();        // release the camera for other applications
			mCamera = null;

		}
	}

	/**
	 * Passed as the JPEG callback of takePicture, so data holds the encoded image; taking it
	 * leaves the preview stopped until a prompt or error path restarts it.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			captureViewBtn.setEnabled(true);
			saveImage(data);
		}
	};

	/**
	 * Shows a progress dialog on the UI thread, writes the bytes off it, then picks the next
	 * dialog. The task's result is an empty string on success, null when no file could be created,
	 * or an error message.
	 */
	private void saveImage(final byte[] data) {

		new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog= ProgressDialog.show(getContext(), "", "Saving file...");
				deviceName = Utility.getDeviceName();
			}
			@Override
			protected String doInBackground(Void... params) {
				String returnStr = null;
				// Overwrites the shared field, so the prompt that follows always refers to this
				// latest shot.
				pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				if (pictureFile == null){
					Log.d(TAG, "Error creating media file, check storage permissions: ");
					return returnStr;
				}

				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					int orientation = getActivity().getResources().getConfiguration().orientation;
					// On one specific device name in portrait, the side being captured is flagged
					// for rotation; otherwise only the current side's flag is cleared and the
					// other side keeps its value.
					if (deviceName.contains("Samsung GT-I9505")
							&& orientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						if(isBackImage){
							isRotateBack = true;
						}
						else if(!isBackImage){
							isRotateFront = true;
						}
					}
					else if(!isBackImage){
						isRotateFront = false;
					}
					else{
						isRotateBack = false;
					}
					fos.write(data);
					fos.close();
					returnStr="";
					return returnStr;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return "File not found";
				} catch (IOException e) {
					e.printStackTrace();
					return "Accessing file error";
				}catch (OutOfMemoryError e) {
					e.printStackTrace();
					return "Out of memory";
				}

			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null)
					pDialog.dismiss();
				pDialog = null;
				// Only an empty result, the image saved, leads to a prompt. A null result, meaning
				// no output file could be created, or an error string from doInBackground shows the
				// toast.
				if(result!=null && result.equals("")){
					// A requested capture goes to promptUse; a front side goes to promptAgain; a
					// back side goes to promptUpload.
					if(isRequested){
						promptUse();
					}
					else if(!isBackImage){
						promptAgain();
					}
					else{
						promptUpload();
					}
				}
				else{
					Toast.makeText(getContext(), result!=null ? result : "Unable to create file", Toast.LENGTH_LONG).show();
					// Taking the picture stopped the preview; it runs again for the next try.
					if(mCamera!=null)
						mCamera.startPreview();
				}

			}

		}.execute();
	}

	/** Create a file Uri for saving an image or video */
	private Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private File getOutputMediaFile(int type){

		File mediaStorageDir = null;
		File myDir = null;
		// Uses the app-named folder on external storage when it is mounted, otherwise a private
		// app directory.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			myDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)+"/images/");
		}
		else{
			myDir = new File(getContext().getDir(getString(R.string.app_name), Context.MODE_PRIVATE), "images/");
		}
		if(!myDir.exists()){
			// mkdir creates only the last level; if that fails, mkdirs below tries the whole path
			// and null is returned when the folder still does not exist.
			myDir.mkdir();
		}
		mediaStorageDir = new File(myDir.getAbsolutePath());

		if (!mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile=null;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Offers three choices for a front image. Take back side records frontPath and marks the next
	 * shot as the back; use image records frontPath and goes straight to the profile fetch with no
	 * back side; retake deletes the file. Each path that keeps the camera restarts the stopped
	 * preview.
	 */
	protected void promptAgain(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.front_card)
		.setCancelable(false)
		.setView(BUCAUtil.getImageView(getContext(), pictureFile.getAbsoluteFile()))
		.setPositiveButton(R.string.take_back_card, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				frontPath = pictureFile.getAbsolutePath();
				isBackImage = true;
				mCamera.startPreview();
				Toast.makeText(getContext(), "Take image for back side", Toast.LENGTH_LONG).show();
			}
		})
		.setNeutralButton(R.string.use_image, new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				frontPath = pictureFile.getAbsolutePath();
				fetchBucaProfiles();
			}
		})
		.setNegativeButton(R.string.retake_front_card_image, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				mCamera.startPreview();
				Toast.makeText(getContext(), R.string.retake_front_card_image, Toast.LENGTH_LONG).show();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// getButton only returns the buttons after show(), so this resizing must follow it; weight
		// 1 gives each of the three buttons an equal share of the width at 11sp text.
		Button neutral_button = alert.getButton(DialogInterface.BUTTON_NEUTRAL);		
		Button positive_button = alert.getButton(DialogInterface.BUTTON_POSITIVE);		
		Button negative_button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		float textSize = 11;
		if(neutral_button!=null){
			neutral_button.setLayoutParams(params);
			neutral_button.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		}
		if(positive_button!=null){
			positive_button.setLayoutParams(params);
			positive_button.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		}
		if(negative_button!=null){
			negative_button.setLayoutParams(params);
			negative_button.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		}
	}

	/**
	 * Ends the host activity: Upload returns RESULT_OK with the file Uri when the file exists,
	 * Cancel deletes the file and returns RESULT_CANCELED, and Retake deletes it and restarts the
	 * preview.
	 */
	protected void promptUse(){
		new AlertDialog.Builder(getContext())
		.setMessage("Use this image?")
		.setCancelable(false)
		.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent();
				if(pictureFile.isFile()){
					Uri uri = Uri.fromFile(pictureFile);
					intent.setData(uri);
				}
				getContext().setResult(Activity.RESULT_OK, intent);
				getContext().finish();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				getContext().setResult(Activity.RESULT_CANCELED);
				getContext().finish();
			}
		})
		.setNeutralButton("Retake", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				mCamera.startPreview();
			}
		}).create().show();
	}

	/**
	 * Decides on a back image. Use image stores backPath, clears pictureFile and fetches profiles.
	 * Retake deletes the new image and any earlier back image, then clears isBackImage so the next
	 * shot goes through the front-side prompt.
	 */
	protected void promptUpload(){
		new AlertDialog.Builder(getContext())
		.setCancelable(false)
		.setMessage(R.string.back_card)
		.setView(BUCAUtil.getImageView(getContext(), pictureFile.getAbsoluteFile()))
		.setPositiveButton(R.string.use_image, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				backPath = pictureFile.getAbsolutePath();
				pictureFile = null;
				fetchBucaProfiles();
			}
		})
		.setNegativeButton(R.string.retake_back_card, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				if(backPath!=null){
					pictureFile = new File(backPath);
					if(pictureFile.isFile()){
						pictureFile.delete();
					}
				}
				isBackImage=false;
				mCamera.startPreview();
				Toast.makeText(getContext(), getString(R.string.retake_front_card_image), Toast.LENGTH_LONG).show();
			}
		}).create().show();
	}

	/**
	 * Each list index matches bprofileList because bProfile was filled from it in the same order.
	 */
	protected void promptProfileSelect(){

		new AlertDialog.Builder(getContext())
		.setTitle("Select MyBUCA Profile")
		.setCancelable(false)
		.setItems(bProfile, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bProfileID = bprofileList.get(which)._ID;
				onAddContact();
			}
		})
		// The way out when no profile can be picked; the preview is started again.
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mCamera.startPreview();
			}
		}).create().show();
	}

	/**
	 * Clears the profile list on the UI thread, then fetches it with a GET carrying the
	 * URL-encoded stored email. An empty result string means success; any other string is shown as
	 * a toast. Exactly one usable profile is used directly; zero or several open the picker.
	 */
	private void fetchBucaProfiles(){
		new AsyncTask<Void, Void, String>(){
			// The task's own dialog, separate from the fragment's pDialog field.
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MYBUCAS profile list...");
				bprofileList.clear();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Stays "Error" when the request fails with an IOException, which the toast then
				// shows.
				String returnStr = "Error";
				String url = "https://www.service.example/jsonService/index.php?action=get_bucaprofileplan&email="
						+ Uri.encode(pref.getString("email", ""));
				HttpRequests request = new HttpRequests();
				try {
					request.httpGetRequest(url);
					returnStr = extractJson(request.getContent());
				} catch (JSONException e) {
					e.printStackTrace();
					returnStr = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					returnStr = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return returnStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null)
					pDialog.dismiss();
				pDialog = null;
				if(result!=null)
					if(result.equals("")){
						bProfile = new String[bprofileList.size()];
						for(int i=0;i<bprofileList.size();i++){
							bProfile[i] = bprofileList.get(i).name;
						}
						// Example: three profiles received with one pending leave two in the list,
						// so the picker opens.
						if(bprofileList.size()==1){
							bProfileID = bprofileList.get(0)._ID;
							onAddContact();
						}
						else{
							promptProfileSelect();
						}
					}
					else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				else{
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}

			// Throws JSONException when the content is not a JSON array, which doInBackground
			// turns into the parsing-error message. Pending profiles are skipped, so they never
			// appear in the picker.
			private String extractJson(String content) throws JSONException{
				String returnStr = "";
				JSONArray jsonArr = new JSONArray(content);
				MyBProfile mbp;
				for(int i=0; i<jsonArr.length(); i++){
					JSONObject json = jsonArr.getJSONObject(i);
					mbp = BUCAUtil.myBUCAJsonToObject(json);
					if(!mbp.isPending)
						bprofileList.add(mbp);
				}
				return returnStr;
			}

		}.execute();
	}

	/**
	 * The back card is attached only when the user went on to a back side and its path was stored;
	 * the rotation flags and chosen profile id travel with the request, and this fragment receives
	 * its result.
	 */
	protected void onAddContact(){
		Users localUser = new Users();
		if(isBackImage && (backPath!=null))
			localUser.back_card = backPath;
		localUser.front_card = frontPath;
		localUser.email = pref.getString("email", "");
		AddContactPost request = new AddContactPost(getContext(), localUser, this,
				bProfileID,isRotateFront,isRotateBack);
		request.execute();
	}

	@Override
	public void onSuccess(String msg) {
		// Resets every per-contact field so the next capture starts again from the front side,
		// then restarts the stopped preview.
		frontPath = "";
		backPath = "";
		isBackImage = false;
		pictureFile = null;
		isRotateBack = false;
		isRotateFront = false;
		mCamera.startPreview();
		new AlertDialog.Builder(getContext())
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
		.create().show();
	}

	@Override
	public void onFailure(String msg) {
		// Leaves the stored paths and flags as they are and does not restart the preview.
		new AlertDialog.Builder(getContext())
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
		.create().show();
	}

	/**
	 * Returns the hosting Activity, so callers can use setResult and finish directly; it is null
	 * while the fragment is detached.
	 */
	public android.app.Activity getContext() {
		return getActivity();
	}

}
