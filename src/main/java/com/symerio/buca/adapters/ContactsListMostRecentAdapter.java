/*
 * Binds a list of Users to rows and sticky headers for the contacts list in most-recent order. Row
 * 0 shows the owner name from the MYBUCA_NAME preference with no image. Other rows show the
 * trimmed full name and, when imagePath is set, an image loaded by ImageLoader. Headers are fixed
 * by position: row 0 gets the bar with the add and sort buttons, row 1 a "most recently" title,
 * and every later row an empty View. The sort popup ticks the mode stored under CURRENT_SORT_MODE
 * and passes the chosen mode to the owning ContactsListFragment.
 */
package com.symerio.buca.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.symerio.buca.PremiumFeaturesActivity;
import com.symerio.buca.R;
import com.symerio.buca.fragments.ContactsListFragment;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsListMostRecentAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context context;
	private List<Users> list = new ArrayList<>();
	private ImageLoader iLoader;
	private LayoutInflater inflate;
	private SharedPreferences pref;
	private PopupMenu menu;
	private Fragment fragment;

	public ContactsListMostRecentAdapter(Fragment fragment, List<Users> arr) {

		this.list = arr;
		this.fragment = fragment;
		// The fragment must already be attached, since its Activity supplies the context, the
		// layout inflater and the default SharedPreferences.
		context = fragment.getActivity();
		inflate = ((Activity)context).getLayoutInflater();
		iLoader = new ImageLoader(context);
		iLoader.setIsSampe(true);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call. Its letter section part is always hidden, because
		// this list has no letter grouping.
		View view = inflate.inflate(R.layout.contact_list_row, null);

		TextView name = (TextView) view.findViewById(R.id.textView);
		ImageView profileImg = (ImageView) view.findViewById(R.id.imageView);
		LinearLayout sectionView = (LinearLayout) view.findViewById(R.id.section);

		sectionView.setVisibility(View.GONE);
		
		String currentStr;
		// Row 0 shows the stored MYBUCA_NAME, or "profile name" when none is saved, instead of the
		// name at list index 0.
		if (position == 0) {
			currentStr = pref.getString("MYBUCA_NAME", "profile name");
		} else {
			currentStr = list.get(position).fullName.trim();
		}

		name.setText(currentStr);

		// Row 0 and users with an empty imagePath get a cleared image.
		if(position == 0) {
			profileImg.setImageBitmap(null);
		} else {
			if(list.get(position).imagePath.isEmpty()) {
				profileImg.setImageBitmap(null);
			} else {
				iLoader.DisplayImage(list.get(position).imagePath, profileImg);
			}
		}

		return view;
	}
	
	protected void showSortOption(View v) {

		// A new popup is built on each call and kept in the menu field.
		menu = new PopupMenu(this.context, v);					
		menu.inflate(R.menu.contact_list_menu);

		// 0 = by name, 1 = most recent, 2 = by hash
		switch(pref.getInt("CURRENT_SORT_MODE", ContactsListFragment.BY_NAME)) {
		// Only the item for the stored mode is ticked. Any other stored value leaves none ticked.
		case ContactsListFragment.BY_NAME:
			menu.getMenu().findItem(R.id.by_name_menu).setChecked(true);
			break;
		case ContactsListFragment.BY_MOST_RECENT:
			menu.getMenu().findItem(R.id.by_most_recently_menu).setChecked(true);
			break;
		case ContactsListFragment.BY_HASH_TAG:
			menu.getMenu().findItem(R.id.by_hash_menu).setChecked(true);
			break;
		}

		menu.show();

		// Each choice is forwarded to the fragment, which must be a ContactsListFragment for the
		// cast to succeed. Every click is reported as handled.
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch(item.getItemId()) {
				case R.id.by_name_menu:
					((ContactsListFragment) fragment).setSortViewMode(ContactsListFragment.BY_NAME);
					break;
				case R.id.by_most_recently_menu:
					((ContactsListFragment) fragment).setSortViewMode(ContactsListFragment.BY_MOST_RECENT);
					break;
				case R.id.by_hash_menu:
					((ContactsListFragment) fragment).setSortViewMode(ContactsListFragment.BY_HASH_TAG);
					break;
				}
				return true;
			}
		});


	}

	/**
	 * Replaces the list without notifying the list view. The caller must call notifyDataSetChanged
	 * before the rows redraw.
	 */
	public void setData(List<Users> arr) {
		this.list = arr;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		View v = null;
		// Row 0 gets the owner bar. Its add button opens PremiumFeaturesActivity and its sort
		// button opens the popup.
		if(position == 0) {  
			v = LayoutInflater.from(context).inflate(R.layout.contact_list_my_header, null);
			TextView text = (TextView) v.findViewById(R.id.header_title);
			text.setText(context.getString(R.string.mybuca));
			v.findViewById(R.id.add_mybuca).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,PremiumFeaturesActivity.class));
				}
			});

			v.findViewById(R.id.sortbyview).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSortOption(v);
				}
			});
			// The bar's buttons are made non-focusable so they do not take focus from the list.
			v.findViewById(R.id.add_mybuca).setFocusable(false);
			v.findViewById(R.id.add_mybuca).setFocusableInTouchMode(false);
			v.findViewById(R.id.sortbyview).setFocusable(false);
			v.findViewById(R.id.sortbyview).setFocusableInTouchMode(false);

		} else if (position == 1) {
			v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
			TextView text = (TextView) v.findViewById(R.id.header_title);
			text.setText(context.getString(R.string.most_recently));
			
		} else {
			// Every later row gets an empty View. With one header id per position, the title is
			// then the only visible label below the owner bar.
			v = new View(context);
		}

		return v;
	}

	@Override
	public long getHeaderId(int position) {
		// Each position is its own header id, so which rows show a header is decided only by
		// getHeaderView.
		return position;
	}
}
