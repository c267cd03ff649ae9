/*
 * Displays a user's front and back card images on a details screen, using a Users object that
 * getInstance places in the argument bundle. onCreateView reads that object and compares it with
 * the user id and email saved in default shared preferences. It loads the images through
 * ImageLoader, hides the back section when there is no back image, and routes the edit button to
 * the host activity. The card container's orientation is set when the view is created and again in
 * onConfigurationChanged. onActivityResult swaps a shown image for a returned URI.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

/**
 * @see Fragment
 */
public class CardsFragment extends Fragment {

	/**
	 * Request codes that onActivityResult matches to decide which image view gets the returned
	 * URI.
	 */
	private static final int RETAKE_FRONT_IMAGE = 0;
	private static final int RETAKE_BACK_IMAGE = 1;

	/**
	 * Fallback used only when the fragment has no arguments; onCreateView otherwise replaces it
	 * with the passed user.
	 */
	private Users user = new Users();;
	private boolean isMyData;
	private LinearLayout cardContainers;
	private ImageView backView;
	private SharedPreferences pref;
	private ImageView frontView;

	/**
	 * Stores the user under the key "user", the same key onCreateView reads back, so the user
	 * survives the system recreating the fragment from its arguments.
	 */
	public static CardsFragment getInstance(Users user) {
		CardsFragment f = new CardsFragment();

		Bundle extra = new Bundle();

		extra.putParcelable("user", user);

		f.setArguments(extra);

		return f;
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null) {
			user = getArguments().getParcelable("user");
		}

		// True only when both the id and the email match the stored values; user.ID and user.email
		// must be non-null or equals throws.
		isMyData = (user.ID.equals(pref.getString("user_id", "-1")) && user.email
				.equals(pref.getString("email", "")));

		// A null parent means layout_ attributes on the layout's root view are not resolved
		// against container.
		View root = inflater.inflate(R.layout.user_card_details, null);

		frontView = (ImageView) root.findViewById(R.id.front_view);
		backView = (ImageView) root.findViewById(R.id.back_view);

		ImageLoader iLoader = new ImageLoader(getActivity());

		iLoader.setIsSampe(true);

		iLoader.DisplayImage(user.front_card, frontView);

		Log.e("check","front "+user.front_card);
		// An empty back_card means the card has no back side, so both the title and the view are
		// hidden and no load is started. Otherwise both are set visible explicitly.
		if (user.back_card.equals("")) {
			root.findViewById(R.id.back_view_card_title).setVisibility(
					View.GONE);
			backView.setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.back_view_card_title).setVisibility(
					View.VISIBLE);
			backView.setVisibility(View.VISIBLE);

			iLoader.DisplayImage(user.back_card, backView);

			Log.e("check","front "+user.back_card);
		}

		// The host must be a ContactDetailsActivity or the cast throws; R.id.user_card tells it
		// which section to edit.
		View editBtn = root.findViewById(R.id.edit_details);

		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ContactDetailsActivity) getActivity())
						.onEditMode(R.id.user_card);
			}
		});

		// findViewById returns null when the inflated layout lacks this id, so each later use is
		// null-checked.
		cardContainers = (LinearLayout) root
				.findViewById(R.id.card_containers);

		// Landscape puts the cards side by side, and every other orientation stacks them.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.VERTICAL);
		}

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the same landscape/other rule to the already inflated container when the
		// configuration changes without the view being rebuilt.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			if (cardContainers != null)
				cardContainers.setOrientation(LinearLayout.VERTICAL);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK result changes anything, and unknown request codes fall through the
		// switch untouched.
		switch (requestCode) {
		case RETAKE_FRONT_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();

				frontView.setImageURI(uri);
			}
			break;

		case RETAKE_BACK_IMAGE:

			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();

				backView.setImageURI(uri);
			}
			break;
		}

	}

}
