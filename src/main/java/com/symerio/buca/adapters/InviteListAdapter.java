/*
 * Shows received invitations as rows with accept and decline buttons, and sends the chosen answer
 * to the JSON service. Decline posts the answer at once through onAccepting. Accept first runs
 * fetchBucaProfiles, which loads the user's non-pending profiles into bprofileList and builds
 * matching labels in bProfile. With exactly one profile, its id goes straight into bProfileID;
 * otherwise promptProfileSelect lets the user pick one before onAccepting sends it. The shared
 * fields bprofileList, bProfile and bProfileID are written early on that path and read later, so
 * these steps must run in this order.
 */
package com.symerio.buca.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.InvitedListActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Invitation;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteListAdapter extends ArrayAdapter<Invitation>{

	/**
	 * Same list the ArrayAdapter holds, read by position in getView.
	 */
	private List<Invitation> list = new ArrayList<Invitation>();
	/**
	 * Profiles the user may accept into. It is cleared before each fetch and filled in the
	 * background, and index i matches bProfile[i] and item i of the picker.
	 */
	private List<MyBProfile> bprofileList = new ArrayList<MyBProfile>();
	private LayoutInflater inflate;
	private int resource;
	private final String TAG = "InviteListAdapter";
	/**
	 * Default preferences; the stored "email" entry identifies the user in both requests and is
	 * sent empty if absent.
	 */
	private SharedPreferences pref;
	/**
	 * Progress dialog of onAccepting, dismissed and set to null when the request ends.
	 */
	private ProgressDialog pDialog;
	private String bProfile[];
	/**
	 * Receiver profile id sent with the answer. It is set from the fetched list before an accept
	 * and is left as it was for a decline.
	 */
	private String bProfileID;
	

	public InviteListAdapter(Context context, int resource, List<Invitation> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resource = resource;
		this.inflate = LayoutInflater.from(context);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null){
			convertView = inflate.inflate(resource, null);
			Holder holder = new Holder();
			holder.acceptBtn = convertView.findViewById(R.id.accept_btn);
			holder.declineBtn = convertView.findViewById(R.id.decline_btn);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.noteView = (TextView) convertView.findViewById(R.id.notes);
			
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					fetchBucaProfiles(v);
					
				}
			});
			holder.declineBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                   onAccepting(v, false);
					
				}
			});
			
			convertView.setTag(holder);
		}
		
		Holder holder = (Holder) convertView.getTag();
		holder.nameView.setText("Name: "+list.get(position).sender_name);
		holder.noteView.setText(list.get(position).sender_note);
		holder.acceptBtn.setTag(list.get(position));
		holder.declineBtn.setTag(list.get(position));
		
		return convertView;
	}
	
	private class Holder{
		
		View acceptBtn;
		View declineBtn;
		
		TextView nameView;
		TextView noteView;
		
	}
	
	/**
	 * Sends accept or decline for the invitation tagged on the button v. An empty result string
	 * means success; anything else is an error text shown as a toast.
	 */
	protected void onAccepting(View v, boolean isAccept) {
       
       new AsyncTask<Void, Void, String>(){
    	   
    	   private Invitation invite;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			pDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
			
			// Read on the UI thread before the background step uses it.
			invite = (Invitation) v.getTag();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			
			HttpRequests requests =  new HttpRequests();
			try {
				StringBuilder url = new StringBuilder()
				.append("https://www.service-host.example/jsonService/index.php")
				.append("?action=accept_user_invitation")
				.append("&email=").append(encodeParam(pref.getString("email", "")))
				.append("&sender_user_id=").append(encodeParam(invite.sender_userID))
				.append("&is_accept=").append(isAccept ? "1" : "0")
				.append("&sender_profile_id=").append(encodeParam(invite.sender_profileID))
				.append("&receiver_profile_id=").append(encodeParam(bProfileID))
				
				;
				
				requests.httpGetRequest(url.toString());
				String jStr = requests.getContent();
				// A body of the text null counts as success. Otherwise status success maps to
				// empty, status failed maps to the server's error field, and any other status maps
				// to "Invalid response"; a missing field throws JSONException.
				if(jStr.equals("null"))
					msg= "";
				else{
					JSONObject json = new JSONObject(jStr);
					msg = json.getString("status")
							.equals("success") ? "" : 
								(json.getString("status")
										.equals("failed")? 
										json.getString("error") :"Invalid response");
				}
				
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				msg = getContext().getString(R.string.client_protocol_error);
				
			} catch (IOException e) {
				e.printStackTrace();
				msg = "Error";
			} catch (JSONException e) {
				e.printStackTrace();
				msg = getContext().getString(R.string.json_parsing_error);
			}
			
			
			return msg;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			
			if(pDialog != null){
				pDialog.dismiss();
			}
			
			pDialog = null;
			
			// On success the list is reloaded through InvitedListActivity, so the adapter's
			// context must be that activity or the cast throws.
			if(result.equals("")){
			String msg = getContext().getString(R.string.invitation_accepted_msg);
				if(!isAccept){
					msg = getContext().getResources().getString(R.string.invitation_declined_msg);
				}
				Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				((InvitedListActivity)getContext()).getInvitedRequestList();
			}
			else
				Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
			
		}
       } .execute();
		
		
	}
	
	
	/**
	 * Loads the user's profiles for the accept path, then hands over either to onAccepting or to
	 * the picker.
	 */
	private void fetchBucaProfiles(final View v){
		new AsyncTask<Void, Void, String>(){

			// Its own dialog, separate from the outer pDialog used by onAccepting.
			private ProgressDialog pDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MYBUCAS profile list...");
				bprofileList.clear();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				
				HttpRequests nreq = new HttpRequests();
				
				try {
					StringBuilder url = new StringBuilder()
					.append("https://www.service-host.example/jsonService/index.php")
					.append("?action=get_bucaprofileplan")
					.append("&").append("email").append("=").append(encodeParam(pref.getString("email", "")))
					;
					
					nreq.httpGetRequest(url.toString());
					
					msg = extractJson(nreq.getContent());
					
				}  catch (JSONException e) {
					e.printStackTrace();
					msg = getContext().getString(R.string.json_parsing_error);
				}catch (ClientProtocolException e) {
					e.printStackTrace();
					msg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					msg = "Error";
				}
				
				
				return msg;
			}
			
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				
				if(pDialog != null)
					pDialog.dismiss();
				
				pDialog = null;
				
				if(result != null){
					
					if(result.equals("")){
						
						// Builds one label per profile as name (totalContact/contacts); for
						// example, name Sales with 3 and 10 gives "Sales (3/10)".
						bProfile = new String[bprofileList.size()];
						for(int i=0;i<bprofileList.size();i++){
							MyBProfile mbp = bprofileList.get(i);
							bProfile[i] = mbp.name+" ("+mbp.totalContact+"/"+mbp.contacts + ")";
						}
						
						// One profile needs no choice; zero or several profiles open the picker.
						if(bprofileList.size() == 1){
							bProfileID = bprofileList.get(0)._ID;
							onAccepting(v, true);
						}
						else{
							promptProfileSelect(v);
						}
							
					}
					else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
						
				}
				else
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				
				
				
			}
			
			// Parses a JSON array of profiles and keeps only those not pending. It returns empty
			// on success, while bad JSON throws and becomes the parsing error message.
			private String extractJson(String jStr) throws JSONException{
				JSONArray jsonArr = new JSONArray(jStr);
				
				for(int i=0;i<jsonArr.length();i++){
					JSONObject json = jsonArr.getJSONObject(i);
					MyBProfile mbp = BUCAUtil.myBUCAJsonToObject(json);
					
					if(!mbp.isPending)
						bprofileList.add(mbp);
				}
				
				return "";
			}

		}.execute();
	}
	
	/**
	 * Lists the labels in bProfile. Tapping item which takes the id at the same index of
	 * bprofileList, which matches because both were built in the same order.
	 */
	protected void promptProfileSelect(final View v) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
		ab.setTitle("Select MyBUCA Profile").setItems(bProfile, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bProfileID = bprofileList.get(which)._ID;
				onAccepting(v, true);
			}
		});
		
		ab.create().show();
		
	}
	
	/**
	 * URL-encodes any value as UTF-8 for a query parameter; String.valueOf turns null into the
	 * text null rather than failing.
	 */
	private static String encodeParam(Object value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	

}
