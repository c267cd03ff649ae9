/*
 * Hosts a contact list fragment chosen by the "list_type" extra and keeps a static reference to
 * the newest instance, so static helpers can re-sort or reload it. Fragments are loaded again on
 * every onResume and on each call to setSortViewMode or reloadProfile. Only "slider" creates a
 * fragment; for other types the container keeps whatever it already holds.
 */
package com.symerio.buca;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.symerio.buca.fragments.ContactsListFragment;
import com.symerio.buca.fragments.ContactsSliderFragment;
import com.symerio.buca.model.Users;

public class ContactListActivity extends Activity {

	private SharedPreferences pref;
	private String listType;
	
	public static final int BY_NAME = 0;
	public static final int BY_MOST_RECENT = 1;
	public static final int BY_HASH_TAG = 2;
	/**
	 * Shared by all instances and starting at BY_MOST_RECENT; setSortViewMode also saves it under
	 * the "CURRENT_SORT_MODE" key.
	 */
	public static int CURRENT_SORT_MODE = 1;


	/**
	 * Set in onCreate; the static methods act on the most recently created instance, so they need
	 * one to exist.
	 */
	private static ContactListActivity contactListSelf;
	Fragment prevFrag;
	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contactListSelf = this;
		setContentView(R.layout.activity_contacts);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The launching intent must carry extras with "list_type"; it is read with no null check
		// and used in onBackPressed and loadFragments.
		listType = getIntent().getExtras().getString("list_type");
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ContactsListFragment.USER_VIEW:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Users user = data.getExtras().getParcelable("user");
				if (user != null) {
					if (!listType.equalsIgnoreCase("list")) {
						if (!listType.equalsIgnoreCase("collection")) {
						}
					}
				}
			}
			break;
		default:
			break;
		}
    }

	@Override
	public void onBackPressed() {
		// Back presses are ignored when the list type is "collection".
		if (!listType.equalsIgnoreCase("collection")) {
			super.onBackPressed();
		}
	}

	private ContactListActivity getContext() {
		return ContactListActivity.this;
	}

	public static void setSortViewMode(int mode) {
		CURRENT_SORT_MODE = mode;

		SharedPreferences.Editor editor = contactListSelf.pref.edit();
		editor.putInt("CURRENT_SORT_MODE", CURRENT_SORT_MODE);
		// commit writes the preference synchronously before the fragments are reloaded.
		editor.commit();
		contactListSelf.loadFragments();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		contactListSelf.loadFragments();
	}

	public static void reloadProfile() {
		contactListSelf.loadFragments();
	}

	private void loadFragments() {
		if (listType.equalsIgnoreCase("list")) {
		} else if (listType.equalsIgnoreCase("collection")) {
		} else if (listType.equalsIgnoreCase("slider")) {
			fragment = new ContactsSliderFragment();
		}
		if (fragment == null) {
			return;
		}
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.list_container, fragment);
		// commitAllowingStateLoss lets the replacement go through even when called after the
		// activity's state has been saved, as the static helpers may do.
		ft.commitAllowingStateLoss();
		if (fragment != null) {
			prevFrag = fragment;
		}
	}
}
