/*
 * Shows a user's contact details as a read-only card. The user parcel passed through getInstance's
 * arguments is read in onCreateView, and each text field is either filled or hidden when empty,
 * while the photo is loaded through ImageLoader. The card container is laid out horizontally in
 * landscape and vertically otherwise, both at creation and again in onConfigurationChanged, which
 * depends on onCreateView having set cardContainers first. The edit button hands control back to
 * the hosting ContactDetailsActivity, so the fragment must be hosted by that activity.
 */
package com.symerio.buca.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

public class DigitalCardFragment extends Fragment {
	
	/**
	 * Starts as an empty Users from the constructor and is replaced in onCreateView by the "user"
	 * parcel when arguments are present.
	 */
	private Users user;
	private LinearLayout cardContainers;
	private boolean isPhone = false;

	private SharedPreferences pref;
	private boolean isMyData;
	
	public DigitalCardFragment() {
		user = new Users();
	}
	
	/**
	 * Stores the user under the "user" key that onCreateView reads back; arguments survive
	 * fragment recreation, whereas constructor-set fields do not.
	 */
	public static DigitalCardFragment getInstance(Users user) {
		DigitalCardFragment f = new DigitalCardFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		f.setArguments(extra);
		f.setArguments(extra);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null)
			user = getArguments().getParcelable("user");
		
		// True only when both the card's ID and email equal the values saved in default
		// preferences under "user_id" and "email".
		isMyData = user.ID.equals(pref.getString("user_id", "-1")) && user.email.equals(pref.getString("email", ""));

		View root = inflater.inflate(R.layout.user_digital_card, null);
		cardContainers = (LinearLayout)root.findViewById(R.id.card_containers);
		
		// The orientation is applied here because onConfigurationChanged only reacts to later
		// changes; the null checks let a layout without card_containers pass.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.VERTICAL);
		}

		ImageLoader iLoader = new ImageLoader(getActivity());
		iLoader.setIsSampe(true);

		ImageView photoView = (ImageView)root.findViewById(R.id.photo);
		// An empty path clears the photo instead of starting a load.
		if (user.imagePath.isEmpty())
			photoView.setImageBitmap(null);
		else
			iLoader.DisplayImage(user.imagePath, photoView);
		
		TextView nameView = (TextView)root.findViewById(R.id.name);
		nameView.setText(user.fullName);
		
		TextView titleView = (TextView)root.findViewById(R.id.title);
		titleView.setText(user.title);
		
		TextView emailView = (TextView)root.findViewById(R.id.email);
		emailView.setText(user.email);
		
		TextView compView = (TextView)root.findViewById(R.id.company);
		if (user.company.isEmpty()) {
			compView.setVisibility(View.GONE);
		} else {
			compView.setText(user.company);
		}
		
		TextView addressView = (TextView)root.findViewById(R.id.address);
		if (user.address.isEmpty()) {
			addressView.setVisibility(View.GONE);
		} else {
			addressView.setText(user.address);
		}
		
		// Numbers get a one-letter prefix, so a work_no of "5551234" shows as "W:5551234"; an
		// empty value hides the row with GONE so it takes no space.
		TextView phoneView = (TextView)root.findViewById(R.id.phone);
		if (!user.work_no.isEmpty())
			phoneView.setText("W:" + user.work_no);
		else 
			phoneView.setVisibility(View.GONE);
		
		TextView mobileView = (TextView)root.findViewById(R.id.mobile);
		if (user.mobile_no.isEmpty()) {
			mobileView.setVisibility(View.GONE);
		} else {
			mobileView.setText("M:" + user.mobile_no);
		}
		
		TextView faxView = (TextView)root.findViewById(R.id.fax);
		if (user.fax.isEmpty())
			faxView.setVisibility(View.GONE);
		else
			faxView.setText("F:" + user.fax);
		
		TextView websiteView = (TextView)root.findViewById(R.id.website);
		if (user.website.isEmpty()) {
			websiteView.setVisibility(View.GONE);
		} else {
			websiteView.setText(user.website);
		}

		View editBtn = root.findViewById(R.id.edit_details);
		// The cast assumes a ContactDetailsActivity host, and R.id.user_card tells that activity
		// which section to switch into edit mode.
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ContactDetailsActivity)getActivity()).onEditMode(R.id.user_card);
			}
		});
		
		return root;
	}
	
	/**
	 * Called only while the activity handles orientation changes itself; otherwise the fragment is
	 * recreated, and onCreateView sets the orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.VERTICAL);
		}
		
	}

}
