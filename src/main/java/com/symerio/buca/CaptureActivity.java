/*
 * Photographs a business card with the device camera, saves each shot as a JPEG, and steers the
 * user through dialogs that decide which file is the front and which the back. The camera is
 * opened in onCreate or onResume and released in onPause. A shot goes from the capture button
 * through mPicture and saveImage, which writes the file on a background thread and then picks the
 * next dialog from isRequested and isBackImage. Accepted files are kept in frontPath and backPath,
 * a profile is chosen from a list fetched by fetchBucaProfiles, and onAddContact hands everything
 * to AddContactPost. When the intent carries "isRequested", a single image is returned to the
 * caller with setResult instead.
 */
package com.symerio.buca;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnAddContact, so onSuccess and onFailure close each upload: success clears the
 * per-card state and restarts the preview.
 */
public class CaptureActivity extends Activity implements OnAddContact {

	private Resources r;
	/**
	 * Refilled by extractJson on a background thread after being cleared on the UI thread; its
	 * order matches bProfile, so a list position in the picker maps straight to a profile.
	 */
	private List<MyBProfile> bprofileList = new ArrayList<MyBProfile>();
	private Camera mCamera;
	/**
	 * The last saved image; assigned inside saveImage's background task and read or deleted by the
	 * dialogs that follow it.
	 */
	private File pictureFile;
	private CameraPreview mPreview;
	private FrameLayout preview;
	private LinearLayout buttonContainers;
	private RelativeLayout cameraPreviewContainer;
	/**
	 * Used by saveImage's task; fetchBucaProfiles declares its own field with the same name.
	 */
	ProgressDialog pDialog;
	
	/**
	 * Absolute paths of the accepted front and back images; onSuccess resets both to "".
	 */
	private String frontPath;
	private String backPath;
	/**
	 * 1 : specify the file is image state
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * 2: specify the file is video state
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * TAG using for debug the activity
	 */
	private static final String TAG = CaptureActivity.class.getSimpleName();
	private SharedPreferences pref;
	/**
	 * Set when the start intent has the "isRequested" key, whatever its value; it makes saveImage
	 * show promptUse instead of the front/back dialogs.
	 */
	private boolean isRequested = false;
	
	private boolean isTablet = false;

	private String bProfileID;
	private String[] bProfile;
	private String deviceName;
	
	private static final int MIN_VERSION = 14;
	/**
	 * API level that gates setAutoFocusMoveCallback in autoFocus, compared against CURRENT_VERSION
	 * at run time.
	 */
	private static final int SUPPORT_VERSION = 16;
	// CURRENT DEVICE ANDROID VERSION	 
	private static final int CURRENT_VERSION = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * True only when onCreate fell back to the front camera; it turns off touch focus in setFocus
	 * and the delayed autoFocus in setPreview.
	 */
	public boolean isFront;
	
	boolean isAutofocus = false;
	/**
	 * Half the side of the focus square in pixels, copied into drawingView.
	 */
	private int rectRadius;
	DrawingView drawingView;
	private View captureViewBtn;
	/**
	 * Set in saveImage for one device model shot in portrait and passed to AddContactPost; nothing
	 * here resets them.
	 */
	private boolean isRotateFront = false;
	private boolean isRotateBack = false;
	
	@TargetApi(SUPPORT_VERSION)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_capture);

		r = getResources();
		
		// Creating Rectangle Radius
		rectRadius = r.getDimensionPixelSize(R.dimen.camera_focus_rect);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());	
		
		isTablet = CompatibilityUtil.isTablet(getContext());
		
		cameraPreviewContainer = (RelativeLayout)findViewById(R.id.camera_preview_container);

		// Only the key's presence is tested, so any value, even false, switches on the requested
		// mode.
		Bundle extra = getIntent().getExtras();
		if(extra!=null && extra.containsKey("isRequested")){
			isRequested = true;
		}

		// Check if the camera can be opened
		if (checkCameraHardware(this)) {
            mCamera = getCameraInstance();
        }
        else
        {
        	mCamera = openFrontFacingCameraGingerbread();
        	isFront = true;
        }

		buttonContainers = (LinearLayout) findViewById(R.id.button_container);

		// Create our Preview view and set it as the content of our
		// activity.
		mPreview = new CameraPreview(this, mCamera);
		drawingView = new DrawingView(this);
		//setting new  Rect Radius
		drawingView.rectRadius = rectRadius;
		mPreview.setIsFront(isFront);

		preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		
		// Without an open camera the capture button never gets a listener, so tapping it does
		// nothing.
		if(mCamera!=null){		
			// Add a listener to the Capture button
			captureViewBtn = findViewById(R.id.capture_btn);
			captureViewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// get an image from the camera; no second capture until this one is taken
					v.setEnabled(false);
					mCamera.takePicture(null, null, mPicture);
				}
			});
		}
		
		// Lays out the views for the starting orientation and, for the rear camera, schedules the
		// first autoFocus.
		setPreview(getResources().getConfiguration().orientation);
		
		// Adding Drawing View
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		FrameLayout focusContainer = (FrameLayout) findViewById(R.id.focus_preview);		
		focusContainer.addView(drawingView,lp);
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only true after onPause released the camera; on the first resume after onCreate the
		// camera is already open and nothing is rebuilt.
		if (mCamera == null) {
			// A capture cut off by the release in onPause never calls back
			findViewById(R.id.capture_btn).setEnabled(true);
			// Create an instance of Camera

			// Check if the camera can be opened
			if (checkCameraHardware(this)) {
	            mCamera = getCameraInstance();
	        }
	        else {
	        	mCamera = openFrontFacingCameraGingerbread();
	        }
			
			// Create our Preview view and set it as the content of our
			// activity.
			mPreview = new CameraPreview(this, mCamera);
			// Drops the preview bound to the released camera before adding the new one.
			preview.removeAllViews();
			preview.addView(mPreview);
			
			if(mCamera!=null){
				mCamera.startPreview();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Important: Call release() to release the camera for use by other
		// applications. Applications should release the camera immediately
		// during onPause() and re-open() it during onResume()).
		releaseCamera();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// mCamera is null after onPause; the resulting exception is caught here like any other
		// stop failure.
		try {
			mCamera.stopPreview();
		}catch (Exception e){
			// ignore: tried to stop a non-existent preview
			e.printStackTrace();
		}
		
		setPreview(newConfig.orientation);
	}
	
	/**
	 * Rear camera only: sets the overlay to its red focusing state, applies the given parameters,
	 * then starts a focus pass reported to myAutoFocusCallback.
	 */
	public void setFocus(final Rect tfocusRect, MotionEvent event, Camera.Parameters para) {

	    try {
	    	if(!isFront)
	        {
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
	 * A successful pass turns the overlay green and re-enables the capture button; a failed pass
	 * leaves it red.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){


	    public void onAutoFocus(boolean success, Camera camera) {
	    	
	    	// apply auto focus
	    	if(success)
	    	{
	    		isAutofocus = true;
	    		captureViewBtn.setEnabled(true);
	    		//Cancel auto focus
	    		mCamera.cancelAutoFocus();
	    	} else {
	    		isAutofocus = false;
	    	}
	    	
	    	drawingView.isAutofocus = isAutofocus;
	    	drawingView.invalidate();
	    	
	    }};
	
	
	private CaptureActivity getContext() {
		return this;
	}

	/**
	 * Swaps RelativeLayout rules by orientation. A value of 0 removes a rule, and for centering
	 * and aligning rules any nonzero value, here a view id, counts as true.
	 */
	@SuppressWarnings("deprecation")
	private void setPreview(int o) {
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		RelativeLayout.LayoutParams bLP = (RelativeLayout.LayoutParams) buttonContainers.getLayoutParams();
		RelativeLayout.LayoutParams cpcontainerLP = (RelativeLayout.LayoutParams) cameraPreviewContainer.getLayoutParams();
		// Landscape puts the buttons at the right edge, centered vertically, with 15dp right
		// padding; portrait puts them at the bottom with 15dp bottom padding.
		if(o==Configuration.ORIENTATION_LANDSCAPE) {
			
			// On phones the opposite centering rule is removed first so that it does not stay
			// active; tablets always center in the parent.
			if(!isTablet){			
				cpcontainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.camera_preview_container);
			}
			else {
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.camera_preview_container);
			}
			bLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.camera_preview_container);
			bLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			bLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE); 
			bLP.addRule(RelativeLayout.CENTER_VERTICAL, R.id.camera_preview_container); 
			
			buttonContainers.setPadding(0, 0, Utility.dpToPx(getContext(), 15), 0);
		} else {
			
			if(!isTablet){			
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				cpcontainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.camera_preview_container);
			}
			else {
				cpcontainerLP.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.camera_preview_container);
			}
			bLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.camera_preview_container);
			bLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			bLP.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.camera_preview_container); 
			bLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); 
			
			buttonContainers.setPadding(0, 0, 0, Utility.dpToPx(getContext(), 15));
		}
		
		// Setting the params again makes the changed rules take effect.
		preview.setLayoutParams(lp);
		buttonContainers.setLayoutParams(bLP);
		cameraPreviewContainer.setLayoutParams(cpcontainerLP);
		
		// Runs autoFocus 2000 ms later on the UI thread; every call, at creation and on each
		// rotation, schedules another one.
		if(!isFront)
		{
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
     * Switches to FOCUS_MODE_AUTO, starts one focus pass, and on API 16 and above also lets
     * focus-move events flip the overlay color; any exception, such as an unsupported mode, is
     * only printed.
     */
    @SuppressLint("NewApi")
	protected void autoFocus() {
    	   	
    	if(mCamera!=null) {
		    try {
		    	android.hardware.Camera.Parameters param = mCamera.getParameters();
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(param);
				
				// apply auto focus
				mCamera.autoFocus(myAutoFocusCallback);
				
				if(CURRENT_VERSION >= SUPPORT_VERSION){
					mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
						
						@Override
						public void onAutoFocusMoving(boolean start, Camera camera) {
							if(start)
							{
								isAutofocus = true;
							} else {
								isAutofocus = false;
							}
							
							drawingView.isAutofocus = isAutofocus;
							drawingView.invalidate();
						}
					});
				}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}
    	
	}
	
	/**
	 * Called once the JPEG bytes are ready; takePicture stops the preview, so every dialog branch
	 * after the save restarts it.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			captureViewBtn.setEnabled(true);
			// create a file to save the image
			saveImage(data);
		}
	};
	
	/**
	 * Shown after the back side is saved. Use Image records backPath and fetches profiles; Retake
	 * deletes the new file and any earlier back file and starts over with the front.
	 */
	protected void promptUpload() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder
        .setCancelable(false)
        .setMessage(R.string.back_card)
        .setView(BUCAUtil.getImageView(getContext(), pictureFile.getAbsoluteFile()))
        .setPositiveButton(R.string.use_image, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backPath = pictureFile.getAbsolutePath();	 
				// pictureFile is cleared once its path is kept in backPath.
				pictureFile=null;
				fetchBucaProfiles();		
			}
        });
		builder.setNegativeButton(R.string.retake_back_card, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				
				if(backPath!=null){
					pictureFile = new File(backPath);
					if(pictureFile.isFile()){
						pictureFile.delete();
					}
				}
				
				// The next saved image is treated as a front again, so it goes to promptAgain and
				// replaces frontPath when accepted.
				isBackImage = false;
				
				mCamera.startPreview();
				Toast.makeText(getContext(), getString(R.string.retake_front_card_image), Toast.LENGTH_LONG).show();
			}
		});
        AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shown after a front image is saved, with three choices: go on to the back side, upload the
	 * front alone, or retake.
	 */
	protected void promptAgain() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder
        .setCancelable(false)
        .setMessage(R.string.front_card)
        .setView(BUCAUtil.getImageView(getContext(), pictureFile.getAbsoluteFile()))
        .setPositiveButton(R.string.take_back_card, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				frontPath = pictureFile.getAbsolutePath();
				
				// The next saveImage result now goes to promptUpload.
				isBackImage = true;
				// Implemented this way to allow the picture to saved and
				// then after the user press OK, we get a new picture
				mCamera.startPreview();
				Toast.makeText(getContext(), "Take image for back side", Toast.LENGTH_LONG).show();
			}
        });
		
		builder.setNeutralButton(R.string.use_image, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isBackImage stays false, so onAddContact sends no back image.
				frontPath = pictureFile.getAbsolutePath();
				
				fetchBucaProfiles();
			}
		});
		
		builder.setNegativeButton(R.string.retake_front_card_image, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isBackImage is unchanged, so the retake is again treated as a front.
				if(pictureFile.isFile())
					pictureFile.delete();
				
				mCamera.startPreview();
				Toast.makeText(getContext(), R.string.retake_front_card_image, Toast.LENGTH_LONG).show();
			}
		});
		
        AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Chooses which dialog follows a save and whether onAddContact sends back_card.
	 */
	private boolean isBackImage = false;
	/**
	 * Fetches the user's profiles in the background. doInBackground returns "" on success or error
	 * text; onPostExecute either turns the list into bProfile names and opens the picker, or shows
	 * the text in a toast.
	 */
	private void fetchBucaProfiles() {
		new AsyncTask<Void, Void, String>() {

			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				pDialog = ProgressDialog.show(getContext(), "",
						"Fetching MYBUCAS profile list...");

				// Cleared on the UI thread before the background fill so repeated uploads don't
				// pile up old entries.
				bprofileList.clear();
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				String response;
				try {
					// The stored email, or "" if none, is URL-encoded into the query of a fixed
					// service address.
					String url = "https://www.cardservice.example/jsonService/index.php?action=get_bucaprofileplan&email="
							+ URLEncoder.encode(pref.getString("email", ""), "UTF-8");

					request.httpGetRequest(url);
					response = extractJson(request.getContent());

				} catch (JSONException e) {
					e.printStackTrace();
					response = getContext().getString(
							R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response = getContext().getString(
							R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					// Also catches the UnsupportedEncodingException that URLEncoder declares,
					// which is an IOException.
					response = "Error";
				}

				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();

				pDialog = null;

				if (result != null) {

					// "" is the success marker; an empty profile list still opens the picker with
					// no items, leaving only Cancel.
					if (result.equals("")) {

						bProfile = new String[bprofileList.size()];
						for (int i = 0; i < bprofileList.size(); i++) {
							bProfile[i] = bprofileList.get(i).name;
						}

						promptProfileSelect();

					} else {
						
						Toast.makeText(getContext(), result,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getContext(),
							"Sorry have some problem", Toast.LENGTH_SHORT)
							.show();
				}

			}

			// Throws JSONException if content is not a JSON array; entries already added stay in
			// bprofileList. Profiles marked isPending are skipped.
			private String extractJson(String content) throws JSONException {
				JSONArray jsonArr = new JSONArray(content);

				JSONObject json;
				MyBProfile mbp;

				for (int i = 0; i < jsonArr.length(); i++) {

					json = jsonArr.getJSONObject(i);

					mbp = BUCAUtil.myBUCAJsonToObject(json);
					if(!mbp.isPending)
						bprofileList.add(mbp);
				}

				return "";
			}
		}.execute();
	}

	/** Opens a front-facing camera, or returns null if none could be opened. */
	private Camera openFrontFacingCameraGingerbread() {
		int cameraCount = 0;
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		// Every camera index is checked; an open failure on a front-facing camera is logged and
		// the loop goes on.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}

		return cam;
	}

	/**
	 * Clears the preview callback before release and nulls mCamera, which is how onResume knows to
	 * reopen.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			// release the camera immediately on pause event
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Writes the JPEG on a background thread. The result is "" on success, "Error" on a write
	 * failure, or null when no file could be created; onPostExecute turns it into the next dialog
	 * or an error toast.
	 */
	private void saveImage(final byte[] data) {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				pDialog = ProgressDialog.show(getContext(), "",
						"Saving file...");

				// Read on the UI thread before the background step uses it.
				deviceName = Utility.getDeviceName();
			}

			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				// Assigned off the UI thread; the dialogs only read it after onPostExecute, which
				// runs later.
				pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				if (pictureFile == null) {
					Log.d(TAG, "Error creating media file, check storage permissions: ");
				} else {
					try {
						FileOutputStream fos = new FileOutputStream(pictureFile);
						int o = getResources().getConfiguration().orientation;
						// For one device model in portrait, the side being saved is flagged for
						// rotation; the bytes themselves are written unchanged.
						if(deviceName.contains("Samsung GT-I9505") && o == Configuration.ORIENTATION_PORTRAIT) {	
							 if(isBackImage)
								 isRotateBack = true;
							 else if(!isBackImage)
								 isRotateFront = true;
						} 
						fos.write(data);
						fos.close();
						response = "";
					} catch (FileNotFoundException e) {
						Log.d(TAG, "File not found: " + e.getMessage());
						e.printStackTrace();
						response = "Error";
					} catch (IOException e) {
						e.printStackTrace();
						Log.d(TAG, "Error accessing file: " + e.getMessage());
						response = "Error";
					}
				}

				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if(pDialog!=null) 
				pDialog.dismiss();
				
				pDialog = null;

				// null means the file could not be created, and "Error" means writing failed; both
				// lead to the toast.
				if (result != null && result.equals("")) {
					
					if (isRequested) {
						promptUse();
					} else {
						
						if(!isBackImage) {
							promptAgain();			
						} else {
							promptUpload();
						}
					}
				} else {
					Toast.makeText(getContext(), "Unable to create file",
							Toast.LENGTH_LONG).show();
					// taking the picture stopped the preview; it runs again for the next try
					if (mCamera != null)
						mCamera.startPreview();
				}
			}
		}.execute();

	}
	
	/**
	 * Requested mode: Upload returns the file's Uri and current orientation to the caller, Cancel
	 * deletes the file and returns RESULT_CANCELED, and Retake deletes it and restarts the
	 * preview.
	 */
	protected void promptUse() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder
		.setMessage("Use this image?")
		.setCancelable(false)
		.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// If the file is missing, RESULT_OK is still returned, but with no data Uri.
				if(pictureFile.isFile()) {
					Uri uri = Uri.fromFile(pictureFile);
					intent.setData(uri);
					int o = getResources().getConfiguration().orientation;
					intent.putExtra("orientation", o);
				}
				setResult(RESULT_OK, intent);

				finish();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNeutralButton("Retake", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if(pictureFile.isFile()){
					pictureFile.delete();
				}
				
				mCamera.startPreview();
			}
		});
        
        // Create and show the AlertDialog
        AlertDialog alert = builder.create();
        alert.show();
        
        // The buttons are fetched after show(), because getButton returns null until the dialog
        // has been created.
        Button neutral_button = alert
				.getButton(DialogInterface.BUTTON_NEUTRAL);
		Button positive_button = alert
				.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negative_button = alert
				.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Equal weights of 1.0 and 11sp text make the three buttons share the row evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		float fontSize = 11.0f;
		if (neutral_button != null) {
			neutral_button.setLayoutParams(params);
			neutral_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}

		if (positive_button != null) {
			positive_button.setLayoutParams(params);
			positive_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}

		if (negative_button != null) {
			negative_button.setLayoutParams(params);
			negative_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
		
	}

	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * Camera.open() with no index opens the first back-facing camera; any failure, such as the
	 * camera being in use, is swallowed and null is returned.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		
		 try {
		        c = Camera.open(); // attempt to get a Camera instance
		    }
		    catch (Exception e){
		        // Camera is not available (in use or does not exist)
		    }

        return c;
	}

	/** Create a file Uri for saving an image or video */
	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			mediaStorageDir = new File(
					Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/images/");

		}else {

			mediaStorageDir = new File(getDir(getString(R.string.app_name),
					Context.MODE_PRIVATE), "images/");
		}

		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdir();
		}

		// If the single mkdir above failed, mkdirs below also creates missing parents; if the
		// directory still doesn't exist, null is returned.
		mediaStorageDir = new File(mediaStorageDir.getAbsolutePath());

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;
		// Any type other than the two constants gives null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		}

		return mediaFile;
	}
	
	/**
	 * Overlay that draws the focus square. A touch centers a square of side 2*rectRadius on the
	 * touch point, and the color follows the haveTouch and isAutofocus flags that the activity
	 * sets directly.
	 */
	private class DrawingView extends View{
		 
        private boolean isAutofocus;
        private MotionEvent mEvent;
        /**
         * Replaced in onCreate by the camera_focus_rect dimension.
         */
        private int rectRadius = 100;

        private Rect rect = new Rect();
		private Paint drawingPaint = new Paint();

		private boolean haveTouch;
		
		public DrawingView(Context context) {
			super(context);
			
			drawingPaint.setColor(Color.YELLOW);
	        drawingPaint.setStyle(Paint.Style.STROKE);
	        drawingPaint.setStrokeWidth(3);
	        
	        haveTouch = false;
		}
		
        public void setHaveFace(boolean h) {
        }
        
        public void setHaveTouch(boolean t) {
            haveTouch = t;
    	}


		@Override
		protected void onDraw(Canvas canvas) {
            // Before any touch the square is green; after a touch it is red until a focus pass
            // succeeds.
            if (haveTouch) {
                if (isAutofocus)
                	drawingPaint.setColor(Color.GREEN);
                else
                	drawingPaint.setColor(Color.RED);
                canvas.drawRect(rect, drawingPaint);

            } else {

            	drawingPaint.setColor(Color.GREEN);
                canvas.drawRect(rect, drawingPaint);

            }
        }

        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouchEvent(MotionEvent event) {
            // Example: a touch at (300,400) with rectRadius 50 gives the rect (250,350,350,450).
            // The rect is only updated here; it is redrawn when the activity invalidates the view.
            mEvent = event;
            int x = (int) mEvent.getX();
            int y = (int) mEvent.getY();

            rect.left = x - rectRadius;
            rect.top = y - rectRadius;
            rect.right = x + rectRadius;
            rect.bottom = y + rectRadius;

            return super.onTouchEvent(event);
        }		
	}

	/**
	 * Clears the front/back state so the next card starts from a front image, then restarts the
	 * preview that stopped at capture.
	 */
	@Override
	public void onSuccess(String msg) {
		frontPath = "";
		backPath = "";
		isBackImage = false;
		pictureFile = null;
		
		mCamera.startPreview();
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
        // Create and show the AlertDialog
        .create()
        .show();
	}


	/**
	 * Only reports the message; the paths and flags are kept.
	 */
	@Override
	public void onFailure(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
        // Create and show the AlertDialog
        .create()
        .show();
	}

	/**
	 * Items come from bProfile, so `which` indexes bprofileList in the same order.
	 */
	protected void promptProfileSelect() {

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
					public void onClick(DialogInterface dialog, int which) {
						mCamera.startPreview();
					}
				}).create().show();
	}	
	
	/**
	 * back_card is set only when a back image was taken and accepted; the rotation flags and the
	 * chosen profile id go along with the request.
	 */
	protected void onAddContact() {
		
		Users user = new Users();
		
		if(isBackImage && backPath!=null)
			user.back_card = backPath;
		
		user.front_card = frontPath;
		
		user.email = pref.getString("email", "");
			
		AddContactPost request = new AddContactPost(getContext(), user, getContext(), bProfileID, isRotateFront, isRotateBack);
		request.execute();
	}

}
