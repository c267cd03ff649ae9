/*
 * Lists a user's work, mobile and home numbers, fax, email, address and website from a Users
 * object passed in the argument bundle by getInstance. Each empty field is hidden together with
 * its label or container. A long press on a non-empty work, mobile or home number opens a
 * Call/Message chooser through promptDialMsg, but only when the user does not match the id and
 * email saved in preferences. The chooser checks BUCAUtil.isTelephonyEnabled before starting a
 * dial or SMS intent, and otherwise explains through showMsg.
 */
package com.symerio.buca.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;

/**
 * @see Fragment
 */
public class ContactsFragment extends Fragment {

	private Users user = new Users();
	/**
	 * Computed in onCreateView before the listeners are attached; the listeners read it when the
	 * press happens.
	 */
	private boolean isMyData;
	private SharedPreferences pref;

	/**
	 * Uses the same "user" argument key that onCreateView reads, so the user is restored when the
	 * fragment is recreated.
	 */
	public static ContactsFragment getInstance(Users user) {
		ContactsFragment f = new ContactsFragment();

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

		// Both the stored id and the stored email must match; one match alone leaves this false.
		isMyData = (user.ID.equals(pref.getString("user_id", "-1")) && user.email
				.equals(pref.getString("email", "")));
		View root = inflater.inflate(R.layout.user_contacts_details, null);

		View editBtn = root.findViewById(R.id.edit_details);

		// The host must be a ContactDetailsActivity or the cast throws; R.id.user_contacts names
		// the section to edit.
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ContactDetailsActivity) getActivity())
						.onEditMode(R.id.user_contacts);
			}
		});

		TextView phoneNoView = ((TextView) root
				.findViewById(R.id.work_number));
		phoneNoView.setText(user.work_no);
		View phoneContainer = root.findViewById(R.id.work_container);

		// An empty number hides the field and gets no long-press listener, so the chooser can only
		// open for a value that is present.
		if (user.work_no.equals("")) {
			phoneNoView.setVisibility(View.GONE);
			phoneContainer.setVisibility(View.GONE);
		} else {

			phoneNoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					// For the user's own data, returning false leaves the long press unconsumed,
					// so the view's default handling still runs.
					if (isMyData == false) {
						promptDialMsg(user.work_no);
						return true;
					}
					// do nothing
					return false;
				}
			});
		}

		TextView mobileNoView = ((TextView) root
				.findViewById(R.id.mobile_number));
		mobileNoView.setText(user.mobile_no);
		View mobileContainer = root.findViewById(R.id.mobile_container);

		if (user.mobile_no.equals("")) {
			mobileContainer.setVisibility(View.GONE);
			mobileNoView.setVisibility(View.GONE);
		} else {

			mobileNoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					if (isMyData == false) {
						promptDialMsg(user.mobile_no);
						return true;
					}
					// do nothing
					return false;
				}
			});
		}

		TextView homeNoView = ((TextView) root.findViewById(R.id.home_number));
		homeNoView.setText(user.home_no);
		View homeContainer = root.findViewById(R.id.home_container);

		if (user.home_no.equals("")) {
			homeContainer.setVisibility(View.GONE);
			homeNoView.setVisibility(View.GONE);
		} else {

			homeNoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					if (isMyData == false) {
						promptDialMsg(user.home_no);
						return true;
					}
					// do nothing
					return false;
				}
			});
		}

		// Fax, email, address and website are only shown or hidden and never get a call or message
		// action.
		TextView faxNoView = ((TextView) root.findViewById(R.id.fax_number));
		faxNoView.setText(user.fax);
		View faxContainer = root.findViewById(R.id.fax_container);

		if (user.fax.equals("")) {
			faxContainer.setVisibility(View.GONE);
			faxNoView.setVisibility(View.GONE);
		}

		TextView emailView = (TextView) root.findViewById(R.id.email);
		emailView.setText(user.email);

		View emailContainer = root.findViewById(R.id.email_label);

		if (user.email.equals("")) {
			emailContainer.setVisibility(View.GONE);
			emailView.setVisibility(View.GONE);
		}

		TextView addressView = ((TextView) root.findViewById(R.id.address));
		addressView.setText(user.address);

		View addressLbl = root.findViewById(R.id.address_label);

		if (user.address.equals("")) {
			addressLbl.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
		}

		TextView websiteView = (TextView) root.findViewById(R.id.website);
		websiteView.setText(user.website);

		View websiteLbl = root.findViewById(R.id.website_label);

		if (user.website.equals("")) {
			websiteLbl.setVisibility(View.GONE);
			websiteView.setVisibility(View.GONE);
		}

		return root;
	}

	/**
	 * Dialog item positions map to the switch cases, with 0 for "Call" and 1 for "Message", so
	 * reordering the actions array means changing the cases too.
	 */
	protected void promptDialMsg(final String number) {

		CharSequence[] actions = new CharSequence[] { "Call", "Message" };

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle("Action")
				.setItems(actions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:

							if (BUCAUtil.isTelephonyEnabled(getActivity())) {

								// ACTION_DIAL opens the dialer with the number filled in and does
								// not place the call itself.
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
								// The number is appended unchanged, so "12345" becomes the URI
								// tel:12345.
								callIntent.setData(Uri.parse("tel:" + number));
								startActivity(callIntent);
							} else {
								showMsg("Calling feature not found in device.");
							}

							break;

						case 1:
							if (BUCAUtil.isTelephonyEnabled(getActivity())) {
								// The mms-sms type plus the "address" extra asks a messaging app
								// to open a message to that number.
								Intent smsIntent = new Intent(Intent.ACTION_VIEW);
								smsIntent.setType("vnd.android-dir/mms-sms");
								smsIntent.putExtra("address", number);
								startActivity(smsIntent);

							} else {
								showMsg("Messaging app is not available in device.");
							}

							break;

						default:
							break;
						}
					}
				}).create();

		alertDialog.show();
	}
	
	/**
	 * Builds a plain notice with an OK button; the null listener means pressing it only dismisses
	 * the dialog.
	 */
	private void showMsg(String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(
				message).setPositiveButton(android.R.string.ok,null).create();
		
		alertDialog.show();
	}

}
