/*
 * Feeds a sticky-header contact list in which position 0 stands for the user's own profile and
 * later rows are contacts grouped by tag. getView builds a row with a name and a photo.
 * getHeaderView builds the profile header for position 0, and a tag header wherever a contact's
 * tag differs, ignoring case, from the one before it. The sort popup reads the saved sort mode
 * from default preferences and passes the chosen mode to the owning ContactsListFragment.
 */
package com.symerio.buca.adapters;

import android.annotation.SuppressLint;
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

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@SuppressLint("ViewHolder,InflateParams") 
public class ContactsByTagListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Context context;
	private List <Users> list;  
	private ImageLoader iLoader; 
	private SharedPreferences pref;
	private Fragment fragment;
	private PopupMenu menu;
	
	/**
	 * The fragment must already be attached, since its activity supplies the context, image loader
	 * and preferences; it must also be a ContactsListFragment for the sort menu's cast to succeed.
	 */
	public ContactsByTagListAdapter(Fragment fragment, List <Users> list) {
		this.list = list;
		this.context =  fragment.getActivity();
		this.iLoader = new ImageLoader(context);
		iLoader.setIsSampe(true);
		this.fragment = fragment;
		pref = PreferenceManager.getDefaultSharedPreferences(this.context);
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
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ImageView imageView;
		// A new row is inflated on every call; the recycled view passed in is ignored.
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.contact_list_row,null);
		LinearLayout header = (LinearLayout) view.findViewById(R.id.section);
		
		String label;
		// Position 0 shows the profile name saved in preferences, falling back to the literal
		// default text; the list entry at 0 is never read for the label.
		if (position == 0)
			label = pref.getString("MYBUCA_NAME", "profile name");
		else 
			label =  list.get(position).fullName.trim();
		
		//First Row as MyProfile
		header.setVisibility(View.GONE);	
        // Set data to each object of the row
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(label);		
		
		imageView = (ImageView)view.findViewById(R.id.imageView);		
		// The profile row and contacts with an empty image path get a cleared image; the rest load
		// through the image loader configured with setIsSampe(true) in the constructor.
		if (position == 0) {
			imageView.setImageBitmap(null);		
		} else if (list.get(position).imagePath.isEmpty()) {
			imageView.setImageBitmap(null);		
		} else {
			iLoader.DisplayImage(list.get(position).imagePath, imageView);
		}		
		
       
        return view;
	}
	
	// Shows the sort mode popup menu
	protected void showSortOption(View v) {
	    //create the menu doc
	    menu = new PopupMenu(context, v);
	    menu.inflate(R.menu.contact_list_menu);
	    //check it already has a sort mode defined
	    switch(pref.getInt("CURRENT_SORT_MODE", ContactsListFragment.BY_NAME)) {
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
	    
	    // Each known item forwards its mode to the fragment; the handler returns true, so every
	    // click, including an unmatched id, counts as handled.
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
	
	//============ Show header ============================	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		View view;
		TextView text;
		
		// Position 0 always gets the custom profile header with buttons for premium features and
		// for the sort menu.
		if ( position == 0 ) {
			//====== Custom Header============================
			view = LayoutInflater.from(context).inflate(R.layout.contact_list_my_header, null);
			text = (TextView) view.findViewById(R.id.header_title);
			text.setText(context.getString(R.string.mybuca));
			
			//--------- Premium Feature ------------------------
			view.findViewById(R.id.add_mybuca).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					context.startActivity(new Intent(context, PremiumFeaturesActivity.class));
				}
			});			
            view.findViewById(R.id.sortbyview).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showSortOption(v);
				}
			});
            //----------------- For blocking scroll sticky header from getting focus
            view.findViewById(R.id.add_mybuca).setFocusable(false);
            view.findViewById(R.id.add_mybuca).setFocusableInTouchMode(false);
            view.findViewById(R.id.sortbyview).setFocusable(false);
            view.findViewById(R.id.sortbyview).setFocusableInTouchMode(false);
		} else {	
			// Tags are compared in upper case against the previous item, e.g. "work" after "Work"
			// gets no new header, while "home" after "work" does.
			String label = list.get(position).tags;
			String upperLabel = label.toUpperCase();
			// position - 1 is at least 0 because position 0 is handled above; since both branches
			// that follow give position 1 a header, the profile slot's tags never hide the first
			// contact's header.
			String preLabel = list.get(position-1).tags.toUpperCase();
			
			//--------1. if different label ---> show header------------- 
			if (!upperLabel.equals(preLabel)) {
				view = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
				text = (TextView) view.findViewById(R.id.header_title);
				text.setText("" + label);
			} 
			//--------2. if the same label ---> check where it starts.
			else if (upperLabel.equals(preLabel) && position == 1) {	
				//*** override for the second item that belongs to the first tag header***
				view = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
				text = (TextView) view.findViewById(R.id.header_title);
				text.setText("" + label);
			} 
			//--------3. it is the same target set ---> hide header
			else {
				// A bare empty View stands in for the header of an item that continues the
				// previous tag, so nothing is shown.
				view = new View(context);
			} 		
		}
		
		return view;
	}
	
	@Override
	public long getHeaderId(int position) {
		// Every position gets a distinct header id, so no two rows share a header and whether each
		// one shows is decided only by getHeaderView.
		return position;
	}

}
