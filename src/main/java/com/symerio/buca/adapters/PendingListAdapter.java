/*
 * Builds grid cells for pending users, each showing either the user's front-card image or a card
 * laid out from their contact fields. Cell size and scale come from setResolution, setScale and
 * onZoomScale, and numColumns picks one of four sets of dimension resources for text, photo and
 * bottom-bar sizes, so these setters must run before the grid is drawn. Images load through
 * iLoader. setData swaps the list without refreshing, so the grid shows the new list on the next
 * notifyDataSetChanged or layout pass.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PendingListAdapter extends BaseAdapter {

	private List<Users> list = new ArrayList<Users>();
	private LayoutInflater inflater;
	private ImageLoader iLoader;
	/**
	 * Cell width and height in pixels, zero until setResolution is called.
	 */
	private float columnWidth;
	private float columnHeight;
	private float scale;
	/**
	 * Pixel sizes read with getDimension, starting with the one-column set. getView overwrites
	 * them for 1 to 4 columns and keeps the last values for any other count.
	 */
	private float textSize;
	private float textSize2;
	private int numColumns;
	private float bottomBarSize;
	private float photoViewSize;
	private Resources resource;
	
	public PendingListAdapter(Context context){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iLoader = new ImageLoader(context);
		iLoader.setIsSampe(true);
		
		resource = context.getResources();
		photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size);
		textSize = resource.getDimension(R.dimen.grid_card_default_text_size);
		textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size);
		bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Inflates a fresh cell on every call and ignores convertView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		String fCard = list.get(position).front_card;
		
		View v = inflater.inflate(R.layout.pending_item_view2, null);
		View cView = v.findViewById(R.id.detail_card_view);
		View fcView = v.findViewById(R.id.fc_view);
		
	// An empty front_card string means there is no card image, so the detail card is built from
	// the fields instead.
	if(fCard.equals("")){
		
		fcView.setVisibility(View.GONE);
		cView.setVisibility(View.VISIBLE);
		
		TextView nameView = (TextView) v.findViewById(R.id.name);
		TextView companyView = (TextView) v.findViewById(R.id.company);
		TextView titleView = (TextView) v.findViewById(R.id.title);
		TextView phoneView = (TextView) v.findViewById(R.id.phone);
		TextView mobileView = (TextView) v.findViewById(R.id.mobile);
		TextView faxView = (TextView) v.findViewById(R.id.fax);
		TextView emailView = (TextView) v.findViewById(R.id.email);
		TextView addressView = (TextView) v.findViewById(R.id.address);
		TextView websiteView = (TextView) v.findViewById(R.id.website);
		ImageView photoView = (ImageView) v.findViewById(R.id.photo);
		
		Users u = list.get(position);
		
		nameView.setText(u.fullName);
		
		// Each optional field is hidden when empty so the rest close up; the phone, mobile and fax
		// lines get P:, M: and F: prefixes.
		if(!u.title.isEmpty()){
			titleView.setText(u.title);
			titleView.setVisibility(View.VISIBLE);
		}
		else
			titleView.setVisibility(View.GONE);
		
		if(!u.company.equals("")){
			companyView.setText(u.company);
			companyView.setVisibility(View.VISIBLE);
		}
		else
			companyView.setVisibility(View.GONE);
		
		if(!u.address.equals("")){
			addressView.setText(u.address);
			addressView.setVisibility(View.VISIBLE);
		}
		else
			addressView.setVisibility(View.GONE);
		
		if(!u.work_no.equals("")) {
			phoneView.setText("P:" + u.work_no);
			phoneView.setVisibility(View.VISIBLE);
		} else
			phoneView.setVisibility(View.GONE);
		
		
		if(!u.mobile_no.equals("")) {
			mobileView.setText("M:" + u.mobile_no);
			mobileView.setVisibility(View.VISIBLE);
		} else
			mobileView.setVisibility(View.GONE);
		
		if(!u.fax.equals("")) {
			faxView.setText("F:" + u.fax);
			faxView.setVisibility(View.VISIBLE);
		} else
			faxView.setVisibility(View.GONE);
		
		if(!u.email.isEmpty()){
			emailView.setText(u.email);
			emailView.setVisibility(View.VISIBLE);
		}
		else
			emailView.setVisibility(View.GONE);
		
		
		// An empty imagePath leaves the photo without a bitmap instead of asking iLoader.
		if(list.get(position).imagePath.equals(""))
			photoView.setImageBitmap(null);
		else
			iLoader.DisplayImage(list.get(position).imagePath, photoView);
		
		
		// The website is always set, even when empty, because it fills the bottom bar sized below.
		websiteView.setText(u.website);
		
		//resize here
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int)columnWidth, (int)columnHeight);
		v.setScaleX(scale);
		v.setScaleY(scale);
		
		switch (numColumns) {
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
		
		LinearLayout.LayoutParams photoLP = new LinearLayout.LayoutParams((int)photoViewSize, (int)photoViewSize);
		photoView.setLayoutParams(photoLP);
		RelativeLayout.LayoutParams bottomLP = (RelativeLayout.LayoutParams) websiteView.getLayoutParams();
		bottomLP.height = (int) bottomBarSize;
		websiteView.setLayoutParams(bottomLP);
		
		// COMPLEX_UNIT_PX is used because getDimension already returned pixels, and passing them
		// as sp would scale them again.
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		companyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mobileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		faxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		emailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		websiteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		
		v.setLayoutParams(lp);
		//resize end here...
		
	}else{
		
		cView.setVisibility(View.GONE);
		fcView.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) fcView;
		
		iLoader.DisplayImage(list.get(position).front_card, imageView);
		
	}
	
	// Size and scale are applied to every cell whichever branch ran, so image cards and detail
	// cards line up in the grid.
	AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int)columnWidth, (int)columnHeight);
	v.setScaleX(scale);
	v.setScaleY(scale);
	v.setLayoutParams(lp);

return v;
		
	}
	
	
	public void setData(List<Users> list){
		this.list = list;
	}
	
	
	/**
	 * Grows the cell width by the given amount and keeps the aspect ratio; for example, 200x300
	 * plus 20 gives width 220 and height 220*300/200 = 330. A negative amount shrinks the cell.
	 */
	public void onZoomScale(float scale){
		float oldcolumnWidth = columnWidth;
		columnWidth += scale;
		columnHeight = (columnWidth * columnHeight)/oldcolumnWidth;
		notifyDataSetChanged();
	}
	
	
	
	/**
	 * Sets the cell size in pixels together with the view scale; the two-argument form below keeps
	 * the current scale.
	 */
	public void setResolution(float width, float height, float scale){
		columnWidth = width;
		columnHeight = height;
		this.scale = scale;
	}
	
	public void setResolution(float width, float height){
		columnWidth = width;
		columnHeight = height;
	}
	
	
	public void setScale(float scale){
		this.scale = scale;
	}

	/**
	 * Only 1 to 4 change the dimension set used in getView.
	 */
	public void setNumColumns(int no) {
		this.numColumns = no;
	}
	

}
