/*
 * Shows the approved contacts for the stored email in a sticky-header list, sorted by name, most
 * recent or tag, and first makes sure a profile exists to list them under. onCreateView reads the
 * saved sort mode into the static CURRENT_SORT_MODE and turns it into the sortBy query suffix. It
 * then loads contacts through GetUserList, or, when no profile id or name is stored, runs
 * fetchBucaProfiles, which may lead to promptBucaID and onCreateBUCAID before contacts load. All
 * three adapters share the one userList, so in-place edits are shown by notifying whichever
 * adapter matches the current mode. Shared preferences carry the email, profile id and name
 * between these steps.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.adapters.ContactsByTagListAdapter;
import com.symerio.buca.adapters.ContactsListAdapter;
import com.symerio.buca.adapters.ContactsListMostRecentAdapter;
import com.symerio.buca.customview.SideBar;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsListFragment extends Fragment
{
	private static final String TAG = ContactsListFragment.class.getSimpleName();
	
	private View root;
	
	private StickyListHeadersListView listView;
	private ContactsListAdapter nameAdapter;
	private ContactsListMostRecentAdapter mrAdapter;
	private ContactsByTagListAdapter tagAdapter;
	
	private List<Users> userList = new ArrayList<Users>();
	private SideBar indexBar;
	private String sortBy;
	
	public static final int BY_NAME = 0;
	public static final int BY_MOST_RECENT = 1;
	public static final int BY_HASH_TAG = 2;
	
	/**
	 * Static, so every instance shares it; it is persisted under the "CURRENT_SORT_MODE"
	 * preference key and reloaded in onCreateView.
	 */
	public static int CURRENT_SORT_MODE = BY_NAME;
	/**
	 * Position of the last tapped row; onActivityResult and onUpdateContact overwrite the entry at
	 * this position, so the list must not change order between the tap and the return.
	 */
	private int _index;
	
	private boolean visible = false;
			
	private SharedPreferences pref;
	private ProgressBar progressBar;
	ProgressDialog pDialog;
	
	public static final int USER_VIEW = 2122;
	
	private AlertDialog bucaPrompt;
	/**
	 * The running contact fetch, or null when none runs; getContactList uses null as its go-ahead.
	 */
	private GetUserList getUserList;
	
	private EditText usernameDummyEdit, usernameEdit, profileNameEdit;
	
	public ContactsListFragment()
	{
		// The instance is kept across configuration changes, so userList and a running task
		// survive while the views are inflated again in onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		CURRENT_SORT_MODE = pref.getInt("CURRENT_SORT_MODE", BY_NAME);
		
		root = inflater.inflate(R.layout.contact_list, null);
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		
		listView = (StickyListHeadersListView) root.findViewById(R.id.listview);
		listView.setDivider(getResources().getDrawable(R.drawable.green_divider));
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long position)
			{
				Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
				// The full user, its row index and its email travel as extras; an edited user
				// comes back in onActivityResult under request code USER_VIEW.
				intent.putExtra("user", userList.get(index));
				intent.putExtra("index", index);
				intent.putExtra("email", userList.get(index).email);
				_index = index;
				getActivity().startActivityForResult(intent, USER_VIEW);
			}
		});
		
		indexBar = (SideBar) root.findViewById(R.id.sideBar);
		indexBar.setVisibility(View.GONE);
		// For example BY_MOST_RECENT gives "&sortOn=1&sortBy=desc", which is appended to the
		// contact request so the server does the sorting; an unknown mode leaves sortBy as it was.
		switch (CURRENT_SORT_MODE)
		{
		case BY_NAME:
			sortBy = "&sortOn=0";
			break;
		case BY_MOST_RECENT:
			sortBy = "&sortOn=1&sortBy=desc";
			break;
		case BY_HASH_TAG:
			sortBy = "&sortOn=2";
			break;
		}
		// If no mybuca id is present then no need to make contact list api call
		if (!pref.contains("MYBUCA_ID") || pref.getString("MYBUCA_NAME", "").equals(""))
			fetchBucaProfiles();
		else
			getContactList();
		return root;
	}
		
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cancelling makes onCancelled run instead of onPostExecute, which nulls getUserList so a
		// later getContactList can start a fresh fetch.
		if (getUserList != null && !getUserList.isCancelled())
			getUserList.cancel(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case USER_VIEW:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				Users user = data.getExtras().getParcelable("user");
				// Replacing at the same index keeps the row order; this relies on _index still
				// pointing at the user that was opened.
				userList.remove(_index);
				userList.add(_index, user);
				
				switch (CURRENT_SORT_MODE)
				{
				case BY_NAME:
					if (nameAdapter != null)
						nameAdapter.notifyDataSetChanged();
					break;
				case BY_MOST_RECENT:
					if (mrAdapter != null)
						mrAdapter.notifyDataSetChanged();
					break;
				case BY_HASH_TAG:
					if (tagAdapter != null)
						tagAdapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		}
	}

	public void updateViewData(Users user)
	{
		// Matches by ID; if no entry matches, the list is left as is but the adapter is still
		// notified.
		for (int i=0; i<userList.size(); i++)
		{
			if (user.ID.equals(userList.get(i).ID))
			{
				userList.remove(i);
				userList.add(i, user);
				break;
			}
		}
		
		switch (CURRENT_SORT_MODE)
		{
		case BY_NAME:
			if (nameAdapter != null)
				nameAdapter.notifyDataSetChanged();
			break;
		case BY_MOST_RECENT:
			if (mrAdapter != null)
				mrAdapter.notifyDataSetChanged();
			break;
		case BY_HASH_TAG:
			if (tagAdapter != null)
				tagAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	public void removeUserViewData(String userID)
	{
		for (Users user : userList)
		{
			if (user.ID.equals(userID)) {
				// The break right after removing stops the for-each from advancing its iterator
				// over the changed list, which would throw ConcurrentModificationException.
				userList.remove(user);
				break;
			}
		}
		switch (CURRENT_SORT_MODE)
		{
		case BY_NAME:
			if (nameAdapter != null)
				nameAdapter.notifyDataSetChanged();
			break;
		case BY_MOST_RECENT:
			if (mrAdapter != null)
				mrAdapter.notifyDataSetChanged();
			break;
		case BY_HASH_TAG:
			if (tagAdapter != null)
				tagAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	public void setSortViewMode(int mode)
	{
		// Persisted so the next onCreateView restores it; changeSortList then refetches because
		// ordering comes from the server.
		CURRENT_SORT_MODE = mode;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("CURRENT_SORT_MODE", CURRENT_SORT_MODE);
		editor.commit();
		changeSortList();
	}
	
	public void getContactList()
	{	
		// Only one fetch runs at a time; calls while one is running are ignored until
		// onPostExecute or onCancelled clears the field.
		if (null == getUserList)
		{
			getUserList = new GetUserList();
			getUserList.execute();
		}
	}
	
	private void getNameView()
	{
		nameAdapter = new ContactsListAdapter(this, userList);
		listView.setAdapter(nameAdapter);
		// Only name mode connects the side index bar to the list and adapter.
		indexBar.setListView(listView);
		indexBar.setAdapter(nameAdapter);
	}
	
	private void getTagView()
	{
		tagAdapter = new ContactsByTagListAdapter(this, userList);
		listView.setAdapter(tagAdapter);
	}
	
	private void getMostRecentView()
	{
		mrAdapter = new ContactsListMostRecentAdapter(this, userList);
		listView.setAdapter(mrAdapter);
	}

	public void onUpdateContact(Users user)
	{		
		userList.remove(_index);
		userList.add(_index, user);
		
		switch (CURRENT_SORT_MODE)
		{
		case BY_NAME:
			if (nameAdapter != null)
				nameAdapter.notifyDataSetChanged();
			break;
		case BY_MOST_RECENT:
			if (mrAdapter != null)
				mrAdapter.notifyDataSetChanged();
			break;
		case BY_HASH_TAG:
			if (tagAdapter != null)
				tagAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * No local sorting happens: the mode only picks the server sort parameter, and the whole list
	 * is reloaded.
	 */
	public void changeSortList()
	{
		switch (CURRENT_SORT_MODE)
		{
		case BY_NAME:
			sortBy = "&sortOn=0";
			break;
		case BY_MOST_RECENT:
			sortBy = "&sortOn=1&sortBy=desc";
			break;
		case BY_HASH_TAG:
			sortBy = "&sortOn=2";
			break;
		}
		getContactList();
	}
	
	private class GetUserList extends AsyncTask<Void, Void, String>
	{
		/**
		 * Filled on the background thread and merged into userList only in onPostExecute, so the
		 * list the adapters read is never touched off the main thread.
		 */
		private List<Users> tempList = new ArrayList<Users>();
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The blocking dialog appears only while the fragment is visible; the inline progress
			// bar is always shown.
			if (isVisible())
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			
			progressBar.setVisibility(View.VISIBLE);
			// Emptied before the request, so the list shows no rows while loading.
			userList.clear();
			switch (CURRENT_SORT_MODE)
			{
			case BY_NAME:
				if (nameAdapter != null)
					nameAdapter.notifyDataSetChanged();
				break;
			case BY_MOST_RECENT:
				if (mrAdapter != null)
					mrAdapter.notifyDataSetChanged();
				break;
			case BY_HASH_TAG:
				if (tagAdapter != null)
					tagAdapter.notifyDataSetChanged();
				break;
			}
		}
		
		protected String doInBackground(Void... params)
		{
			HttpRequests httpUtils = new HttpRequests();
			String result = null;
			try
			{
				if (getUserList != null && getUserList.isCancelled())
					return result;
				// Only the email is URL-encoded; the profile id and the sortBy suffix are appended
				// as they are.
				String urlPath = "http://api.contacts.example/jsonService/index.php?action=get_usercontact_approved&email=" + URLEncoder.encode(pref.getString("email", ""), "UTF-8") + "&profile_id=" + pref.getString("MYBUCA_ID", "") + sortBy;
				httpUtils.httpGetRequest(urlPath);
				String response = httpUtils.getContent();
				result = extractJson(response);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// Errors come back as message text that onPostExecute shows as a toast; "" means
				// success and null means the task was cancelled.
				result = getString(R.string.json_parsing_error);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				result = getActivity().getString(R.string.client_protocol_error);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "Error";
			}
			return result;
		}
		
		protected void onCancelled()
		{
			super.onCancelled();
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			progressBar.setVisibility(View.GONE);
			getUserList = null;
		}
		
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			progressBar.setVisibility(View.GONE);
			// Cleared before anything else so a new fetch can be started from here on.
			getUserList = null;
			userList.addAll(tempList);
			if (result != null)
			{
				// The index bar is hidden for every mode, then shown again only in name mode.
				indexBar.setVisibility(View.GONE);
				// A new adapter is built on each load and replaces the one attached to the list.
				switch (CURRENT_SORT_MODE)
				{
				case BY_NAME:
					getNameView();
					indexBar.setVisibility(View.VISIBLE);
					break;
				case BY_MOST_RECENT:
					getMostRecentView();
					break;
				case BY_HASH_TAG:
					getTagView();
					break;
				default:
					break;
				}
				listView.invalidate();
				// A non-empty result is an error message; on success the result is "" and no toast
				// appears.
				if (!result.equals(""))
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
			}
		}

		// Returns null when the task was cancelled while parsing
		private String extractJson(String content) throws JSONException
		{
			String result = null;
			if (getUserList != null && getUserList.isCancelled())
				return result;
			// The response must hold a user_profile array; its first entry, the user's own
			// profile, heads the list, followed by contact_list entries in server order. A missing
			// key throws JSONException, which doInBackground turns into the parsing error message.
			JSONObject obj = new JSONObject(content);
			tempList.add(BUCAUtil.jsonUserToUsers(obj.getJSONArray("user_profile").getJSONObject(0)));
			if (obj.has("contact_list"))
			{
				JSONArray jarr = obj.getJSONArray("contact_list");
				for (int i=0; i<jarr.length(); i++)
				{
					// Checked for each entry so a long list stops soon after cancellation;
					// returning null skips the adapter rebuild and the toast.
					if (getUserList != null && getUserList.isCancelled())
						return result;
					tempList.add(BUCAUtil.jsonUserToUsers(jarr.getJSONObject(i)));
				}
			}
			result = "";
			return result;
 		}
	}
	
	/*
	 * Fetches the user's BUCA profiles and stores the first non-pending one
	 */
	private void fetchBucaProfiles()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(Void... params)
			{
				String response = "";
				HttpRequests request = new HttpRequests();
				try
				{
					String urlPath = "http://api.contacts.example/jsonService/index.php?action=get_bucaprofileplan&email=" + URLEncoder.encode(pref.getString("email", ""), "UTF-8");
					request.httpGetRequest(urlPath);
					response = request.getContent();
					response = extractJson(response);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					response = getActivity().getString(R.string.json_parsing_error);
				}
				catch (ClientProtocolException e1)
				{
					e1.printStackTrace();
					response = getActivity().getString(R.string.client_protocol_error);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					response = "Error";
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				if (result != null)
				{
					// "" means at least one profile came back; the prompt still appears when no
					// name was stored, for example because the first profile was pending.
					if (result.equals(""))
					{
						if (pref.getString("MYBUCA_NAME", "").equals(""))
						{
							promptBucaID();
						}
						else
						{
							getContactList();
						}
					}
					else
					{
						Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}
			
			private String extractJson(String content) throws JSONException
			{
				// Kept when the array is empty, so an account with no profiles gets this toast
				// instead of the prompt.
				String response = "Invalid response";
				L.e("Contact list :: " + content);
				JSONArray jsonArr = new JSONArray(content);
				if (jsonArr.length() > 0)
				{
					MyBProfile mbp;
					JSONObject json = jsonArr.getJSONObject(0);
					mbp = BUCAUtil.myBUCAJsonToObject(json);
					response = "";
					// Only the first profile is checked; if it is pending nothing is stored, yet
					// response stays "" and the caller prompts for a new id.
					if (!mbp.isPending)
					{
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("MYBUCA_ID", mbp._ID);
						editor.putString("MYBUCA_NAME", mbp.name);
						editor.putString("CONTACTS_LENGTH", mbp.contacts);
						editor.putBoolean("IS_TICKER", mbp.tickers);
						editor.putBoolean("IS_PUBLIC", mbp.isPublic);
						// Resets the sort mode only in preferences; the static CURRENT_SORT_MODE
						// keeps its value until the next onCreateView.
						editor.putInt("CURRENT_SORT_MODE", ContactsListFragment.BY_NAME);
						editor.putInt("mybuca_length", jsonArr.length());
						editor.commit();
					}
				}
				return response;
			}
			
		}.execute();
	}
	
	// These 2 methods are prompt the user to enter his unique buca id
	private void promptBucaID()
	{
		// The dialog is built once and reused; the fields are reset below before every show.
		if (bucaPrompt == null)
		{
			View view = getActivity().getLayoutInflater().inflate(R.layout.prompt_buca_id, null);
			usernameDummyEdit = (EditText) view.findViewById(R.id.username_dummy);
			usernameDummyEdit.setVisibility(View.VISIBLE);
			usernameEdit = (EditText) view.findViewById(R.id.username);
			profileNameEdit = (EditText) view.findViewById(R.id.profileName);
			
			// The OK button gets a null listener here and onShow installs its own click handler,
			// so pressing OK never closes the dialog by itself; it closes only after a successful
			// reply in onCreateBUCAID, and it cannot be cancelled.
			bucaPrompt = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.create_bucaid_dialog_title)).setMessage(getString(R.string.create_bucaid_dialog_label))
			.setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
			bucaPrompt.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					Button b = bucaPrompt.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String bucaId = usernameEdit.getText().toString().trim();
							String profileName = profileNameEdit.getText().toString().trim();
							if (BUCAUtil.onBUCAIDVerify(bucaId))
							{
								// The id must start with a lowercase letter followed by lowercase
								// letters, digits, '.', '_', '|' or '-'; "jane.doe" passes while
								// "Jane" and "1jane" fail.
								Pattern pattern = Pattern.compile("^[a-z][a-z0-9._|-]*$");
								Matcher matcher = pattern.matcher(bucaId);
								if (!matcher.matches())
								{
									usernameEdit.requestFocus();
									usernameEdit.setError(getString(R.string.invalid_bucaid_character_msg));
								}
								else
								{
									if (!TextUtils.isEmpty(profileName))
									{										
										// The id is stored and sent with the "@" prefix that the
										// dummy field shows in front of it.
										bucaId = "@" + bucaId;
										onCreateBUCAID(bucaId, profileName);
									}
									else
									{
										profileNameEdit.requestFocus();
										profileNameEdit.setError("Enter Profile Name");
									}
								}
							}
							else
							{
								usernameEdit.requestFocus();
								usernameEdit.setError("Invalid BUCAID");
							}
						}
					});
				}
			});
		}
		usernameDummyEdit.setText("@");
		usernameEdit.setText("");
		profileNameEdit.setText("");
		bucaPrompt.show();
		usernameEdit.requestFocus();
	}

	private void onCreateBUCAID(final String bucaId, final String profileName)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params)
			{
				String response;
				HttpRequests request = new HttpRequests();
				try
				{
					// Sends the current MYBUCA_ID, which is an empty string when none is stored.
					request.onCreateBUCAID(pref.getString("email", ""), bucaId, pref.getString("MYBUCA_ID", ""), profileName);
					String content = request.getContent();
					response = parseJson(content);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					response = getActivity().getString(R.string.client_protocol_error);
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
					response = "Error";
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					response = "Error";
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					response = getActivity().getString(R.string.json_parsing_error);
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// On "" the dialog closes and contacts load; any other text is set as the error on
				// the username field and the dialog stays open for another try.
				if (result.equals(""))
				{
					bucaPrompt.dismiss();
					progressBar.setVisibility(View.GONE);
					getContactList();
				}
				else
				{
					usernameEdit.requestFocus();
					usernameEdit.setError(result);
					progressBar.setVisibility(View.GONE);
				}
			}
			
			private String parseJson(String content) throws JSONException
			{
				// Returned when the status is neither "failed" nor "success".
				String result = "Invalid Server response";
				JSONObject json = new JSONObject(content);
				String status = json.getString("status");
				if (status.equalsIgnoreCase("failed"))
				{
					result = json.getString("error");
				}
				else if (status.equalsIgnoreCase("success"))
				{
					SharedPreferences.Editor editor = pref.edit(); 
					// Stores both the id the user typed and the id the server returns as buca_id.
					editor.putString("buca_id", bucaId);
					editor.putString("default_buca_id", json.getString("buca_id"));
					editor.putString("MYBUCA_NAME", profileName);
					editor.putBoolean("IS_TICKER", true);
					editor.commit();
					result = "";
				}
				return result;
			}
			
		}.execute();
	}
}
