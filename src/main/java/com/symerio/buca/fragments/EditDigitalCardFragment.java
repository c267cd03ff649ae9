/*
 * Shows a user's or contact's digital card as editable fields, checks them on submit and sends the
 * edited card through UpdateDigitalCard. getInstance puts a Users into the arguments. onCreateView
 * reads it into the static user, decides from shared preferences whether the card is the signed-in
 * account's own, fills the fields and wires two taps: the photo tap goes to the host
 * ContactDetailsActivity, and the done button trims the fields, runs isValid and then onUpdate.
 * The host hands a picked photo path to newPhoto, and rotateImage turns it into a preview plus an
 * EXIF angle that goes out with the update. onSubmitted and onFailed report the result; after a
 * success the saved values go back into user, which is passed to the activity once the dialog is
 * confirmed.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.listeners.OnResubmitDigitalCard;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;
import com.symerio.buca.util.UpdateDigitalCard;
import com.symerio.buca.util.Utility;

import java.io.File;

public class EditDigitalCardFragment extends Fragment implements
		OnResubmitDigitalCard {
	/**
	 * Static, so every instance of this fragment shares this Users. onCreateView replaces it with
	 * the argument when there is one, and onSubmitted writes saved values back into it.
	 */
	private static Users user = new Users();
	private String deviceName;
	private ImageLoader iLoader;
	private EditText nameEdit;
	private EditText addressView;
	private EditText phoneEdit;
	private EditText emailEdit;
	private EditText titleEdit;
	private EditText companyEdit;
	private EditText mobileEdit;
	private EditText faxEdit;
	private EditText websiteEdit;
	private String name;
	private String title;
	private String company;
	private String address;
	private String phone;
	private String mobile;
	private String fax;
	private String email;
	private String website;
	public ImageView photoView;
	private String selectedImagePath;
	private boolean isPhoto;
	private boolean isPhone = false;
	private SharedPreferences pref; 
	/**
	 * Static as well. It picks the update action in onUpdate, locks the email field and makes the
	 * email check mandatory in isValid.
	 */
	private static boolean isMyData;
	private LinearLayout cardContainers;
	/**
	 * EXIF angle in degrees (0, 90, 180 or 270) of the last picked photo. rotateImage sets it and
	 * onUpdate passes it to UpdateDigitalCard.
	 */
	int rotate = 0;
    /**
     * The Users is stored under the "user" key, which onCreateView reads back.
     */
    public static EditDigitalCardFragment getInstance(Users user) {
        EditDigitalCardFragment f = new EditDigitalCardFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        f.setArguments(b);

        f.setArguments(b);

        return f;
    }
    
	//Overided method
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		deviceName = Utility.getDeviceName();//Getting device name.
		
		// Without arguments, the static user left by an earlier instance, or a fresh Users, is
		// used. The card counts as the user's own only when both its ID and its email equal the
		// stored user_id and email preferences.
		if (getArguments() != null) {
			user = getArguments().getParcelable("user");
		} 
		
		//check for my data
		isMyData = user.ID.equals(pref.getString("user_id", "-1")) && user.email.equals(pref.getString("email", "")); 

		View root = inflater.inflate(R.layout.user_edit_digital_card, null);
		
		cardContainers =  (LinearLayout) root.findViewById(R.id.card_containers);
		
		//Checking for landscape or portrait
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			// onConfigurationChanged repeats this check, so the two card containers stay side by
			// side in landscape and stacked in portrait.
			if(cardContainers!=  null)cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			if(cardContainers!=  null)cardContainers.setOrientation(LinearLayout.VERTICAL);
		}

		//Set image loader
		iLoader = new ImageLoader(getActivity());
		iLoader.setIsSampe(true);
		
		//Getting photo view
		photoView = (ImageView) root.findViewById(R.id.photo);
		// The host must be a ContactDetailsActivity. It is told whether a photo is currently
		// shown.
		photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Prompt photo option
				((ContactDetailsActivity)getActivity()).promptPhoto(isPhoto);
			}
		});
		
		//Check for photo path and set default photo
		if(!user.imagePath.equals("")){
			//Load photo from path and set
			isPhoto = true;
			// A non-empty stored path is shown through ImageLoader and marks isPhoto. Otherwise
			// the frame drawable is shown and isPhoto stays false.
			iLoader.DisplayImage(user.imagePath, photoView);
		}
		else {
			//Set default photo 
			isPhoto = false;
			photoView.setImageResource(R.drawable.photo_frame);
		}
		
		//Getting and setting value
		nameEdit = (EditText) root.findViewById(R.id.name);
		nameEdit.setText(user.fullName);

		titleEdit  = (EditText) root.findViewById(R.id.title);
		titleEdit.setText(user.title);

		companyEdit = (EditText) root.findViewById(R.id.company);
		companyEdit.setText(user.company);

		addressView = (EditText) root.findViewById(R.id.address);
		addressView.setText(user.address);

		phoneEdit = (EditText) root.findViewById(R.id.phone);
		phoneEdit.setText(user.work_no);

		mobileEdit = (EditText) root.findViewById(R.id.mobile);
		mobileEdit.setText(user.mobile_no);

		faxEdit = (EditText) root.findViewById(R.id.fax);
		faxEdit.setText(user.fax);

		emailEdit = (EditText) root.findViewById(R.id.email);
		emailEdit.setText(user.email);
		// Own card: the email is one of the two values isMyData was matched on, so it cannot be
		// edited here.
		if(isMyData){
			emailEdit.setEnabled(false);
		}

		websiteEdit  = (EditText) root.findViewById(R.id.website);
		websiteEdit.setText(user.website);

		//Submit button 
		View doneBtn = root.findViewById(R.id.done_details);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The trimmed values are kept in fields, not only sent, because onSubmitted later
				// copies these same values into user.
				name = nameEdit.getText().toString().trim();
				title = titleEdit.getText().toString().trim();
				company = companyEdit.getText().toString().trim();
				address = addressView.getText().toString().trim();
				phone = phoneEdit.getText().toString().trim();
				mobile = mobileEdit.getText().toString().trim();
				fax = faxEdit.getText().toString().trim();
				email = emailEdit.getText().toString().trim();
				website = websiteEdit.getText().toString().trim();
				
				if(isValid()) {
					//Hide keyboard from the focused field
					if(nameEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),nameEdit);
					}
					
					else if(titleEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),titleEdit);
					}
					
					else if(companyEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),companyEdit);
					}

					else if(addressView.hasFocus()){
						Utility.hideKeyboard(getActivity(),addressView);
					}

					else if(phoneEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),phoneEdit);
					}

					else if(mobileEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),mobileEdit);
					}

					else if(faxEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),faxEdit);
					}

					else if(emailEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),emailEdit);
					}

					else if(websiteEdit.hasFocus()){
						Utility.hideKeyboard(getActivity(),websiteEdit);
					}
					//Do action
					onUpdate();
				}
			}
		});
		
		return root;
	}
	
	/**
	 * Returns true only when the name is non-empty, passes Is_Valid_Person_Name and, where needed,
	 * the email passes isValidEmail. Email is checked on the user's own card or whenever it is
	 * non-empty, so a contact with a blank email passes. Each failure focuses its field and sets
	 * an error, then reaches the final return false.
	 */
	protected boolean isValid() {
		 if(name.equals("")){
			nameEdit.requestFocus();
			nameEdit.setError("Please provide name");
		}
		else if(!Utility.Is_Valid_Person_Name(nameEdit)){
			nameEdit.requestFocus();
			nameEdit.setError("Only alphabet are allow in name");
		}
		else if(isMyData || (!email.isEmpty())){
			if(!Utility.isValidEmail(email)){
				emailEdit.requestFocus();
				emailEdit.setError("Invalid email address");
			}else return true;//All detail are valid proceed request
		}else return true;//All detail are valid proceed request
		
		return false;
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//Checking for landscape or portrait
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			if(cardContainers!=  null)cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			if(cardContainers!=  null)cardContainers.setOrientation(LinearLayout.VERTICAL);
		}
	}

	//Call when data is valid and carry out update operation
	protected void onUpdate() {
		// The action string sent depends only on isMyData.
		String action;
		
		//Check for action for update
		if(isMyData){
			action = "update_user_generic_profile";
		}else{
			action = "update_contact_generic_profile";
		}
		
		// A new Users is built, so user keeps its old values until onSubmitted. Only ID, buca_id
		// and profile_id come from user; the rest comes from the trimmed fields.
		Users _user = new Users();
		_user.ID = user.ID;
		_user.buca_id = user.buca_id;
		_user.profile_id = user.profile_id;
		
		_user.address = address;
		_user.email = email;
		_user.fullName = name;
		_user.work_no = phone;
		_user.title = title;
		_user.mobile_no = mobile;
		_user.fax = fax;
		_user.website = website;
		_user.company = company; 
		
		//Check for selected image
		if(selectedImagePath != null){
			_user.imagePath = selectedImagePath;
		}
		else 
			_user.imagePath = user.imagePath;
		
		// This fragment is passed as the OnResubmitDigitalCard listener.
		UpdateDigitalCard udc =  new UpdateDigitalCard(getActivity(), action, _user, this, rotate);
		udc.execute();
		
	}

	//Called when photo is been updated from photo pickers 
	public void newPhoto(Bitmap photoBmp,String _selectedImagePath) {
		// Only the path is kept; the preview is rebuilt from the file by rotateImage.
		selectedImagePath = _selectedImagePath;
		rotateImage();
	}
	

	public void newPhoto(Uri originalUri,String _selectedImagePath) {
		selectedImagePath = _selectedImagePath;
		rotateImage();
	}
	
	private void rotateImage() {
		// Reset first, so a file with no orientation tag, or whose metadata cannot be read, does
		// not inherit the previous photo's angle.
		rotate = 0;
		try {

			File imageFile = new File(selectedImagePath);
			ExifInterface exif;

			exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations set an angle. Normal, flipped or transposed values
			// leave 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The file is decoded at a quarter of its width and height, so 4000x3000 becomes 1000x750.
		// This affects only the preview; the update receives the file path.
		opts.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, opts);
		Matrix matrix = new Matrix();
		// Turns the preview by the EXIF angle so it shows upright; the same angle is passed to
		// UpdateDigitalCard in onUpdate. A file the decoder cannot read leaves the preview empty.
		matrix.postRotate(rotate);
		if (bmp != null)
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
					matrix, true);

		photoView.setImageBitmap(bmp);
	
	}
	
	/**
	 * The card fields are taken from the values saved at the done click, not from _user. Only
	 * imagePath comes from _user, and only when it is non-null.
	 */
	@Override
	public void onSubmitted(Users _user,String message) {
		//Showing message set and set changes
		
		user.address = address;
		user.email = email;
		user.fullName = name;
		user.work_no = phone;
		user.title = title;
		user.company = company;
		user.mobile_no = mobile;
		user.fax = fax;
		user.website = website;
		
		//check for image path
		if(_user.imagePath != null){
			user.imagePath = _user.imagePath;
		}
				
		new AlertDialog.Builder(getcontext())
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				//Pass updated details to the activity
				((ContactDetailsActivity)getActivity()).onUpdateDetails(R.id.user_card, user);
			}
		}).create().show();
		
	}


	/**
	 * user is not changed on failure; only an error dialog is shown.
	 */
	@Override
	public void onFailed(String msg) {
		//Showing message set and set changes
		showErrorMessage(msg);
	}
	/*Show error message*/
	private void showErrorMessage(String msg) {

		new AlertDialog.Builder(getcontext())
				.setTitle("Error")
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
	
	/**
	 * Both dialogs are built on the host activity returned here.
	 */
	private Activity getcontext() {

		return getActivity();
	}
	

}
