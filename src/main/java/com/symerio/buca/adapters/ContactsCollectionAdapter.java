/*
 * Lays out contact cards in a grid, filling each card's text fields from a Users item and hiding
 * the fields that are empty. Card size, scale and column count come from setResolution, setScale
 * and setNumColumns, and getView reads them on every bind. Those setters therefore need to run
 * before the grid draws, or be followed by a refresh. The column count picks the photo, bottom bar
 * and text sizes from dimension resources, and drag mode makes each bound card shake. Tapping a
 * card's checkbox flips the item's isSelected and redraws the grid.
 */
package com.symerio.buca.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactsCollectionAdapter extends ArrayAdapter<Users> {
    /**
     * Read on every bind, so toggling it affects only cards drawn afterwards, e.g. after
     * notifyDataSetChanged.
     */
    public boolean isDragMode = false;
	private float scale = 1.0f;
    /**
     * Card size in pixels; both stay 0 until setResolution runs.
     */
    private float columnWidth, columnHeight;
	private ImageLoader iLoader;
	private List<Users> list = new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resourceId;	
	private int screenHeight = 0;
	private DisplayMetrics displayMetrics;
	private Animation shake;
	/**
	 * Stays 0 until setNumColumns runs; values outside 1 to 4 keep whatever sizes the size fields
	 * already hold.
	 */
	private int numColumns;
	private float photoViewSize, bottomBarSize, textSize, textSize2;
	private Resources resource;
	private boolean isTablet;
	
	
	public ContactsCollectionAdapter(Activity context, int textViewResourceId, List<Users> objects) {
	   	super(context, textViewResourceId, objects);
	   	isTablet = CompatibilityUtil.isTablet(context);
	   	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   	resourceId = textViewResourceId; 
	   	// The same list the base adapter holds, so getItems and the selection toggles see the live
	   	// items.
	   	list = objects;
	   	shake = AnimationUtils.loadAnimation(context, R.anim.shake_view);
	   	
		displayMetrics = getContext().getResources().getDisplayMetrics();
		screenHeight = displayMetrics.heightPixels;
		iLoader = new ImageLoader(getContext());
        iLoader.setIsSampe(true);
	   	
        //--------- get default configuration
	   	resource = context.getResources();
		// Single-column defaults, used until a bind with numColumns between 1 and 4 replaces them.
		photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size);
		bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height);
		textSize = resource.getDimension(R.dimen.grid_card_default_text_size);
		textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size);
    }
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		AbsListView.LayoutParams lp;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(resourceId, null);			
			holder = new Holder();	
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.companyView = (TextView)convertView.findViewById(R.id.company);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.phoneView = (TextView)convertView.findViewById(R.id.phone);
			holder.mobileView = (TextView)convertView.findViewById(R.id.mobile);
			holder.faxView = (TextView)convertView.findViewById(R.id.fax);
			holder.emailView = (TextView)convertView.findViewById(R.id.email);
			holder.addressView = (TextView)convertView.findViewById(R.id.address);
			holder.websiteView = (TextView)convertView.findViewById(R.id.website);
			holder.photoView = (ImageView)convertView.findViewById(R.id.photo);
			holder.selectView = (ImageView)convertView.findViewById(R.id.sel_checkbox);
			holder.selectView.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Allows ancestor views to intercept this touch stream.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					switch (event.getAction()) {
						// Toggles only on ACTION_DOWN; returning true consumes every event of the
						// gesture.
						case MotionEvent.ACTION_DOWN:
							Users u = (Users) v.getTag();
							u.isSelected = !u.isSelected;
							// The redraw reads isSelected to choose the checked or unchecked
							// image.
							ContactsCollectionAdapter.this.notifyDataSetChanged();
							break;
					}
					return true;
				}
			});
			
						
			// New cards get params from the current column size; recycled cards reuse theirs and
			// are resized below.
			lp =  new AbsListView.LayoutParams((int)columnWidth, (int)columnHeight);
			
			convertView.setTag(holder);
			
		} else {
			holder = (Holder)convertView.getTag();
			lp = (AbsListView.LayoutParams) convertView.getLayoutParams() ;
		}
		
		Users u = list.get(position);
		
		if (u.isSelected)
			holder.selectView.setImageResource(R.drawable.checked);
		else 
			holder.selectView.setImageResource(R.drawable.unchecked);
		
		holder.selectView.setTag(u);
		holder.nameView.setText(u.fullName);
		// Each optional field is shown only when non-empty and otherwise set to GONE so the card
		// closes up; phone, mobile and fax get W:, M: and F: prefixes.
		if (!u.title.isEmpty()) {
			holder.titleView.setText(u.title);
			holder.titleView.setVisibility(View.VISIBLE);
		} else {
			holder.titleView.setVisibility(View.GONE);			
		}
		if (!u.company.equals("")) {
			holder.companyView.setText(u.company);
			holder.companyView.setVisibility(View.VISIBLE);
		} else {
			holder.companyView.setVisibility(View.GONE);			
		}
		if (!u.address.equals("")) {
			holder.addressView.setText(u.address);
			holder.addressView.setVisibility(View.VISIBLE);
		} else {
			holder.addressView.setVisibility(View.GONE);			
		}
		if (!u.work_no.equals("")) {
			holder.phoneView.setText("W:" + u.work_no);
			holder.phoneView.setVisibility(View.VISIBLE);
		} else {
			holder.phoneView.setVisibility(View.GONE);			
		}
		if (!u.mobile_no.equals("")) {
			holder.mobileView.setText ("M:" + u.mobile_no);
			holder.mobileView.setVisibility(View.VISIBLE);
		} else {
			holder.mobileView.setVisibility(View.GONE);			
		}
		if (!u.fax.equals("")) {
			holder.faxView.setText ("F:" + u.fax);
			holder.faxView.setVisibility(View.VISIBLE);
		} else {
			holder.faxView.setVisibility(View.GONE);			
		}
		if (!u.email.isEmpty()) {
			holder.emailView.setText(u.email);
			holder.emailView.setVisibility(View.VISIBLE);
		}else {
			holder.emailView.setVisibility(View.GONE);			
		}
		if (list.get(position).imagePath.equals("")) {
			holder.photoView.setImageBitmap(null);
		} else {
			iLoader.DisplayImage(list.get(position).imagePath, holder.photoView);
		}
		
		// The website is set on every bind, even when empty, and is never hidden.
		holder.websiteView.setText(u.website);
		
		holder.item = list.get(position);
		
        // Recycled cards are resized to the current column size, e.g. after the column count
        // changes.
        if (lp != null) {
            lp.width = (int)columnWidth;
            lp.height = (int)columnHeight;
        }

        //set the scale
        convertView.setScaleX(scale);
        convertView.setScaleY(scale);
        
					
		// Sizes depend on the number of grid columns
		switch(numColumns) {
			case 1:
				bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height);
				textSize = resource.getDimension(R.dimen.grid_card_default_text_size);
				photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size);
				textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size);
				break;
			case 2:
				bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height_2);
				textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size_2);
				textSize = resource.getDimension(R.dimen.grid_card_default_text_size_2);				
				photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size_2);
				break;
			case 3:
				bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height_3);
				textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size_3);
				textSize = resource.getDimension(R.dimen.grid_card_default_text_size_3);
				photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size_3);
				break;
			case 4:
				bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height_4);
				textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size_4);
				textSize = resource.getDimension(R.dimen.grid_card_default_text_size_4);
				photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size_4);
				break;
		}
		
		// Square photo of photoViewSize pixels, truncated to int, e.g. 120.7 becomes 120.
		LinearLayout.LayoutParams photoLP = new LinearLayout.LayoutParams ((int)photoViewSize, (int)photoViewSize);
		holder.photoView.setLayoutParams(photoLP);		
		
		// Casts the website view's existing params, so that view must sit in a RelativeLayout;
		// only the height changes.
		RelativeLayout.LayoutParams bottomLP = (RelativeLayout.LayoutParams) holder.websiteView.getLayoutParams();
		bottomLP.height = (int)bottomBarSize;
		holder.websiteView.setLayoutParams(bottomLP);
		
		
		// Sizes are given in raw pixels because getDimension already returns pixel values.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.companyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.mobileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.faxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.emailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.websiteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		
		if (lp != null) {
	       convertView.setLayoutParams(lp);
	    }
		
		
		// In drag mode the shake restarts on each bind; clearAnimation stops it on recycled cards
		// once drag mode ends.
		if (isDragMode)
			convertView.startAnimation(shake);
		else 
			convertView.clearAnimation();
        
		return convertView;
	}

	//==== Cached views of a grid card =============================
		public static class Holder {
			public Users item;
			private TextView nameView;
			private TextView companyView;
			private TextView titleView;
			private TextView phoneView;
			private TextView mobileView;
			private TextView faxView;
			private TextView emailView;
			private TextView addressView;
			private TextView websiteView;
			private ImageView photoView;
			private ImageView selectView;
		}
		
		/**
		 * Returns the same list the adapter displays, so changes made to it show after
		 * notifyDataSetChanged.
		 */
		public List<Users> getItems() {
			return list;
		}
		
		/**
		 * Sets column size and scale together; the change applies from the next bind.
		 */
		public void setResolution(float width, float height, float scale) {
	        this.columnWidth = width;
	        this.columnHeight = height;
	        this.scale = scale;
	    }
		
		/**
		 * Leaves the scale unchanged.
		 */
		public void setResolution(float width, float height) {
	        this.columnWidth = width;
	        this.columnHeight = height;
	    }
		
		public void setScale(float scale) {
	        this.scale = scale;
	    }
		
		public void setNumColumns(int numColumns) {
			this.numColumns = numColumns;
		}
}
