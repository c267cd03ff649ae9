/*
 * Registers a new account from a form of username, password, name, email and phone, plus an
 * optional photo. The photo comes from the camera or the gallery, is resolved to a file path in
 * onActivityResult, and rotateImage reads its EXIF orientation and shows a quarter-size, rotated
 * preview. On submit, onVerifyFields copies the fields into the shared Users object and stops at
 * the first invalid one; onRegistering then starts a RegisterTask with the photo path and
 * rotation. The outcome comes back through the OnRegisterListener callbacks, or through a
 * "REGISTERED_ACCOUNT" broadcast that is only received between onResume and onPause.
 */
package com.symerio.buca;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerio.buca.listeners.OnRegisterListener;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.RegisterTask;
import com.symerio.buca.util.Utility;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements OnRegisterListener {
	
	private final static String TAG = "RegisterActivity";
	private SharedPreferences pref;

	private ActionBar actionBar;
	private LayoutInflater inflater;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from the two gallery
	 * results.
	 */
	private final static int CAPTURE_IMAGE = 111;
	private final static int GALLERY_IMAGE = 222;

	/**
	 * Nothing in this class starts a request with this code or GALLERY_IMAGE; the gallery choice
	 * goes through BUCAUtil.openGallery.
	 */
	private final static int GALLERY_KITKAT_INTENT_CALLED = 333;

	private EditText usernameView;
	private EditText passwordView;
	private EditText nameView;
	private EditText emailView;
	private EditText phoneView;
	private ImageView photoView;

	/**
	 * Set just before the camera starts and saved in onSaveInstanceState, so the file location
	 * survives the activity being recreated while the camera is in front.
	 */
	private Uri captureUri;
	private String[] choosePhotoOpt;
	/**
	 * True only after a picture was picked and decoded. It chooses which option list promptPhoto
	 * shows and whether the image path is sent.
	 */
	private boolean isPhoto;
	private String selectedImagePath;
	private boolean isTablet = false;

	private ProgressDialog pDialog;

	/**
	 * One object reused on every submit attempt; onVerifyFields overwrites its fields each time.
	 */
	private Users user = new Users();
	/**
	 * Degrees (0, 90, 180 or 270) taken from the last image's EXIF data and handed to
	 * RegisterTask.
	 */
	int rotate = 0;
	boolean isSDCard = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Restores the camera target after recreation; a fresh start leaves it null until
		// openCamera sets it.
		if (savedInstanceState != null)
			captureUri = savedInstanceState.getParcelable("captureUri");
		isTablet = CompatibilityUtil.isTablet(this.getContext());
		if (!isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		inflater = getLayoutInflater();
		// start action bar
		View actionView = inflater.inflate(R.layout.actionbar, null);
		TextView titleView = (TextView) actionView.findViewById(R.id.title);
		titleView.setText(R.string.register_title);
		View backBtn = actionView.findViewById(R.id.back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View doneBtn = actionView.findViewById(R.id.done);
		doneBtn.setVisibility(View.GONE);
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// - end action bar

		// registration msg
		String termsUrl = getString(R.string.terms_service);
		String privacyUrl = getString(R.string.privacy_policy);
		String registerMsg = getString(R.string.register_msg);
		// The terms text fills the format placeholder, and the privacy text is appended after a
		// space with a trailing period.
		registerMsg = String.format(registerMsg, termsUrl);
		registerMsg += " " + privacyUrl + ".";
		SpannableString registerSpan = new SpannableString(registerMsg);
		// Each link span covers the first occurrence of its text, so the formatted message must
		// contain both strings.
		int start = registerMsg.indexOf(termsUrl);
		int end = start + termsUrl.length();
		registerSpan.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://app.example/terms/"));
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Both links are drawn in the same opaque colour, without the default underline.
				ds.setARGB(255, 125, 171, 92);
				ds.setUnderlineText(false);
			}
		}, start, end, 0);

		start = registerMsg.indexOf(privacyUrl);
		end = start + privacyUrl.length();
		registerSpan.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://app.example/privacy/"));
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setARGB(255, 125, 171, 92);
				ds.setUnderlineText(false);
			}
		}, start, end, 0);

		TextView registerMsgView = (TextView) findViewById(R.id.register_msg);
		registerMsgView.setText(registerSpan);
		// Without LinkMovementMethod the ClickableSpans would draw but ignore taps.
		registerMsgView
				.setMovementMethod(LinkMovementMethod.getInstance());
		// - end registration msg

		photoView = (ImageView) findViewById(R.id.photo);
		photoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				promptPhoto();
			}
		});

		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		nameView = (EditText) findViewById(R.id.full_name);
		emailView = (EditText) findViewById(R.id.email);
		phoneView = (EditText) findViewById(R.id.phone);

		String uname = "";
		// Username and password can be prefilled by whoever started this activity.
		if (getIntent().hasExtra("username")) {
			uname = getIntent().getStringExtra("username");
		}
		String pwd = "";
		if (getIntent().hasExtra("password")) {
			pwd = getIntent().getStringExtra("password");
		}
		usernameView.setText("" + uname);
		passwordView.setText("" + pwd);

		findViewById(R.id.register).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Registration only starts when every check in onVerifyFields passes.
						if (onVerifyFields()) {
							onRegistering();
						}
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putParcelable("captureUri", captureUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume and unregistered on each pause, so broadcasts only arrive
		// while this screen is in front; the two calls must stay paired.
		registerReceiver(onRegistered, filter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(onRegistered);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static final IntentFilter filter = new IntentFilter(
			"REGISTERED_ACCOUNT");
	/**
	 * Static, so it uses the receiving context rather than this activity; FLAG_ACTIVITY_NEW_TASK
	 * is needed to start an activity from a context that may not be an activity.
	 */
	private static final BroadcastReceiver onRegistered = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent _intent = new Intent(context, BucaMainTabActivity.class);
			_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(_intent);
		}
	};

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera wrote to the file behind captureUri, so the path comes straight from that
		// file URI.
		if ((requestCode == CAPTURE_IMAGE) && (resultCode == RESULT_OK)) {
			isPhoto = true;
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();

			rotateImage();
		} else if ((requestCode == GALLERY_IMAGE) && (resultCode == RESULT_OK)) {
			isPhoto = true;
			Uri selectedImageUri = data.getData();
			selectedImagePath = BUCAUtil.getPath(this.getContext(),
					selectedImageUri);
			rotateImage();
		} else if ((requestCode == GALLERY_KITKAT_INTENT_CALLED)
				&& (resultCode == RESULT_OK)) {
			isPhoto = true;
			Uri originalUri = data.getData();
			// Only the read and write grant bits are kept from the returned flags, because
			// takePersistableUriPermission accepts no others.
			final int takeFlags = data.getFlags()
					& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(originalUri,
					takeFlags);

			// get the id of the image selected by the user
			String wholeID = originalUri.getLastPathSegment();
			// A last segment such as "image:42" gives id "42"; with no colon, indexOf returns -1
			// and the whole segment is used.
			String id = wholeID.substring(wholeID.indexOf(':') + 1);

			String[] imageColumns = { MediaStore.Images.Media.DATA };
			String imageOrderBy = null;
			Uri uri = BUCAUtil.getUri();
			Cursor imageCursor = getContentResolver().query(uri, imageColumns,
					MediaStore.Images.Media._ID + "=?", new String[] { id }, imageOrderBy);
			// If no row matches, selectedImagePath keeps its earlier value.
			if (imageCursor.moveToFirst()) {
				selectedImagePath = imageCursor.getString(imageCursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
			}

			rotateImage();
		}
	}

	private void rotateImage() {
		ExifInterface exif;
		int orientation;
		// Reset first, so an unreadable EXIF block leaves the rotation at 0 rather than at the
		// last photo's value.
		rotate = 0;
		try {

			File imageFile = new File(selectedImagePath);
			exif = new ExifInterface(imageFile.getAbsolutePath());

			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			// Orientation values other than the three rotations, such as mirrored ones, fall
			// through to no rotation.
			default:
			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// decode at a quarter of the original size
		opts.inSampleSize = 4;
		// A 4000x3000 photo decodes to about 1000x750, which keeps the preview's memory use down.
		Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, opts);
		// An unreadable or missing file counts as no photo: the preview is cleared, and isPhoto
		// turns false so the path is not sent.
		if (bmp == null) {
			isPhoto = false;
			photoView.setImageBitmap(null);
			return;
		}

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		// Rotating a 1000x750 bitmap by 90 degrees yields a 750x1000 one; filtering smooths the
		// result.
		bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

		photoView.setImageBitmap(bmp);
	}

	protected void onRegistering() {
		if (isPhoto) {
			// Without a decoded photo an empty path is sent.
			user.imagePath = selectedImagePath;
		} else {
			user.imagePath = "";
		}
		String urlServer = "https://www.app.example/jsonService/index.php";
		// The rotation from the last rotateImage call goes with the user so the task has the
		// photo's orientation.
		RegisterTask request = new RegisterTask(getContext(), urlServer,
				"register", user, this.getContext(), rotate);
		request.execute();

	}

	/**
	 * Copies every field into user, then checks them in a fixed order. The first failure focuses
	 * that field, shows its error and returns false. The username is trimmed and lowercased, so
	 * "John.Doe " becomes "john.doe". The phone is neither trimmed nor checked.
	 */
	private boolean onVerifyFields() {
		boolean isValid = false;
		user.username = usernameView.getText().toString().trim().toLowerCase();
		user.password = passwordView.getText().toString().trim();
		user.email = emailView.getText().toString().trim();
		user.fullName = nameView.getText().toString().trim();
		user.primaryPhone = phoneView.getText().toString();

		if (user.username.equals("")) {
			usernameView.requestFocus();
			usernameView.setError("Please enter username");
		} else if (user.username.contains(" ")) {
			usernameView.requestFocus();
			usernameView.setError("Space not allow in Username");
		} else if (user.username.contains("@")) {
			usernameView.requestFocus();
			usernameView.setError("Please remove @");
		} else if (!Pattern.compile("^[a-zA-Z][a-zA-Z0-9._|-]*$").matcher(user.username)
                .matches()) {
            usernameView.requestFocus();
            usernameView.setError(getString(R.string.invalid_username_character_msg));
		} else if (user.password.equals("")) {
			passwordView.requestFocus();
			passwordView.setError("Please enter password");
		} else if (user.password.equals(" ")) {
			passwordView.requestFocus();
			passwordView.setError("Invalid password");
		} else if (user.fullName.equals("")) {
			nameView.requestFocus();
			nameView.setError("Please enter your name");
		} else if (!Utility.Is_Valid_Person_Name(user.fullName)) {
			nameView.requestFocus();
			nameView.setError("Accept alphabets only");
		} else if (user.email.equals("")) {
			emailView.requestFocus();
			emailView.setError("Please enter email");
		} else if (!Utility.isValidEmail(user.email)) {
			emailView.requestFocus();
			emailView.setError("Please enter valid email address.");
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * The chosen list depends on whether a photo is already set. Positions map 0 to the camera, 1
	 * to the gallery and 2 to removing the photo, so removal needs a list with at least three
	 * entries.
	 */
	protected void promptPhoto() {
		if (isPhoto) {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_OPTION);
		} else {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_ONLY);
		}

		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openCamera();
							break;
						case 1:
							BUCAUtil.openGallery(getContext());
							break;
						case 2:
							isPhoto = false;
							photoView.setImageBitmap(null);
							// Clearing the path as well as the flag means a later submit sends no
							// image.
							selectedImagePath = "";
							break;
						default:
							break;
						}
					}
				}).create().show();
	}

	protected void openCamera() {
		String path = CompatibilityUtil.getDirectoryPath(this.getContext());
		File dir = new File(path, "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		path = dir.getAbsolutePath();
		// The file is named after the current time in milliseconds, so each capture gets its own
		// file.
		File file = new File(path, (new Date()).getTime() + ".png");
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		// Kept in a field because the camera result may carry no data; onActivityResult reads the
		// path from here.
		captureUri = Uri.fromFile(file);
		startActivityForResult(cameraIntent, CAPTURE_IMAGE);
	}

	private RegisterActivity getContext() {
		return this;
	}

	@Override
	public void onFailure(String errorMessage) {
		showMessage(errorMessage);
	}

	@Override
	public void onLoginWithSync(String data) {
	}

	@Override
	public void onLoginWith(boolean isBUCAID) {
		// Dismissed only if one exists, then cleared, before the main screen starts.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;
		startMainScreen();
	}

	private void showMessage(String errorMessage) {
		new AlertDialog.Builder(getContext()).setMessage(errorMessage)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
	
	private void startMainScreen() {
		Intent intent = new Intent(getContext(), BucaMainTabActivity.class);
		// CLEAR_TASK with NEW_TASK empties the back stack, so Back from the main screen does not
		// return to registration.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
