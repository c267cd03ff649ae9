/*
 * Renders Users as digital business cards in a grid and lets the viewer add a card's person as a
 * contact. getView binds each card, hides empty fields and sizes text, photo and bottom bar from
 * numColumns, the cell size and the scale that the grid owner sets. Tapping add starts a chain of
 * calls. The tapped view is stored, fetchBucaProfiles downloads the signed-in user's non-pending
 * profiles, and then the single profile is used directly or the user picks one. onAddContact then
 * sends the add request for the Users kept in the button's tag. The steps share state through
 * selectedView, bprofileList, bProfile and bProfileID, and the signed-in email comes from default
 * shared preferences.
 */
package com.symerio.buca.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.R;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BucadexAdapter extends ArrayAdapter<Users> {
	/**
	 * Cell size used for each card's layout params; both stay 0 until setResolution is called.
	 */
	private float columnWidth, columnHeight;
	/**
	 * Chooses which dimension set getView uses; values outside 1 to 4 keep whatever sizes were
	 * last loaded, starting from the one-column defaults set in the constructor.
	 */
	private int numColumns;
	private float scale=1.0f;
	private int resourceId;
	/**
	 * Pixel sizes seeded in the constructor and reloaded in getView on every bind for the current
	 * column count.
	 */
	private float photoViewSize, textSize, textSize2, bottomBarSize;
	private LayoutInflater inflater;
	private Resources resource;
	private List<Users> list = new ArrayList<Users>();
	/**
	 * Filled by fetchBucaProfiles and kept in the same order as bProfile, so a dialog index maps
	 * straight back to a profile.
	 */
	private List<MyBProfile> bprofileList = new ArrayList<MyBProfile>();
	private ImageLoader iLoader;
	private SharedPreferences pref;
	/**
	 * Dialog labels, rebuilt after each profile fetch.
	 */
	private String[] bProfile;
	/**
	 * The add button last tapped; its tag supplies the Users that onAddContact sends.
	 */
	private View selectedView;
	/**
	 * The profile the contact is added under, set either from the single fetched profile or from
	 * the dialog choice.
	 */
	private String bProfileID;

	public BucadexAdapter(Activity context, int textViewResourceId, List<Users> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = textViewResourceId;
		this.list = objects;
		this.iLoader = new ImageLoader(getContext());
		iLoader.setIsSampe(true);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		resource = context.getResources();
		photoViewSize = resource.getDimension(R.dimen.grid_digital_card_profile_image_size);
		textSize = resource.getDimension(R.dimen.grid_card_default_text_size);
		textSize2 = resource.getDimension(R.dimen.grid_card_website_text_size);
		bottomBarSize = resource.getDimension(R.dimen.grid_dcard_bottombar_height);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The view holder is built only when a new card is inflated, and recycled views reuse it;
		// the add listener is attached once and reads the button's tag at click time.
		if(v==null){
			v = inflater.inflate(resourceId, null);
			Holder holder = new Holder();
			holder.nameView = (TextView)v.findViewById(R.id.name);
			holder.companyView = (TextView)v.findViewById(R.id.company);
			holder.titleView = (TextView)v.findViewById(R.id.title);
			holder.phoneView = (TextView)v.findViewById(R.id.phone);
			holder.mobileView = (TextView)v.findViewById(R.id.mobile);
			holder.faxView = (TextView)v.findViewById(R.id.fax);
			holder.emailView = (TextView)v.findViewById(R.id.email);
			holder.addressView = (TextView)v.findViewById(R.id.address);
			holder.websiteView = (TextView)v.findViewById(R.id.website);
			holder.photoView = (ImageView)v.findViewById(R.id.photo);
			holder.addBtnView = v.findViewById(R.id.add);
			holder.addBtnView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedView = view;
					fetchBucaProfiles();
				}
			});
			holder.paperCardView = (ImageView) v.findViewById(R.id.paperCardView);
			v.setTag(holder);
		}
		Holder holder = (Holder)v.getTag();
		// Every string field used below must be non-null, since isEmpty or equals is called on it.
		Users u = list.get(position);
		holder.nameView.setText(u.fullName);
		// Each optional line is shown only when non-empty and hidden with GONE otherwise, so empty
		// fields take no space.
		if(!u.title.isEmpty()){
			holder.titleView.setText(u.title);
			holder.titleView.setVisibility(View.VISIBLE);
		}else{
			holder.titleView.setVisibility(View.GONE);
		}
		
		
		
		if(!u.company.equals("")){
			holder.companyView.setText(u.company);
			holder.companyView.setVisibility(View.VISIBLE);
		}else{
			holder.companyView.setVisibility(View.GONE);
		}
		
		
		if(!u.address.equals("")){
			holder.addressView.setText(u.address);
			holder.addressView.setVisibility(View.VISIBLE);
		}else{
			holder.addressView.setVisibility(View.GONE);
		}
		
		
		if(!u.work_no.equals("")){
			// Phone, mobile and fax lines get "P:", "M:" and "F:" prefixes to tell the numbers
			// apart.
			holder.phoneView.setText("P:"+u.work_no);
			holder.phoneView.setVisibility(View.VISIBLE);
		}else{
			holder.phoneView.setVisibility(View.GONE);
		}
		
		
		if(!u.mobile_no.equals("")){
			holder.mobileView.setText("M:"+u.mobile_no);
			holder.mobileView.setVisibility(View.VISIBLE);
		}else{
			holder.mobileView.setVisibility(View.GONE);
		}
		
		if(!u.fax.equals("")){
			holder.faxView.setText("F:"+u.fax);
			holder.faxView.setVisibility(View.VISIBLE);
		}else{
			holder.faxView.setVisibility(View.GONE);
		}
		
		
		if(!u.email.isEmpty()){
			holder.emailView.setText(u.email);
			holder.emailView.setVisibility(View.VISIBLE);
		}else{
			holder.emailView.setVisibility(View.GONE);
		}
		
		
		// Clearing the bitmap keeps a recycled card from still showing the previous person's
		// photo.
		if(list.get(position).imagePath.equals("")){
			holder.photoView.setImageBitmap(null);
		}else{
			iLoader.DisplayImage(list.get(position).imagePath, holder.photoView);
		}
		
		holder.websiteView.setText(u.website);
		holder.paperCardView.setVisibility(View.GONE);
		holder.item = list.get(position);
		
		// Cards for existing contacts hide the add button; otherwise the button's tag is refreshed
		// with this row's Users so a click acts on the card currently shown.
		if(list.get(position).isMyContact){
			holder.addBtnView.setVisibility(View.GONE);
		}else{
			holder.addBtnView.setVisibility(View.VISIBLE);
			holder.addBtnView.setTag(list.get(position));
		}
		
		// The cell takes the size given through setResolution, and the whole card is scaled
		// visually by scale.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int)columnWidth, (int)columnHeight);
		v.setScaleX(scale);
		v.setScaleY(scale);
		
		// For example, numColumns 2 loads every size from the "_2" dimension set, so cards in
		// narrower columns get smaller text and photos.
		switch(numColumns){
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
		

		// The photo is kept square, with photoViewSize used for both sides.
		LinearLayout.LayoutParams photoLP = new LinearLayout.LayoutParams((int)photoViewSize, (int)photoViewSize);
		holder.photoView.setLayoutParams(photoLP);
		
		
		// The cast assumes the website view sits in a RelativeLayout; its height becomes the
		// bottom bar height.
		RelativeLayout.LayoutParams bottomLP = (RelativeLayout.LayoutParams) holder.websiteView.getLayoutParams();
		bottomLP.height = (int)bottomBarSize;
		holder.websiteView.setLayoutParams(bottomLP);
		
		// getDimension returns pixels, so the sizes are applied in COMPLEX_UNIT_PX to avoid
		// scaling them a second time.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.companyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.mobileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.faxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.emailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		holder.websiteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		
		v.setLayoutParams(lp);

		return v;
	}
	
	public List<Users> getItems(){
		return this.list;
	}
	
	/**
	 * Loads the signed-in user's profiles, then continues to onAddContact directly or through the
	 * selection dialog.
	 */
	private void fetchBucaProfiles() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MYBUCAS profile list...");
				// The list is cleared on the UI thread before the background step fills it.
				bprofileList.clear();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Builds a GET query with the preference email passed through Uri.encode; an unset
				// email is sent as empty.
				StringBuilder sb = new StringBuilder("https://www.cardshare-service.example/jsonService/index.php");
				sb.append("?action=get_bucaprofileplan");
				sb.append("&email=");
				sb.append(Uri.encode(pref.getString("email", "")));
				String url = sb.toString();
				HttpRequests http = new HttpRequests();
				// Result convention: an empty string means success, and any other text is an error
				// message shown as a toast.
				String msg = "";
				try {
					http.httpGetRequest(url);
					String content = http.getContent();
					msg = extractJson(content);
				} catch (JSONException je) {
					je.printStackTrace();
					msg = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException ce) {
					ce.printStackTrace();
					msg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException ie) {
					ie.printStackTrace();
					msg = "Error";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null) pDialog.dismiss();
				pDialog = null;
				if(result!=null){
					if(result.equals("")){
						// Labels take the form name (totalContact/contacts), for example "Work
						// (3/10)" for totalContact 3 and contacts 10.
						bProfile = new String[bprofileList.size()];
						for(int i=0;i<bprofileList.size();i++){
							MyBProfile mbp = bprofileList.get(i);
							bProfile[i] = mbp.name+" ("+mbp.totalContact+"/"+mbp.contacts+")";
						}
						// With exactly one profile the dialog is skipped; with none or several the
						// dialog opens, and with none it has no items to pick.
						if(bprofileList.size()==1){
							bProfileID = bprofileList.get(0)._ID;
							onAddContact();
						}else{
							promptProfileSelect();
						}
					}else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}

			// Expects a JSON array of profile objects and keeps only those not pending; it returns
			// "" whenever parsing succeeds, and parse failures arrive as JSONException.
			private String extractJson(String content) throws JSONException {
				JSONArray jsonArr = new JSONArray(content);
				for(int i=0;i<jsonArr.length();i++){
					JSONObject json = jsonArr.getJSONObject(i);
					MyBProfile mbp = BUCAUtil.myBUCAJsonToObject(json);
					if(!mbp.isPending) bprofileList.add(mbp);
				}
				return "";
			}
		};
		task.execute();
	}
	
	protected void promptProfileSelect() {
		new AlertDialog.Builder(getContext())
			.setTitle("Select MyBUCA Profile")
			.setItems(bProfile, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes bprofileList directly because bProfile was built in the same
					// order.
					bProfileID = bprofileList.get(which)._ID;
					onAddContact();
				}
			})
			.create()
			.show();
	}

	/**
	 * Sends the add-contact request for the tapped card's Users under bProfileID, then marks that
	 * person as a contact on success.
	 */
	protected void onAddContact() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog pDialog;
			private Users user;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", "Adding new contact");
				// The Users is read on the UI thread from the button's tag, so selectedView must
				// already have been set by a click.
				user = (Users)selectedView.getTag();
			}

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder sb = new StringBuilder("https://www.cardshare-service.example/jsonService/index.php");
				sb.append("?action=add_usercontact_search");
				sb.append("&email=");
				sb.append(Uri.encode(pref.getString("email", "")));
				sb.append("&profile_id=");
				sb.append(bProfileID);
				sb.append("&search_profile_id=");
				sb.append(user.profile_id);
				// Registered users are sent as search_user_id and other entries as contact_id,
				// both carrying user.ID.
				if(user.isUser){
					sb.append("&search_user_id=");
					sb.append(user.ID);
				}else{
					sb.append("&contact_id=");
					sb.append(user.ID);
	
				}
				String url = sb.toString();
				HttpRequests http = new HttpRequests();
				String msg = "";
				try {
					http.httpGetRequest(url);
					String content = http.getContent();
					msg = extractJson(content);
				} catch (JSONException je) {
					je.printStackTrace();
					msg = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException ce) {
					ce.printStackTrace();
					msg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException ie) {
					ie.printStackTrace();
					msg = "Error";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null) pDialog.dismiss();
				pDialog = null;
				if(result!=null){
					if(result.equals("")){
						// Marking the Users and calling notifyDataSetChanged rebinds the card,
						// which then hides its add button.
						user.isMyContact = true;
						notifyDataSetChanged();
						
						String bpName = "";
						for(MyBProfile mbp : bprofileList){
							if(mbp._ID.equals(bProfileID)){
								bpName = mbp.name;
							}
						}
						
						showMessage("Contact added successfully.");
					}else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
				
			}

			// A "success" status gives "", "failed" gives the server's error text, any other
			// status gives "Invalid response", and a missing status throws JSONException.
			private String extractJson(String content) throws JSONException {
				String msg = "Invalid response";
				JSONObject json = new JSONObject(content);
				if(json.getString("status").equals("success")){
					msg = "";
				}else if(json.getString("status").equals("failed")){
					msg = json.getString("error");
				}
				return msg;
			}
		};
		task.execute();
	}
	
	protected void showMessage(String msg) {
		new AlertDialog.Builder(getContext())
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
		.create()
		.show();
	}

	/**
	 * The stored values take effect on views bound after this call.
	 */
	public void setResolution(float columnWidth, float columnHeight, float scale){
		this.columnWidth = columnWidth;
		this.columnHeight = columnHeight;
		this.scale = scale;
	}
	
	/**
	 * Same as the three-argument form but leaves the current scale unchanged.
	 */
	public void setResolution(float columnWidth, float columnHeight){
		this.columnWidth = columnWidth;
		this.columnHeight = columnHeight;
	}
	
	public void setScale(float scale){
		this.scale = scale;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}
	
	/**
	 * Child views looked up once per inflated card and reused on every later bind.
	 */
	public static class Holder{
		private TextView nameView, companyView, titleView, phoneView, mobileView, faxView, emailView, addressView, websiteView;
		private ImageView photoView, paperCardView;
		private View addBtnView;
		public Users item;
	}
}
