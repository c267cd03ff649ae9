/*
 * Shows the signed-in user's approved contacts as a grid of cards, loads them from the server in a
 * background task, and lets the user act on the selected cards: send a text, send an email, invite
 * to an event, assign or create a tag, add a note, or export them as vCards. onCreateView builds
 * the grid and its buttons, sizes the columns through createInitView and starts GetUserList.
 * GetUserList fills userList, which the adapter, the button handlers and the drag-reorder code all
 * read and change in place. A pinch changes the column count within a range that depends on the
 * device, and a long press enables drag mode, in which dropping one card on another reorders
 * userList and sends the new order to the server. Fields such as pDialog, emailIDs, msgNumber,
 * contactIDs and _index carry state from one step of an action to the next, so each collecting
 * step must run before the step that reads it.
 */
package com.symerio.buca.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symerio.buca.AddEventActivity;
import com.symerio.buca.BucaMainTabActivity;
import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.adapters.ContactsCollectionAdapter;
import com.symerio.buca.model.Tags;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsCollectionFragment extends Fragment {
	private static final String TAG = ContactsCollectionFragment.class.getSimpleName();
	private SharedPreferences pref;
	private GridView gridView;
	private ProgressDialog pDialog;
	/**
	 * Backing list shared with the adapter. GetUserList clears and refills it, drag-and-drop
	 * reorders it in place, and every action button scans it for cards whose isSelected flag is
	 * set.
	 */
	private List<Users> userList = new ArrayList<Users>();
	private boolean isTablet;
	private GestureDetector gestureDetector;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private ProgressBar progressBar;
	
	/**
	 * Request code for the contact details screen. It is passed to the host activity's
	 * startActivityForResult, so the activity, not this fragment, receives the result.
	 */
	private static final int USER_VIEW = 2122;
	private float oldcolumnWidth;
	private Point outDisplay = new Point();
	private float scale = 1.0f;
	/**
	 * Height-to-width ratio of the card dimension resources. Keeping it lets the card height
	 * follow any new column width.
	 */
	private float ratio;
	private float columnHeight;
	private float columnWidth;
	private Display display;
	/**
	 * These column defaults are replaced by createInitView with tablet values (2 to 4) or phone
	 * values (1 to 3).
	 */
	private int numColumn = 4;
	private int initNumColumn = 4;
	private float tempWidth;
	private ContactsCollectionAdapter adapter;
	private int minNumColumn = 1;
	private int maxNumColumn = 4;
	
	/**
	 * Set on a long press and cleared by cancelDragMode or stopDragFeature. While it is true,
	 * pinch scaling is ignored and a touch-down on a card starts a drag.
	 */
	public boolean isDragMode = false;
	
	/**
	 * Tag cache. showTagList fetches it only when it is empty, getTagList clears it before
	 * refetching, and onCreatingTag appends new tags so reopening the list shows them.
	 */
	private List<Tags> tagList = new ArrayList<Tags>();
	/**
	 * The create-tag dialog is built once and reused. Its cancel listener is also created once, so
	 * it reads the current contact ids from createTagContactId instead of capturing them.
	 */
	private AlertDialog createTagDialog;
	private String createTagContactId;

	private EditText createTagEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters here: the adapter must exist before createInitView pushes the column
		// count and card size into it, and root and progressBar must be set before
		// getContactCollection starts a task that touches them.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		isTablet = CompatibilityUtil.isTablet(getActivity());
		root = inflater.inflate(R.layout.contact_collection,null);
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		gridView = (GridView) root.findViewById(R.id.gridview);
		
		gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
		mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
		// One touch listener feeds both the tap/long-press detector and the pinch detector (see
		// touchListener).
		gridView.setOnTouchListener(touchListener);
		
        // The adapter wraps userList itself, so changing the list and then calling
        // notifyDataSetChanged is enough to refresh the grid.
        adapter = new ContactsCollectionAdapter(getActivity(),R.layout.card_view_item, userList);
        gridView.setAdapter(adapter);
        
        root.findViewById(R.id.message_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Messaging is offered only when the SIM reports a ready state.
				if (isTelephonyEnabled()) {
					onConfirmNumber();
				} else {
					showMsg("Messaging app is not available in device."); 
				}
			}

			
		});
        
        root.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Argument 1 sends an email and argument 2 opens the event screen; the event
				// button below passes 2.
				onConfirmEmail(1);
			}
		});
        root.findViewById(R.id.event_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onConfirmEmail(2);
			}
		});
        root.findViewById(R.id.assign_tag).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Joins the IDs of the selected cards with commas. For example, selected IDs 7 and
				// 9 give "7,9,", which is trimmed to "7,9".
				StringBuilder idsb = new StringBuilder();
				for (int i = 0; i < userList.size(); i++) {
					if (userList.get(i).isSelected) {
						idsb.append(userList.get(i).ID).append(",");
					}
				}
				String contactId = idsb.toString();
				// An empty string means nothing was selected. The trailing comma is cut only after
				// this check, because substring on an empty string would throw.
				if (!contactId.equals("")) {
					contactId = contactId.substring(0, contactId.length() - 1); 
					showTagList(contactId);
				} else {
					showMsg(getString(R.string.please_select_contact));
				}
			}
		});
        
        root.findViewById(R.id.notes_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The names are collected in the same order as the IDs, so both comma lists line
				// up one-to-one.
				StringBuilder idsb = new StringBuilder();
				StringBuilder namesb = new StringBuilder();
				for (int i = 0; i < userList.size(); i++) {
					if (userList.get(i).isSelected) {
						idsb.append(userList.get(i).ID).append(",");
						namesb.append(userList.get(i).fullName).append(",");
					}
				}
				String contactId = idsb.toString();
				String contacts = namesb.toString();
				if (!contactId.equals("")) {
					contactId = contactId.substring(0, contactId.length() - 1); 
					contacts = contacts.substring(0, contacts.length() - 1);
					promptForNoteText(contactId,contacts);
				} else {
					showMsg(getString(R.string.please_select_contact));
				}
			}
		});
        
        root.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exportMultipleVCard();
			}
		});
		createInitView();
		Log.e(TAG, "FROM CONTACT GRID FRAGMENT ONCREATEVIEW");
		getContactCollection();
		
		return root;
	}
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Refreshes the list each time the page becomes visible, but only once the view exists.
        // getContactCollection ignores the call while an earlier fetch is still running.
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser && root != null) {
        	Log.e(TAG, "FROM CONTACT GRID FRAGMENT setUserVisibleHint root is not null");
        	getContactCollection();
        }
    }
	
	private void createInitView() {
		// Tablets allow 2 to 4 columns. Phones allow 1 to 3, and their pinch ceiling MAX_SCALE is
		// lowered to 2 so the integer scale steps fit that range.
		if (isTablet) {
			numColumn = 4;
			initNumColumn = numColumn;
			minNumColumn = 2;
			maxNumColumn = 4;
		} else {
			minNumColumn = 1;
			maxNumColumn = 3;
			numColumn = 3;
			initNumColumn = numColumn;
			MAX_SCALE = 2f;
		}
		// Resets the pinch state so the next pinch starts from factor 1, with numColumn back at
		// initNumColumn.
		prevNumColumn = 0;
		mScaleFactor = 1f;
		
		display = getActivity().getWindowManager().getDefaultDisplay();
		display.getSize(outDisplay);
		columnWidth = getResources().getDimension(R.dimen.grid_card_size_width);
		columnHeight = getResources().getDimension(R.dimen.grid_card_size_height);
		oldcolumnWidth = columnWidth;
		
		baseColumnWidth = columnWidth;
		ratio = columnHeight / columnWidth;
		// The column width is the screen width divided by the column count, using integer
		// division, minus a 10 px gap. For example, 1080 px across 3 columns gives tempWidth 360,
		// columnWidth 350 and columnHeight 350 × ratio.
		tempWidth = outDisplay.x / numColumn;
		columnWidth = tempWidth - 10;
		columnHeight = columnWidth * ratio;
		
		adapter.setNumColumns(numColumn);
        // Setting the adapter again forces the grid to rebind its cards with the new column count.
        gridView.setAdapter(adapter);
        gridView.setNumColumns(numColumn);
        
		gridView.setColumnWidth((int)columnWidth);
		adapter.setResolution(columnWidth, columnHeight, scale);
		gridView.invalidateViews();
	}
	
	/**
	 * Show list of tag on dialog. 
	 * @param contactId
	 * Provide the contact ID to assign tag to those contact.
	 */
	protected void showTagList(String contactId) {
		// Fetches tags only when the cache is empty. On success, getTagList opens the selection
		// dialog itself.
		if(tagList.size() == 0){
			getTagList(contactId);
		}else {
			showTagListDialog(contactId);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling GetUserList leads to its onCancelled, which clears the getUserList reference
		// so that a later getContactCollection can start a new fetch.
		if (getUserList != null && !getUserList.isCancelled()) {
			getUserList.cancel(true);
		}
	}
	/**
	 * Get list of tags from server.
	 * @param contactId
	 */
	private void getTagList(final String contactId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
				// The cache is cleared before the fetch so that refetching does not duplicate
				// entries.
				tagList.clear();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.contacts-service.example/jsonService/index.php?action=get_tags&email=" 
				+ Uri.encode(pref.getString("email", ""));
				Log.e("url", url);
				HttpRequests request = new HttpRequests();
				String s = "";
				try {
					request.httpGetRequest(url);
					// extractJson returns "" on success. Each failure path instead returns a
					// message, which onPostExecute shows as a toast.
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					s = getActivity().getString(R.string.client_protocol_error);
				} catch (IOException e1) {
					e1.printStackTrace();
					s = "Error";
				} catch (final JSONException e1) {
					e1.printStackTrace();
					s = getString(R.string.json_parsing_error);
				}
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// If the server returns no tags, the result is "" and nothing is shown.
				if (tagList.size() > 0) {
					showTagListDialog(contactId);
				} else {
					if (!result.equals("")) {
						Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Expects a JSON array of objects, each with tag_id and tag_name. A missing key throws
			// JSONException, which yields the parsing-error message.
			private String extractJson(String content) throws JSONException {
				JSONArray jarr = new JSONArray(content);
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject json = jarr.getJSONObject(i);
					Tags tag = new Tags();
					tag.tagId = json.getString("tag_id");
					tag.tagName = json.getString("tag_name");
					tagList.add(tag);
				}
				return "";
			}
		}.execute();
	}
	
	/**
	 * Show fetched list of tags from server.
	 * @param contactId
	 */
	private void showTagListDialog(final String contactId) {
		// The index of each dialog item equals its index in tagList, and assigningTag uses that
		// index to look up the tag id.
		String[] items = new String[tagList.size()];
		for (int i = 0; i < tagList.size(); i++) {
			items[i] = tagList.get(i).tagName;
		}
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.select_tag_dialog_title))
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				assigningTag(contactId,which);
			}
		}).setPositiveButton(R.string.create_tag_dialog_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showCreateTagDialog(contactId);
			}
		})
		.setNegativeButton("Cancel", null)
		.create().show();
	}
	
	/**
	 * Show Create tag alert dialog.
	 * It show the tag creation dialog.
	 * <br> 1) if tapped on cancel button it again show the tag list.
	 * <br> 2) if tapped on create button it create a tag on server.
	 * @param contactId
	 */
	private void showCreateTagDialog(final String contactId) {
		createTagContactId = contactId;
		// The dialog is built lazily on first use. Later calls only reset its text and error, then
		// show it again.
		if (createTagDialog == null) {
			createTagEdit = new EditText(getActivity());
			createTagEdit.setSingleLine(true);
			createTagDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.create_tag_dialog_title))
			.setView(createTagEdit)
			.setPositiveButton("Create", null)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showTagListDialog(createTagContactId);
				}
			})
			.create();
		}
		// The show listener is set again on every call so that the button handler captures this
		// call's contactId.
		createTagDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = createTagDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String tag = createTagEdit.getText().toString().trim();
						if (tag.isEmpty()) {
				            createTagEdit.requestFocus();
				            createTagEdit.setError("Cannot create Tag with empty value");
				        } else {
				        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				        		      Context.INPUT_METHOD_SERVICE);
				        	imm.hideSoftInputFromWindow(createTagEdit.getWindowToken(), 0);
				        	createTagDialog.dismiss();
				        	onCreatingTag(contactId, tag);
				        }
					}
				});
			}
		});
		
		// Clears any text and error left from the previous time the dialog was shown.
		createTagEdit.setText("");
		createTagEdit.setError(null);
		createTagDialog.show();
	}
	
	/**
	 * On creating tag.
	 * Creates a new tag by given tag name on server.
	 * @param contactId
	 * @param tag
	 * Name of tag
	 */
	protected void onCreatingTag(final String contactId, final String tag) {
		// This task has its own pDialog field, which hides the fragment's shared pDialog.
		new AsyncTask<Void, Void, String>() {
			
			ProgressDialog pDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String email = pref.getString("email", "");
				// This URL is only logged. The request itself is sent by onNewTag with the email
				// and the tag name.
				String url = "http://www.contacts-service.example/jsonService/index.php?action=add_tags&email=" 
				+ Uri.encode(email) + "&tag_name=" + tag;
				Log.e("url", url);
				HttpRequests request = new HttpRequests();
				String s = "";
				try {
					request.onNewTag(email,tag);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					s = getString(R.string.client_protocol_error);
				} catch (IOException e1) {
					e1.printStackTrace();
					s = "Error";
				} catch (final JSONException e1) {
					e1.printStackTrace();
					s = getString(R.string.json_parsing_error);
				}
				return s;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// An empty result means extractJson already appended the new tag to tagList, so
				// reopening the list dialog includes it.
				if (result.equals("")) {
					adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), "New tag created", Toast.LENGTH_SHORT).show();
					showTagListDialog(contactId);
				} else {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				}
			}
			// "success" adds the tag with the id returned by the server. "failed" with an error
			// field returns the server's text. Any other reply returns a generic message, and a
			// missing status throws JSONException.
			private String extractJson(String content) throws JSONException {
				String s ;
				JSONObject json = new JSONObject(content);
				if (json.getString("status").equalsIgnoreCase("success")) {
					Tags _tag = new Tags();
					_tag.tagId = json.getString("tag_id");
					_tag.tagName = tag;
					tagList.add(_tag);
					s = "";
				} else {
					if (json.getString("status").equalsIgnoreCase("failed") && json.has("error")) {
						s = json.getString("error");
					} else {
						s = "Invalid response from server";
					}
				}
				return s;
			}
		}.execute();
	}
	/**
	 * Method is used for assigning tag to a contacts.
	 * @param contactId
	 * The selected contacts ID is used for assigning tag to these ID's.
	 * @param tagIndex
	 * Index of the selected tag in the list of tags.
	 */
	protected void assigningTag(final String contactId, final int tagIndex) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.contacts-service.example/jsonService/index.php?action=assign_contact_tags&contact_id=" 
				+ contactId + "&tag_id=" + tagList.get(tagIndex).tagId;
				Log.e("ContactColl", "Tag url " + url);
				HttpRequests request = new HttpRequests();
				String s = "";
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					s = getActivity().getString(R.string.client_protocol_error);
				} catch (IOException e1) {
					e1.printStackTrace();
					s = "IO error";
				} catch (final JSONException e1) {
					e1.printStackTrace();
					s = getString(R.string.json_parsing_error);
				}
				return s;
			}
			// Returns the server's status text as it is. onPostExecute shows that text and reloads
			// the contacts only when it equals "Tag assigned successfully.", ignoring case.
			private String extractJson(String content) throws JSONException {
				Log.e("resp",content);
				String s = "";
				JSONObject json = new JSONObject(content);
				if (json.has("status")) {
					s = json.getString("status");
				} else {
					s = "Invalid response from server";
				}
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				showMsg(result);
				if (result.equalsIgnoreCase("Tag assigned successfully.")) {
					// Reloads the grid so the cards show the newly assigned tags.
					getContactCollection();
				}
			}
		}.execute();
	}
	/**
	 * Exports the vCards of all selected contacts to a file.
	 */
	protected void exportMultipleVCard() {
		// Builds one vCard per selected contact, each followed by a newline, and passes the
		// combined text with the stored email to createVCardFile.
		StringBuilder vCardBuild = new StringBuilder();
		boolean isSelect = false;
		for (int i = 0; i < userList.size(); i++) {
			if(userList.get(i).isSelected){
				isSelect = true;
				vCardBuild.append(BUCAUtil.generateVCard2(getActivity(), userList.get(i))).append("\n");
			}
		}
		String vCard = vCardBuild.toString();
		if (!vCard.equals("")) {
			BUCAUtil.createVCardFile(getActivity(), pref.getString("email", ""),vCard);
		}
		// isSelect tracks whether anything was selected, separately from whether the vCard text is
		// empty.
		if(!isSelect){
			showMsg(getString(R.string.please_select_contact));
		}
	}
	
private boolean isTelephonyEnabled(){
		
		// Returns true only when a TelephonyManager exists and the SIM is ready.
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if(tm.getSimState()==TelephonyManager.SIM_STATE_READY)
			    return true;
		}
		return false;
	}
private void showMsg(String string) {
	new AlertDialog.Builder(getActivity())
	.setMessage(string).setPositiveButton(android.R.string.ok, null).create().show();
}
private boolean isAnySelected(){
	for (int i = 0; i < userList.size(); i++) {
		if (userList.get(i).isSelected) {
			return true;
		}
	}
	return false;
}
/**
 * Joins the mobile numbers of the selected contacts with semicolons, e.g. "5551234;5559876".
 * Contacts with an empty mobile_no are skipped and clear isAllNumber, which makes the user confirm
 * before sending.
 */
protected void onConfirmNumber(){
		if (isAnySelected()) {
			msgNumber = "";
			isAllNumber = true;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < userList.size(); i++) {
				if (userList.get(i).isSelected) {
					if (!userList.get(i).mobile_no.equals("")) {
						sb.append(userList.get(i).mobile_no).append(";");
					} else {
						isAllNumber = false;
					}
				}
			}
			msgNumber = sb.toString();
			if (msgNumber.endsWith(";")) {
				msgNumber = msgNumber.substring(0, msgNumber.length() - 1);
			}
			if (!isAllNumber) {
				warnForMsg();
			} else {
				sendMessage();
			}
			
		} else {
			showMsg(getString(R.string.please_select_contact));
		}
	}
private void warnForMsg(){
	new AlertDialog.Builder(getActivity())
	.setMessage("Some of contacts don't have mobile number. Want to send message to available number only?")
	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendMessage();
		}
	})
	.setNegativeButton("No", null).create().show();
}
protected void sendMessage() {
	// Reads msgNumber, so it must run after onConfirmNumber has built that field.
	Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+msgNumber)); 
	smsIntent.putExtra("sms_body","");
	startActivity(smsIntent);
}
/**
 * State carried from onConfirmEmail and onConfirmNumber to the warning dialogs and to the send and
 * event steps.
 */
private boolean isAllEmailID;
private String emailIDs;
private String msgNumber;
private boolean isAllNumber = true;
/**
 * what = 1 sends an email and what = 2 opens AddEventActivity; any other value does nothing. A
 * contact ID is added only alongside its email, so contactIDs and emailIDs stay aligned.
 */
protected void onConfirmEmail(final int what) {
	if (isAnySelected()) {
		emailIDs = "";
		contactIDs = "";
		isAllEmailID = true;
		StringBuilder sb = new StringBuilder();
		StringBuilder contactID = new StringBuilder();
		for (int i = 0; i < userList.size(); i++) {
			if (userList.get(i).isSelected) {
				if (!userList.get(i).email.equals("")) {
					sb.append(userList.get(i).email).append(",");
					contactID.append(userList.get(i).ID).append(",");
				} else {
					isAllEmailID = false;
				}
			}
		}
		emailIDs = sb.toString();
		contactIDs = contactID.toString();
		if (emailIDs.endsWith(",")) {
			emailIDs = emailIDs.substring(0, emailIDs.length() - 1);
		}
		if (contactIDs.endsWith(",")) {
			contactIDs = contactIDs.substring(0, contactIDs.length() - 1);
		}
		if (!isAllEmailID) {
			warnForEmail(what);
		} else {
			switch (what) {
				case 1:
					sendEmail();
				break;
				case 2:
					addEvent();
				break;
			}
		}
		
	} else {
		showMsg(getString(R.string.please_select_contact));
	}
}
/**
 * Passes both comma lists, so onConfirmEmail must have filled them first.
 */
private void addEvent() {
	Intent intent = new Intent(getActivity(), AddEventActivity.class);
	intent.putExtra("email_ids", emailIDs);
	intent.putExtra("contacts_ids", contactIDs);
	startActivity(intent);
}
/**
 * Picks the warning text by what. The Yes button then runs the same branch that onConfirmEmail
 * would have run.
 */
private void warnForEmail(final int what){
	String msg = "";
	switch (what) {
		case 1:
				msg = "Some of contacts don't have Email ID. Want to send message to available Email ID only?";
			break;
		case 2:
				msg = "Some of contacts don't have Email ID. Want to invite person for available Email ID only?";
			break;
	}
	new AlertDialog.Builder(getActivity())
	.setMessage(msg)
	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (what) {
			case 1:
				sendEmail();
			break;
			case 2:
				addEvent();
			break;
			}
		}
	})
	.setNegativeButton("No", null).create().show();
}
/**
 * Splits the comma list into the address array expected by EXTRA_EMAIL, and wraps a single address
 * in a one-element array. The message/rfc822 type limits the chooser to email-capable apps.
 */
private void sendEmail() {
	Intent intent = new Intent(Intent.ACTION_SEND);
    if (emailIDs.contains(",")) {
		String[] email_ids = emailIDs.split(",");
		intent.putExtra(Intent.EXTRA_EMAIL, email_ids);
	} else {
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailIDs});
	}
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, "");
    intent.putExtra(Intent.EXTRA_TEXT, "");
    startActivity(intent);
}
/**
 * contactID may be a comma list. On success the note is appended locally to each matching user,
 * separated by a newline (notes "a" plus "b" gives "a\nb"), so the grid is not reloaded.
 */
protected void onAddNotes(final String contactID, final String noteText) {
	new AsyncTask<Void, Void, String>() {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(getActivity(), "", 
					"Add notes on contacts details");
		}
		@Override
		protected String doInBackground(Void... params) {
			HttpRequests request = new HttpRequests();
			String s = "";
			try {
				request.onAddNotes(contactID, noteText);
				s = extractJson(request.getContent());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				s =getActivity().getString(R.string.client_protocol_error);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				s = "Error";
			} catch (IOException e) {
				e.printStackTrace();
				s = "Error";
			} catch (final JSONException e) {
				e.printStackTrace();
				s = getString(R.string.json_parsing_error);
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = null;
			if (result.equals("")) {
				if (contactID.contains(",")) {
					String[] contactsId = contactID.split(",");
					for (int i = 0; i < contactsId.length; i++) {
						for (Users user : userList) {
							if (user.ID.equals(contactsId[i])) {
								if (user.notes.isEmpty()) {
									user.notes += noteText;
								} else {
									user.notes += "\n" + noteText;
								}
							}
						}						
					}
				} else {
					for (Users user : userList) {
						if (user.ID.equals(contactID)) {
							if (user.notes.isEmpty()) {
								user.notes += noteText;
							} else {
								user.notes += "\n" + noteText;
							}
						}
					}
				}
				showMsg("Note added successfully.");
			} else {
				showMsg(result);
			}
		}
		
		// Any status other than "success" gives the generic failure text. A missing status throws
		// JSONException, which becomes the parsing-error message.
		private String extractJson(String content) throws JSONException {
			String s = "";
			JSONObject json = new JSONObject(content);
			if (json.getString("status").equalsIgnoreCase("success")) {
				s = "";
			} else if (!json.getString("status").equalsIgnoreCase("success")) {
				s = "Unable to add notes on contacts details";
			} else {
				s = "Invalid response";
			}
			return s;
		}
	}.execute();
}
private EditText noteEdit;
private AlertDialog notePromptDialog;
private String contactIDs;
/**
 * The dialog is built once. The show listener is set again on every call so the Add button sends
 * this call's contactid. Blank text is ignored and leaves the dialog open.
 */
private void promptForNoteText(final String contactid, String contactName){
	if (notePromptDialog == null) {		
		noteEdit = new EditText(getActivity());
		noteEdit.setMaxHeight(250);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(getActivity());
		ll.addView(noteEdit,lp);
		ll.setPadding(10, 10, 10, 10);
		notePromptDialog = new AlertDialog.Builder(getActivity())
		.setTitle("Add note")
		.setView(ll)
		.setPositiveButton("Add note", null)
		.setNegativeButton(android.R.string.cancel, null).create();
	}
		notePromptDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Button addBtn = notePromptDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				addBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String notes_text = noteEdit.getText().toString().trim();
						if (!notes_text.equals("")) {
							Utility.hideKeyboard(getActivity(), noteEdit);
							notePromptDialog.dismiss();
							onAddNotes(contactid,notes_text);
						} 
					}
				});
			}
		});
	noteEdit.setText("");
	noteEdit.requestFocus();
	notePromptDialog.show();
}
private GetUserList getUserList;
/**
 * Allows one fetch at a time. The reference is cleared in onPostExecute or onCancelled, and only
 * after that can a new fetch start.
 */
public void getContactCollection(){
	if (getUserList == null) {
		getUserList =  new GetUserList();
		getUserList.execute();
	}
}
/**
 * Parses the response into tempList on the background thread, then merges it into userList in
 * onPostExecute on the UI thread, so the shared list is never changed off the UI thread.
 */
private class GetUserList extends AsyncTask<Void, Void, String>{
	private List<Users> tempList = new ArrayList<Users>();
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The blocking dialog appears only when the fragment is visible, while the inline progress
		// bar always appears.
		if (isVisible()) {
			pDialog = ProgressDialog.show(getActivity(),"", getString(R.string.please_wait));
		}
		progressBar.setVisibility(View.VISIBLE);
		// Empties the grid at the start, so the old cards disappear while the fetch runs.
		userList.clear();
		adapter.notifyDataSetChanged();
	}
	@Override
	protected String doInBackground(Void... params) {
		String url = "http://www.contacts-service.example/jsonService/index.php?action=get_usercontact_approved"
		+ "&email=" + Uri.encode(pref.getString("email", ""))
		+ "&profile_id=" + pref.getString("MYBUCA_ID", "" )
		+ "&sortOn=" + 3 ;
		HttpRequests request = new HttpRequests();
		String s = null;
		try {
			// If the task was already cancelled, the network call is skipped and the result stays
			// null.
			if (!(getUserList != null && getUserList.isCancelled())) {
				request.httpGetRequest(url);
				s = extractJson(request.getContent()); 
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			s = getString(R.string.json_parsing_error);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			s = getActivity().getString(R.string.client_protocol_error);
		} catch (IOException e) {
			e.printStackTrace();
			s = "Errro";
		}
		
		return s;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;
		progressBar.setVisibility(View.GONE);
		getUserList = null;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;
		progressBar.setVisibility(View.GONE);
		// tempList starts with the user's own profile from user_profile. It is removed when its ID
		// matches the stored user_id, so only contacts remain in the grid.
		userList.addAll(tempList);
		if (result != null) {
			if (userList.size() > 0) {
				if (userList.get(0).ID.equals(pref.getString("user_id", ""))) {
					userList.remove(0);
				}
			}
			adapter.notifyDataSetChanged();
		}
		getUserList = null;
	}
	/**
	 * Expects an object with a user_profile array, whose first entry is the user's own profile,
	 * and a contact_list array. Cancellation is checked before each contact, and null is returned
	 * once the task is cancelled.
	 */
	private String extractJson(String content) throws JSONException {
		String s = null;
		if (!(getUserList != null && getUserList.isCancelled())) {
		JSONObject json = new JSONObject(content);
		tempList.add(BUCAUtil.jsonUserToUsers(json.getJSONArray("user_profile").getJSONObject(0)));
		JSONArray jarr = json.getJSONArray("contact_list");
		for (int i = 0; i < jarr.length(); i++) {
			if (getUserList != null && getUserList.isCancelled()) {
				return s;
			}
			tempList.add(BUCAUtil.jsonUserToUsers(jarr.getJSONObject(i)));
		}
			return "";
		} else {
			return s;
		}
	}
}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		createInitView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "On Pause called");
		cancelDragMode();
	}
	
	public void cancelDragMode(){
		isDragMode = false;
		BucaMainTabActivity.mViewPager.isSwipe = true;
		if (adapter != null) {
			adapter.isDragMode = isDragMode;
			adapter.notifyDataSetChanged();
		}
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// Swiping is disabled on the ViewPager so that horizontal drags reach the grid instead
			// of changing tabs.
			isDragMode = true;
			BucaMainTabActivity.mViewPager.isSwipe = false;
			adapter.isDragMode = isDragMode;
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// pointToPosition returns -1 when the tap is not on a card, and then nothing opens.
			int index = gridView.pointToPosition((int) e.getX(), (int) e.getY());
			if (index > -1) {
				Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
				intent.putExtra("user", userList.get(index));
				intent.putExtra("index", index);
				intent.putExtra("email", userList.get(index).email);
				// Remembered so that onUpdateContact can replace this entry when the details
				// screen reports back.
				_index = index;
				getActivity().startActivityForResult(intent, USER_VIEW);
			}
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				{
				}
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
			} catch (Exception e) {
			}
				// Returns false, so flings are never consumed by this listener.
				return false;
			}
	}
	
	/**
	 * Cumulative pinch factor, clamped between MIN_SCALE and MAX_SCALE. MAX_SCALE is lowered to 2
	 * on phones.
	 */
	private float mScaleFactor = 1f;
	private float MIN_SCALE = 0.1f;
	private float MAX_SCALE = 4f;
	private float baseColumnWidth;

	private ScaleGestureDetector mScaleDetector;

	/**
	 * Integer part of the pinch factor when the column count last changed. createInitView resets
	 * it to 0.
	 */
	private int prevNumColumn = 0;
	

	/**
	 * Phone trace with init 3 and min 1: pinching out to factor 1.2 gives column 1 and numColumn
	 * 3-1 = 2, then factor 2.0 gives 3-2 = 1. Pinching back to 1.5 takes the min branch, 3-1 = 2,
	 * and 0.8 gives column 0 and 3+0 = 3. A value outside min..max is stored in numColumn, but the
	 * grid is not changed.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener { 
        @Override public boolean onScale(ScaleGestureDetector detector) { 
        	if (!isDragMode) {       	
	            mScaleFactor *= detector.getScaleFactor(); 
	
				// Don't let the object get too small or too large.
	            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE)); 
	            
	            Log.e("bucadex", "mScaleFactor " + mScaleFactor);
	            Log.e("bucadex", "prevNumColumn " + prevNumColumn);
	            int column = (int) mScaleFactor;
	            if (prevNumColumn != column) {
	            	if (prevNumColumn > column  && numColumn == minNumColumn) {
	            		numColumn = initNumColumn - column;
					} else if (prevNumColumn > column) {
						numColumn = initNumColumn + column;
					} else {
						numColumn = initNumColumn - column;
					}
	            	
					prevNumColumn = column;
					
					if (numColumn >= minNumColumn && numColumn <= maxNumColumn) {
						gridView.setNumColumns(numColumn);
						adapter.setNumColumns(numColumn);
						tempWidth = outDisplay.x / numColumn;
						columnWidth = tempWidth - 10;
						gridView.setColumnWidth((int)columnWidth);
						
						columnHeight = columnWidth * ratio;
						adapter.setResolution(columnWidth, columnHeight, scale);
						gridView.invalidateViews();
					}
				}
        	} else {
        		// During drag mode, pinch events are not consumed.
        		return false;
        	}
            
            return true; 
        } 
	}
	
	/**
	 * Every event goes to gestureDetector first, for taps and long presses. Multi-touch events go
	 * to the pinch detector. In drag mode, a single-finger touch-down on a card starts a drag.
	 * Returning false lets the GridView still handle the touch itself.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			
			if (event.getPointerCount() > 1 ) { 
				return mScaleDetector.onTouchEvent(event); 
			} else { 
				if (isDragMode) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						GridView parent = (GridView)v;
					    
					    final int x = (int)event.getX();
					    final int y = (int)event.getY();
					    
					    final int position = parent.pointToPosition(x, y);
					    if (position > GridView.INVALID_POSITION) {
					    	// Drag listeners are attached to the currently visible cards on every
					    	// touch-down, replacing the ones set before.
					    	int count = parent.getChildCount();
					    	for (int i = 0; i < count; i++) {
								View curr = parent.getChildAt(i);
								curr.setOnDragListener(new View.OnDragListener() {
									
									@Override
									public boolean onDrag(View v, DragEvent event) {
										boolean result = true;
							            int action = event.getAction();
							            switch(action){
								            case DragEvent.ACTION_DRAG_STARTED:
								            case DragEvent.ACTION_DRAG_LOCATION:
								                // Do nothing
								                break;
								            case DragEvent.ACTION_DRAG_ENTERED:
								            	v.setBackgroundColor(Color.LTGRAY);   //change the shape of the view
								                break;
								            case DragEvent.ACTION_DRAG_EXITED:  
								            	
								            	v.setBackgroundColor(Color.TRANSPARENT);   //change the shape of the view back to normal
								                break;
								            case DragEvent.ACTION_DROP:
								            	// A card dropped on itself needs no change.
								            	if(event.getLocalState() == v){
								                	return false; // no action required
								                }
								                 
								                // User has dropped on a new location. Move the view to new spot.
								                 
								                // The data about the view that is being dragged
								            	View droped = (View)event.getLocalState();
								            	Users dropItem = ((ContactsCollectionAdapter.Holder) droped.getTag()).item;
								                GridView parent = (GridView)droped.getParent();
								                ContactsCollectionAdapter adapter = (ContactsCollectionAdapter) parent.getAdapter();
								                // The list of items being adapted to the grid
								                List<Users> items = adapter.getItems();
								                 
								                // We don't actually move the view. We just update the array that
								                // is providing data to the grid.
								                Users targetItem = ((ContactsCollectionAdapter.Holder)v.getTag()).item;
								                // The target index is read before the dragged item
								                // is removed. With [A,B,C,D], dropping A on C gives
								                // index 2, then [B,C,D], then [B,C,A,D]. Dropping D
								                // on B gives index 1, then [A,D,B,C].
								                int index = items.indexOf(targetItem);
								                items.remove(dropItem);
								                items.add(index,dropItem);
								                 
								                // Refresh the display
								                adapter.notifyDataSetChanged();
								                 
								                // Save the new order on the server
								                onOrderChange();
								                break;
								                 
								            case DragEvent.ACTION_DRAG_ENDED:
								            	v.setBackgroundColor(Color.TRANSPARENT);   //go back to normal shape
								                break;
								            default:
								            	result = false;
								                break;
								        }
							            return result;
									}
								});
							}
					    	// getChildAt counts only visible children, so the adapter position is
					    	// shifted by the first visible position.
					    	int relativePosition = position - parent.getFirstVisiblePosition();
					    	View target = parent.getChildAt(relativePosition);
					    	
					    	ClipData data = ClipData.newPlainText("DragData", "text");
					    	if (data == null) {
					    		Log.v(TAG, "data null");
							} else {
								Log.v(TAG, "data NOT null");
							}
					    	if (target == null) {
					    		Log.v(TAG, "target null");
							} else {
								Log.v(TAG, "target NOT null");
							}
					    	
					    	try {
					    		// The target view is passed as the drag's local state, and
					    		// ACTION_DROP reads it back to find the dragged user. A null
					    		// target throws NullPointerException, which is caught here.
					    		target.startDrag(data, new View.DragShadowBuilder(target), target, 0);	
							} catch (NullPointerException e) {
								e.printStackTrace();
							}

					    }
					    
					}
				}
			}
			
			return false;
		}
	};
	
	private void onOrderChange() {
		new AsyncTask<Void, Void, String>() {
			StringBuilder ids;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
				// The ID order is captured on the UI thread from userList as it stands after the
				// reorder, before the background request runs.
				ids = new StringBuilder();
				for (Users user : userList) {
					ids.append(user.ID).append(",");
				} 
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String id = ids.toString();
				if (ids.toString().endsWith(",")) {
					// Removes the trailing comma, so IDs 4, 2 and 9 are sent as "4,2,9".
					id = id.substring(0,id.length()-1);
				}
				String url = "http://www.contacts-service.example/jsonService/index.php?action=change_usercontact_order"
				+ "&email=" + Uri.encode(pref.getString("email", ""))
				+ "&contact_list=" + id;
	
				HttpRequests request = new HttpRequests();
				String s =null;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}
			
			private String extractJson(String content) {
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
			}
		}.execute();
	}
	private View root;
	private int _index = -1;
	/**
	 * Replaces the entry at the position of the last tapped card. It relies on _index having been
	 * set by onSingleTapUp.
	 */
	public void onUpdateContact(Users user) {
		userList.remove(_index);
		userList.add(_index, user);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Matches by ID instead of position, and acts only after some card has been opened, when
	 * _index is 0 or more.
	 */
	public void updateViewData(Users user) {
		if (_index >= 0) {
			for (int i = 0; i < userList.size(); i++) {
				if (user.ID.equals(userList.get(i).ID)) {
					userList.remove(i);
					userList.add(i, user);
					break;
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	public void removeUserViewData(String userID) {
		// Removes the first user with that ID. The break is required, because continuing a
		// for-each loop after removing from the list would throw ConcurrentModificationException.
		for (Users user : userList) {
			if (user.ID.equals(userID)) {
				userList.remove(user);
				break;
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		adapter.notifyDataSetChanged();
	}
	public void stopDragFeature() {
		// Ends drag mode the same way cancelDragMode does, letting the ViewPager swipe again.
		BucaMainTabActivity.mViewPager.isSwipe = true;
		isDragMode = false;
		adapter.isDragMode = isDragMode;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
