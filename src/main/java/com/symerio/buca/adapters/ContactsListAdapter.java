/*
 * Binds a list of Users to rows and sticky headers for a contacts list grouped by first letter.
 * Row 0 stands for the device owner: its name comes from the MYBUCA_NAME preference, it shows no
 * image, and its header is a bar whose buttons open PremiumFeaturesActivity or a sort popup. The
 * popup reads CURRENT_SORT_MODE to tick the active mode and hands the chosen mode to the owning
 * ContactsListFragment. Because getHeaderId returns the position, every row has its own header,
 * and getHeaderView returns an empty View for rows that share the previous row's initial.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.symerio.buca.PremiumFeaturesActivity;
import com.symerio.buca.R;
import com.symerio.buca.fragments.ContactsListFragment;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

	private Context context;
	private List<Users> list = null;
	private ImageLoader iLoader;
	/**
	 * Read by getView: when true each row shows its selection checkbox. Rows pick up a change only
	 * when they are next drawn.
	 */
	public boolean isSelectMode;
	private SharedPreferences pref;
	private static final String TAG = "ContactsListAdapter";
	private LayoutInflater inflate;
	private PopupMenu menu;
	private Fragment fragment;

	public ContactsListAdapter(Fragment fragment, List<Users> items) {

		this.list = items;
		this.fragment = fragment;
		// The fragment must already be attached, since its Activity supplies the context, the
		// layout inflater (hence the cast) and the default SharedPreferences.
		context = fragment.getActivity();
		iLoader = new ImageLoader(context);
		iLoader.setIsSampe(true);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		inflate = ((Activity)context).getLayoutInflater();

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
		// A new row is inflated on every call and convertView is not reused, so nothing from a
		// previously shown item carries over.
		View view = inflate.inflate(R.layout.contact_list_row, null);

		LinearLayout sectionView = (LinearLayout) view.findViewById(R.id.section);

		String currentStr;
		// Row 0 shows the stored MYBUCA_NAME, or "profile name" if none is saved, instead of the
		// name held at list index 0. Other rows show the trimmed full name.
		if (position == 0) {
			currentStr = pref.getString("MYBUCA_NAME", "profile name");
		} else {
			currentStr = list.get(position).fullName.trim();
		}

		if (currentStr.length() >= 0) {
			sectionView.setVisibility(View.GONE);

			TextView nameView = (TextView) view.findViewById(R.id.textView);
			nameView.setText(currentStr);

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);			
			// Row 0 and users with an empty imagePath get a cleared image. Otherwise ImageLoader
			// fills the view from the path.
			if(position == 0) {
				imageView.setImageBitmap(null);
			} else {
				if(list.get(position).imagePath.isEmpty()) {
					imageView.setImageBitmap(null);
				} else {
					iLoader.DisplayImage(list.get(position).imagePath, imageView);
				}
			}

			CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chk_select);
			// The checkbox reflects isSelected even for row 0, which still reads the user at list
			// index 0.
			chkSelect.setChecked(list.get(position).isSelected);

			if(isSelectMode) {
				chkSelect.setVisibility(View.VISIBLE);
			} else {
				chkSelect.setVisibility(View.GONE);
			}			

			// The checkbox carries its Users as its tag, so code holding only the view can reach
			// the item.
			chkSelect.setTag(list.get(position));
		}

		return view;
	}
	
	protected void showSortOption(View v) {

		// A new popup is built on each call and kept in the menu field.
		menu = new PopupMenu(this.context, v);					
		menu.inflate(R.menu.contact_list_menu);

		// 0 = by name, 1 = most recent, 2 = by hash
		switch(pref.getInt("CURRENT_SORT_MODE", ContactsListFragment.BY_NAME)) {
		// Only the item for the stored mode is ticked. Any other stored value leaves all three
		// items unticked.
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

		// The listener is set after show() but before any click can arrive. Each choice is passed
		// to the fragment, which must be a ContactsListFragment for the cast to succeed, and every
		// click is reported as handled.
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch(item.getItemId()) {
				case R.id.by_name_menu:
					((ContactsListFragment)fragment).setSortViewMode(ContactsListFragment.BY_NAME);
					break;
				case R.id.by_most_recently_menu:
					((ContactsListFragment)fragment).setSortViewMode(ContactsListFragment.BY_MOST_RECENT);
					break;
				case R.id.by_hash_menu:
					((ContactsListFragment)fragment).setSortViewMode(ContactsListFragment.BY_HASH_TAG);
					break;
				}
				return true;
			}
		});


	}

	/**
	 * Returns the first position whose name starts with the section character, compared in upper
	 * case. Entries without a name or named like the stored MYBUCA_NAME, ignoring case, are
	 * skipped. Returns -1 when no name matches.
	 */
	@Override
	public int getPositionForSection(int section) {

		// A '#' section maps to the top of the list.
		if(section == '#') return 0;
		for (int i = 0; i < list.size(); i++) {
			// The preference is read again for each entry. The owner's name is tested before the
			// empty-name check.
			if(list.get(i).fullName.equalsIgnoreCase(pref.getString("MYBUCA_NAME", ""))) continue;
			String l = list.get(i).fullName;
			if(l.isEmpty()) continue;
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {

		return 0;
	}

	@Override
	public Object[] getSections() {

		return null;
	}

	@Override
	public View getHeaderView(int position, View convertView,
			ViewGroup parent) {
		View v = null;
		if(position == 0) {  // header for the mybuca section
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
			// The header's two buttons are made non-focusable so they do not take focus from the
			// list.
			v.findViewById(R.id.add_mybuca).setFocusable(false);
			v.findViewById(R.id.add_mybuca).setFocusableInTouchMode(false);
			v.findViewById(R.id.sortbyview).setFocusable(false);
			v.findViewById(R.id.sortbyview).setFocusableInTouchMode(false);

		} else {
			// Other rows compare their upper-cased initial with the previous row's. An empty name
			// gives the section '\0'. An empty previous name returns a header whose title is left
			// unset.
			String str = list.get(position).fullName;
			char currentSection;
			if(str.length() > 0) 
				currentSection = str.toUpperCase().charAt(0);
			else
				currentSection = '\0';
			String preStr = list.get(position-1).fullName;

			char previousSection;
			if(preStr.length() > 0) {
				previousSection = preStr.toUpperCase().charAt(0);
			}
			else {
				v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
				return v;
			}

			// Example with names "Zed", "Anna", "Adam", "Bob" at indexes 0 to 3: row 1 differs
			// from "Z" and gets an "A" header, row 2 matches "A" and gets an empty View, and row 3
			// gets "B". Row 1 gets a titled header even when it matches index 0, because row 0
			// shows the owner bar instead of a letter.
			if(currentSection == previousSection) {
				if(position == 1 && currentSection == previousSection) {
					v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
					TextView text = (TextView) v.findViewById(R.id.header_title);
					text.setText(currentSection+"");
				} else {
					v = new View(context);
				}
			} else {
				v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
				TextView text = (TextView) v.findViewById(R.id.header_title);
				text.setText(currentSection+"");
			}
		}

		return v;
	}

	@Override
	public long getHeaderId(int position) {

		// Each position is its own header id, so grouping comes from getHeaderView returning empty
		// Views, not from shared ids.
		return position;
	}
}
