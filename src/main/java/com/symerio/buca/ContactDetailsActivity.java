package com.symerio.buca;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.fragments.AboutFragment;
import com.symerio.buca.fragments.CardsFragment;
import com.symerio.buca.fragments.ContactsFragment;
import com.symerio.buca.fragments.DigitalCardFragment;
import com.symerio.buca.fragments.EditAboutFragment;
import com.symerio.buca.fragments.EditCardsFragment;
import com.symerio.buca.fragments.EditContactsFragment;
import com.symerio.buca.fragments.EditDigitalCardFragment;
import com.symerio.buca.fragments.EditSocialFragment;
import com.symerio.buca.fragments.SocialFragment;
import com.symerio.buca.listeners.OnProfilePictureRemoveListener;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.ImageLoader;
import com.symerio.buca.util.RemoveProfilePic;
import com.symerio.buca.util.Utility;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnProfilePictureRemoveListener so the RemoveProfilePic task started from promptPhoto
 * can report back through onSuccess and onFailed.
 */
public class ContactDetailsActivity extends Activity implements
		OnProfilePictureRemoveListener {
	private final String TAG = "ContactDetailsActivity";
	private boolean isTablet = false;
	private ImageView ivProfilePic;
	private ActionBar actionBar;
	private TextView actionTitleView;
	private View rightMenuView;
	private View aboutBtn, contactsBtn, socialBtn, cardBtn;
	/**
	 * Replaced by the "user" extra in onCreate and by onUpdateDetails; every tab fragment, network
	 * task and result intent reads this one reference.
	 */
	private Users user = new Users();
	/**
	 * Request code used when opening LocalBucasActivity from the right menu button.
	 */
	private static final int RIGHT_PANEL_MENU = 1;
	private LayoutInflater inflater;
	private ProgressDialog pDialog;
	/**
	 * Numbers offered by the phone and message buttons, rebuilt in work, home, mobile order by
	 * uiUpdate and updateFragment; the picker dialogs index straight into this list, so its order
	 * must match the array they display.
	 */
	private List<String> phoneList = new ArrayList<String>();
	private SharedPreferences pref;
	private View thumbDCard;
	private ImageView frontView;
	private ImageLoader iLoader;
	private TextView nameView, titleView, companyView, thumbName, thumbTitle,
			thumbCompany, thumbAddress, thumbPhone, thumbMobile, thumbFax,
			thumbEmail, tickerView, thumbWebsite;
	private View phoneBtn, msgBtn, emailBtn;
	private ImageView thumbProfilePic;
	/**
	 * True only when the shown user is the signed-in owner; it selects the edit fragments, hides
	 * call, message, email, delete and sync, and picks the owner form of the ticker query.
	 */
	boolean isMyData;
	private View addTicker;
	private AlertDialog addTickerDialog, updateTickerDialog;
	/**
	 * tickerId is set by getTickerText and addUserTicker and sent by editCurrentTicker; tickerText
	 * is read by getTickerText and pre-fills the edit dialog.
	 */
	private String tickerId, tickerText;
	/**
	 * Last credit count read from the server by getTickerCredit, addUserTicker or
	 * editCurrentTicker; the add and edit dialogs open only while it is above zero.
	 */
	private int tickerCredit = -99;
	private boolean isPhoto = false;
	/**
	 * Target of photo results in onActivityResult; it is assigned whenever an editable card tab is
	 * opened, so a photo result depends on that tab having been shown first.
	 */
	private EditDigitalCardFragment editCardFragment;
	/**
	 * Distinct request codes that onActivityResult matches to decide how to turn the returned data
	 * into an image path.
	 */
	private static final int CAPTURE_IMAGE = 111, GALLERY_IMAGE = 222,
			GALLERY_KITKAT_INTENT_CALLED = 333, GALLERY_KITKAT_S4_INTENT_CALLED = 444;
	private String[] choosePhotoOpt;
	private String selectedImagePath;
	/**
	 * Kept because the camera writes to the file given in EXTRA_OUTPUT, so onActivityResult reads
	 * the path back from this uri rather than from the returned intent.
	 */
	private Uri captureUri;
	/**
	 * List position passed in by the caller and returned unchanged in onBackPressed so the caller
	 * can find the entry it opened.
	 */
	private int index;

	/**
	 * Order matters here: the user extra must be read before isMyData and the action bar title use
	 * it, and every view must be found before uiUpdate and the first updateFragment call, which
	 * write to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			if (extra.containsKey("user"))
				user = extra.getParcelable("user");
			if (extra.containsKey("index"))
				index = extra.getInt("index");
		}
		// Both the stored user_id and the stored email must match, so a contact whose id matches
		// but whose email differs still gets the read-only tabs and contact buttons.
		isMyData = (user.ID.equals(pref.getString("user_id", "-1")) && user.email
				.equals(pref.getString("email", "")));
		isTablet = CompatibilityUtil.isTablet(getContext());
		// Phones are locked to portrait; only tablets may rotate, and only tablets get the card
		// preview that uiUpdate fills.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		// A custom action bar layout replaces the default home icon and title, which are switched
		// off further down.
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		actionTitleView = (TextView) actionView.findViewById(R.id.title);
		actionTitleView.setText(user.fullName);
		actionView.findViewById(R.id.left_menu).setVisibility(View.GONE);
		View back = actionView.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		rightMenuView = actionView.findViewById(R.id.right_menu);
		rightMenuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Converts 50 dp to pixels and prepares the slide-out over this activity's
				// container before LocalBucasActivity starts; overridePendingTransition(0, 0)
				// suppresses the default activity animation.
				slideoutPrepare(50, 2);
				Intent intent = new Intent(getContext(), LocalBucasActivity.class);
				startActivityForResult(intent, RIGHT_PANEL_MENU);
				overridePendingTransition(0, 0);
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		aboutBtn = findViewById(R.id.user_about);
		contactsBtn = findViewById(R.id.user_contacts);
		socialBtn = findViewById(R.id.user_social);
		cardBtn = findViewById(R.id.user_card);
		ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
		aboutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The owner gets editable fragments for each tab; everyone else gets the read-only
				// ones built from the same user.
				if (isMyData) {
					updateFragment(EditAboutFragment.getInstance(user), v.getId());
				} else {
					updateFragment(AboutFragment.getInstance(user), v.getId());
				}
			}
		});
		contactsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMyData) {
					updateFragment(EditContactsFragment.getInstance(user), v.getId());
				} else {
					updateFragment(ContactsFragment.getInstance(user), v.getId());
				}
			}
		});
		socialBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMyData) {
					updateFragment(EditSocialFragment.getInstance(user), v.getId());
				} else {
					updateFragment(SocialFragment.getInstance(user), v.getId());
				}
			}
		});
		cardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMyData) {
					// Stored so onActivityResult can deliver a captured or picked photo to this
					// exact fragment instance.
					editCardFragment = EditDigitalCardFragment.getInstance(user);
					updateFragment(editCardFragment, v.getId());
				} else {
					// Contacts without a front card image get the generated DigitalCardFragment;
					// those with one get CardsFragment.
					if (user.front_card.equals("")) {
						updateFragment(DigitalCardFragment.getInstance(user),
								v.getId());
					} else {
						updateFragment(CardsFragment.getInstance(user), v.getId());
					}
				}
			}
		});
		findViewById(R.id.export).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Builds the vCard text for the shown user and passes it, together with
						// the signed-in email, to createVCardFile.
						BUCAUtil.createVCardFile(getContext(),
								pref.getString("email", ""),
								BUCAUtil.generateVCard2(getContext(), user));
					}
				});
		findViewById(R.id.sync_contacts).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onSyncContacts();
					}
				});
		View deleteBtn = findViewById(R.id.delete_contact);
		// The owner cannot delete their own entry, so the button is removed rather than given a
		// listener.
		if (isMyData) {
			deleteBtn.setVisibility(View.GONE);
		} else {
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onShowDeleteConfirm();
				}
			});
		}
		tickerView = (TextView) findViewById(R.id.ticker_view);
		addTicker = findViewById(R.id.add_more_ticker);
		// For the owner, IS_TICKER chooses between the ticker line, which opens edit or delete on
		// tap, and the add button, which checks credits before offering the add dialog.
		if (isMyData) {
			findViewById(R.id.sync_contacts).setVisibility(View.GONE);
			if (!pref.getBoolean("IS_TICKER", false)) {
				tickerView.setVisibility(View.GONE);
				addTicker.setVisibility(View.VISIBLE);
				addTicker.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// true means a positive credit count leads to showAddTickerDialog rather
						// than the edit dialog.
						getTickerCredit(true);
					}
				});
			} else {
				tickerView.setVisibility(View.VISIBLE);
				addTicker.setVisibility(View.GONE);
				tickerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEditDeleteTickerDialog();
					}
				});
			}
		} else {
			findViewById(R.id.sync_contacts).setVisibility(View.VISIBLE);
		}
		thumbDCard = findViewById(R.id.thumb_digital_card_container);
		frontView = (ImageView) findViewById(R.id.front_view);
		iLoader = new ImageLoader(getContext());
		iLoader.setIsSampe(true);
		nameView = (TextView) findViewById(R.id.full_name);
		titleView = (TextView) findViewById(R.id.title);
		companyView = (TextView) findViewById(R.id.company);
		phoneBtn = findViewById(R.id.phone_btn);
		phoneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exactly one number dials at once; any other count opens the picker built from
				// phoneList.
				if (phoneList.size() == 1) {
					callPerson(phoneList.get(0));
				} else {
					promptPhoneSelect();
				}
			}
		});
		msgBtn = findViewById(R.id.message_btn);
		msgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (phoneList.size() == 1) {
					messagePerson(phoneList.get(0));
				} else {
					promptMessageSelect();
				}
			}
		});
		emailBtn = findViewById(R.id.email_btn);
		emailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		// uiUpdate only sets the contact button visibility for other people's contacts, so the
		// owner's buttons are hidden explicitly right after it.
		uiUpdate();
		if (isMyData) {
			phoneBtn.setVisibility(View.INVISIBLE);
			msgBtn.setVisibility(View.INVISIBLE);
			emailBtn.setVisibility(View.INVISIBLE);
		}
		// The About tab is always the first one shown, in its edit or read-only form.
		if (isMyData) {
			updateFragment(EditAboutFragment.getInstance(user), R.id.user_about);
		} else {
			updateFragment(AboutFragment.getInstance(user), R.id.user_about);
		}
	}

	/**
	 * Only asks for confirmation; the positive button starts onDeletingContact, and the negative
	 * button just closes the dialog.
	 */
	protected void onShowDeleteConfirm() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.delete_contact_title)
				.setMessage(R.string.delete_contact_prompt_msg)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onDeletingContact();
							}

						})
				.setNegativeButton(R.string.cancel,
						null).create().show();

	}

	/**
	 * Fetches the contact's current record from the server and merges it into user; an empty
	 * result string means success and any other string is shown as an error.
	 */
	protected void onSyncContacts() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// pDialog is the shared progress dialog field; onPostExecute dismisses it and sets
				// it to null.
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.contacts-api.example/jsonService/index.php?action=sync_contact_details&contact_id="
						+ user.ID;
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					// Each catch turns the failure into a message string, so onPostExecute always
					// receives a non-null result to compare with the empty string.
					s = "IO error";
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
				// After the merge the header is refreshed and the read-only About tab is reopened;
				// sync is only visible for other people's contacts, so the read-only fragment is
				// the right one here.
				if (result.equals("")) {
					uiUpdate();
					updateFragment(AboutFragment.getInstance(user),
							R.id.user_about);
					Toast.makeText(
							getContext(),
							getString(R.string.contacs_sync_completed),
							Toast.LENGTH_LONG).show();
				} else {
					showMsg(result);
				}
			}

			// A response containing contact_list is converted to Users and handed with the current
			// user to BUCAUtil.newUserToUser, then "" signals success; any other object gives
			// "Invalid response", and malformed JSON throws to the caller's json_parsing_error
			// branch.
			private String extractJson(String content) throws JSONException {
				JSONObject json = new JSONObject(content);
				String s;
				if (json.has("contact_list")) {
					Users _user = BUCAUtil.jsonUserToUsers(json
							.getJSONObject("contact_list"));
					BUCAUtil.newUserToUser(user, _user);
					s = "";
				} else {
					s = "Invalid response";
				}
				return s;
			}
		}.execute();
	}

	/**
	 * Asks the server to remove this contact; on success the confirmation dialog in
	 * showDeleteMessage ends the activity.
	 */
	protected void onDeletingContact() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.contacts-api.example/jsonService/index.php?action=delete_usercontact&contact_id="
						+ user.ID;
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "IO error";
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
					showDeleteMessage();
				} else {
					showMsg(result);
				}
			}

			private String extractJson(String content) throws JSONException {
				JSONObject json = new JSONObject(content);
				// A status of "success" in any letter case maps to ""; otherwise the server's
				// message is returned if present, else "Invalid response". A missing status throws
				// JSONException, which becomes json_parsing_error.
				return json.getString("status").equalsIgnoreCase("success") ? ""
						: json.has("message") ? json.getString("message")
								: "Invalid response";
			}
		}.execute();
	}

	/**
	 * The result intent carries delete=true and the user so the caller can drop that entry; finish
	 * runs only after the user taps OK.
	 */
	protected void showDeleteMessage() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.success)
				.setMessage(R.string.contact_removed)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Uses RESULT_OK like onBackPressed, so the caller tells a
								// deletion apart from a normal return by the "delete" extra.
								Intent data = new Intent();
								data.putExtra("delete", true);
								data.putExtra("user", user);
								setResult(RESULT_OK, data);
								finish();
							}
						}).create().show();
	}

	/**
	 * Refreshes everything outside the tab fragment from user: the header, the tablet card
	 * preview, phoneList and the visibility of the contact buttons.
	 */
	private void uiUpdate() {
		nameView.setText(user.fullName);
		// The hint only shows when the text is empty.
		nameView.setHint("No Title");
		nameView.setEnabled(false);
		titleView.setText(user.title);
		titleView.setHint("No Title");
		titleView.setEnabled(false);
		companyView.setText(user.company);
		// With no image path the header picture is removed from layout instead of showing an empty
		// frame.
		if (TextUtils.isEmpty(user.imagePath)) {
			ivProfilePic.setVisibility(View.GONE);
		} else {
			ivProfilePic.setVisibility(View.VISIBLE);
			iLoader.DisplayImage(user.imagePath, ivProfilePic);
		}
		// On tablets a front card image takes priority; without one a thumbnail card is assembled
		// from the text fields, each line hidden when its value is empty.
		if (isTablet) {
			if (!user.front_card.isEmpty()) {
				frontView.setVisibility(View.VISIBLE);
				iLoader.DisplayImage(user.front_card, frontView);
				thumbDCard.setVisibility(View.GONE);
			} else {
				thumbDCard.setVisibility(View.VISIBLE);
				frontView.setVisibility(View.GONE);
				// The thumbnail views are looked up lazily on first use, and thumbName being null
				// marks that they have not been found yet.
				if (thumbName == null) {
					initThumbWidget();
				}
				thumbName.setText(user.fullName);
				if (user.title.isEmpty()) {
					thumbTitle.setVisibility(View.GONE);
				} else {
					thumbTitle.setVisibility(View.VISIBLE);
					thumbTitle.setText(user.title);
				}
				if (user.company.isEmpty()) {
					thumbCompany.setVisibility(View.GONE);
				} else {
					thumbCompany.setVisibility(View.VISIBLE);
					thumbCompany.setText(user.company);
				}
				if (user.address.isEmpty()) {
					thumbAddress.setVisibility(View.GONE);
				} else {
					thumbAddress.setVisibility(View.VISIBLE);
					thumbAddress.setText(user.address);
				}
				if (user.work_no.isEmpty()) {
					thumbPhone.setVisibility(View.GONE);
				} else {
					thumbPhone.setVisibility(View.VISIBLE);
					thumbPhone.setText(user.work_no);
				}
				if (user.mobile_no.isEmpty()) {
					thumbMobile.setVisibility(View.GONE);
				} else {
					thumbMobile.setVisibility(View.VISIBLE);
					thumbMobile.setText(user.mobile_no);
				}
				if (user.fax.isEmpty()) {
					thumbFax.setVisibility(View.GONE);
				} else {
					thumbFax.setVisibility(View.VISIBLE);
					thumbFax.setText(user.fax);
				}
				if (user.email.isEmpty()) {
					thumbEmail.setVisibility(View.GONE);
				} else {
					thumbEmail.setVisibility(View.VISIBLE);
					thumbEmail.setText(user.email);
				}
				// The website line is always set, even when empty, unlike the other lines, which
				// are hidden.
				thumbWebsite.setText(user.website);
				if (user.imagePath.isEmpty()) {
					// Clearing the bitmap stops a photo from an earlier refresh staying on the
					// thumbnail after the path becomes empty.
					thumbProfilePic.setImageBitmap(null);
				} else {
					iLoader.DisplayImage(user.imagePath, thumbProfilePic);
				}
			}
		} else {
			thumbDCard.setVisibility(View.GONE);
			frontView.setVisibility(View.GONE);
		}
		// Example: work_no "555", home_no "" and mobile_no "777" give phoneList [555, 777] and
		// visible phone and message buttons. user.phone counts only toward isPhone and is never
		// added to the list.
		boolean isPhone = false;
		if (!user.phone.equals("") || !user.work_no.equals("")
				|| !user.home_no.equals("") || !user.mobile_no.equals("")) {
			isPhone = true;
			phoneList.clear();
			if (!user.work_no.equals("")) {
				phoneList.add(user.work_no);
			}
			if (!user.home_no.equals("")) {
				phoneList.add(user.home_no);
			}
			if (!user.mobile_no.equals("")) {
				phoneList.add(user.mobile_no);
			}
		}
		// The owner's buttons keep the INVISIBLE state set in onCreate.
		if (!isMyData) {
			emailBtn.setVisibility(user.email.equals("") ? View.INVISIBLE
					: View.VISIBLE);
			phoneBtn.setVisibility(isPhone ? View.VISIBLE : View.INVISIBLE);
			msgBtn.setVisibility(!isPhone ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Finds the tablet thumbnail card views once; uiUpdate calls this only when a tablet shows a
	 * contact without a front card image.
	 */
	private void initThumbWidget() {
		thumbName = (TextView) findViewById(R.id.thumb_name);
		thumbTitle = (TextView) findViewById(R.id.thumb_title);
		thumbCompany = (TextView) findViewById(R.id.thumb_company);
		thumbAddress = (TextView) findViewById(R.id.thumb_address);
		thumbPhone = (TextView) findViewById(R.id.thumb_phone);
		thumbMobile = (TextView) findViewById(R.id.thumb_mobile);
		thumbFax = (TextView) findViewById(R.id.thumb_fax);
		thumbEmail = (TextView) findViewById(R.id.thumb_email);
		thumbWebsite = (TextView) findViewById(R.id.thumb_website);
		thumbProfilePic = (ImageView) findViewById(R.id.thumb_photo);
	}

	/**
	 * Records in preferences that there is no ticker, then rebuilds the owner's ticker or
	 * add-button pair with matching click handlers; for another contact it fetches the ticker
	 * again instead.
	 */
	private void tickerEmpty() {
		pref.edit().putBoolean("IS_TICKER", false).commit();
		if (isMyData) {
			if (!pref.getBoolean("IS_TICKER", false)) {
				tickerView.setVisibility(View.GONE);
				addTicker.setVisibility(View.VISIBLE);
				addTicker.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTickerCredit(true);
					}
				});
			} else {
				tickerView.setVisibility(View.VISIBLE);
				addTicker.setVisibility(View.GONE);
				tickerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEditDeleteTickerDialog();
					}
				});
				getTickerText();
			}
		} else {
			getTickerText();
		}
	}

	/**
	 * Records that a ticker exists and, for the owner, switches to the ticker line, taps on which
	 * open edit or delete, and reloads its text.
	 */
	private void tickerNotEmpty() {
		pref.edit().putBoolean("IS_TICKER", true).commit();
		if (isMyData) {
			if (!pref.getBoolean("IS_TICKER", false)) {
				tickerView.setVisibility(View.GONE);
				addTicker.setVisibility(View.VISIBLE);
				addTicker.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTickerCredit(true);
					}
				});
			} else {
				tickerView.setVisibility(View.VISIBLE);
				addTicker.setVisibility(View.GONE);
				tickerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEditDeleteTickerDialog();
					}
				});
				getTickerText();
			}
		}
	}

	/**
	 * Item 0 (Edit) checks credits before opening the edit dialog; item 1 (Delete) asks for
	 * confirmation before deleteTicker runs.
	 */
	private void showEditDeleteTickerDialog() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.ticker_action)
				.setItems(new String[] { "Edit", "Delete" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							getTickerCredit(false);
							break;
						case 1:
							showDeleteTickerDialog();
							break;
						}
					}

				}).create().show();
	}

	private void showDeleteTickerDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Delete Ticker")
				.setMessage("Are you sure you want to delete this ticker?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTicker();
					}
				}).setNegativeButton("No", null).show();
	}

	/**
	 * Reads the owner's remaining ticker credits by email, then opens the add or the edit dialog
	 * depending on isFromAddTicker. A count of zero or less shows ticker_exceeds instead. Only an
	 * empty result triggers either path; an error string from the catches leaves the screen
	 * unchanged.
	 */
	private void getTickerCredit(final boolean isFromAddTicker) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder sb = new StringBuilder("http://www.contacts-api.example/jsonService/index.php");
				sb.append("?action=get_ticker_credit").append("&email=")
						.append(pref.getString("email", ""));
				String url = sb.toString();
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ParseException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}

			private String extractJson(String content) throws JSONException,
					ParseException {
				JSONObject json = new JSONObject(content);
				// The credit arrives as a string field and is parsed to int; the method returns ""
				// because the count itself is passed on through the tickerCredit field.
				tickerCredit = Integer.parseInt(json.getString("ticker_credit"));
				return "";
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("".equalsIgnoreCase(result)) {
					if (tickerCredit > 0) {
						if (isFromAddTicker)
							showAddTickerDialog();
						else
							showEditTickerDialog();
					} else {
						showMsg(getString(R.string.ticker_exceeds));
					}
				}
			}
		}.execute();
	}

	/**
	 * The positive button is created with a null listener and replaced in onShow. That keeps the
	 * dialog open when Add is tapped with empty text, instead of the builder's default dismiss on
	 * click.
	 */
	private void showAddTickerDialog() {
		final EditText etAddTicker = new EditText(this);
		etAddTicker.requestFocus();
		etAddTicker.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Add Ticker!")
				.setMessage("Add a new ticker to your profile.")
				.setView(etAddTicker)
				.setPositiveButton("Add", null)
				.setNegativeButton("Cancel", null);
		addTickerDialog = builder.create();
		addTickerDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						addTickerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The text is trimmed first, so "  hello " is sent as
										// "hello" and whitespace-only input counts as empty and is
										// rejected with an error.
										String addTicketText = etAddTicker
												.getText().toString().trim();
										if (TextUtils.isEmpty(addTicketText)) {
											etAddTicker.requestFocus();
											etAddTicker
													.setError("Ticker should not be empty");
										} else {
											Utility.hideKeyboard(
													getContext(), etAddTicker);
											addUserTicker(addTicketText);
										}
									}
								});
					}
				});
		addTickerDialog.show();
	}

	/**
	 * Dismisses the add dialog and posts the new ticker for the user's profile_id. On success it
	 * keeps the returned ticker_id for later edits, updates the credit count, marks IS_TICKER true
	 * and reports the remaining credits.
	 */
	private void addUserTicker(final String addTickerText) {
		new AsyncTask<Void, Void, String>() {
			String strTicker = addTickerText;

			@Override
			protected void onPreExecute() {
				addTickerDialog.dismiss();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String email = pref.getString("email", ""),
						profile_id = user.profile_id;
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.onAddTickerString(email, profile_id, strTicker);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ParseException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}

			private String extractJson(String content) throws JSONException,
					ParseException {
				JSONObject json = new JSONObject(content);
				String s;
				if ("success".equalsIgnoreCase(json.getString("status"))) {
					tickerId = json.getString("ticker_id");
					if (json.has("ticker_credit")) {
						tickerCredit = json.getInt("ticker_credit");
					}
					s = "success";
				} else {
					// A status of "failed" returns the server's error text; any other status gives
					// "Invalid Response".
					s = "failed".equalsIgnoreCase(json.getString("status")) ? json
							.getString("error") : "Invalid Response";
				}
				return s;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				if ("success".equalsIgnoreCase(result)) {
					tickerNotEmpty();
					// Example: 1 gives "You have 1 credit left.", 3 gives "You have 3 credits
					// left."; 0 also takes the singular wording.
					if (tickerCredit == 0 || tickerCredit == 1)
						showMsg("You have " + tickerCredit + " credit left.");
					else
						showMsg("You have " + tickerCredit + " credits left.");
				} else {
					showMsg(result);
				}
			}
		}.execute();
	}

	/**
	 * Pre-fills the current ticker text and uses the same onShow override as the add dialog, so it
	 * closes only when non-empty text is accepted.
	 */
	private void showEditTickerDialog() {
		final EditText etEditTicker = new EditText(this);
		etEditTicker.setText(tickerText + "");
		etEditTicker.requestFocus();
		etEditTicker.setSingleLine(true);
		updateTickerDialog = new AlertDialog.Builder(getContext())
				.setTitle("Update your Ticker")
				.setMessage("Edit your current ticker.")
				.setView(etEditTicker)
				.setPositiveButton("Update", null)
				.setNegativeButton("Cancel", null)
				.create();
		updateTickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = updateTickerDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String str = etEditTicker.getText().toString().trim();
						if (str.equals("")) {
							etEditTicker.requestFocus();
							etEditTicker.setError("Ticker should not be empty");
						} else {
							Utility.hideKeyboard(getContext(), etEditTicker);
							updateTickerDialog.dismiss();
							editCurrentTicker(str);
						}
					}
				});
			}
		});
		updateTickerDialog.show();
	}

	/**
	 * Sends the edited text for tickerId, which getTickerText or addUserTicker must have set. The
	 * raw status comes back as the result, with any server error text kept in message; optString
	 * yields empty when the error field is missing.
	 */
	private void editCurrentTicker(final String editTickerText) {
		new AsyncTask<Void, Void, String>() {
			String strTicker = editTickerText;
			String message;

			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.onUpdateTicker(pref.getString("email", ""), tickerId, strTicker);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ParseException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}

			private String extractJson(String content) throws JSONException,
					ParseException {
				JSONObject json = new JSONObject(content);
				String msg = json.getString("status");
				message = json.optString("error");
				if (json.has("ticker_credit")) {
					tickerCredit = json.getInt("ticker_credit");
				}
				return msg;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// "success" refreshes the ticker and reports credits. "failed" shows the server
				// error or, without one, the status word itself, and any other result, such as a
				// catch message, is shown as is.
				if ("success".equalsIgnoreCase(result)) {
					tickerNotEmpty();
					if (tickerCredit == 0 || tickerCredit == 1)
						showMsg("You have " + tickerCredit + " credit left.");
					else
						showMsg("You have " + tickerCredit + " credits left.");
				} else if ("failed".equalsIgnoreCase(result)) {
					if (!TextUtils.isEmpty(message)) {
						showMsg(message);
					} else {
						showMsg(result);
					}
				} else {
					showMsg(result);
				}
			}
		}.execute();
	}

	/**
	 * Removes the owner's ticker for this profile_id; here the email is URL-encoded with
	 * Uri.encode before being put in the query.
	 */
	private void deleteTicker() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				StringBuilder sb = new StringBuilder("http://www.contacts-api.example/jsonService/index.php");
				sb.append("?action=delete_user_ticker").append("&email=")
						.append(Uri.encode(pref.getString("email", "")))
						.append("&profile_id=").append(user.profile_id);
				String url = sb.toString();
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ParseException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}

			private String extractJson(String content) throws JSONException,
					ParseException {
				JSONObject json = new JSONObject(content);
				String str = json.getString("status");
				// "delete success" in any case maps to "". Only an exact lowercase "failed"
				// returns the server error, and any other status gives "Invalid response".
				return "delete success".equalsIgnoreCase(str) ? "" : str
						.equals("failed") ? json.getString("error")
						: "Invalid response";
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// On success, tickerEmpty flips the owner's view back to the add button after the
				// removal notice is shown.
				if (result.equals("")) {
					showMsg(getString(R.string.ticker_removed));
					tickerEmpty();
				} else {
					showMsg(result);
				}
			}

		}.execute();

	}

	/**
	 * Reloads the ticker every time the activity returns to the foreground. It only toggles
	 * visibility; the click handlers set in onCreate or by tickerEmpty and tickerNotEmpty stay as
	 * they were.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isMyData) {
			if (!pref.getBoolean("IS_TICKER", false)) {
				tickerView.setVisibility(View.GONE);
				addTicker.setVisibility(View.VISIBLE);
			} else {
				tickerView.setVisibility(View.VISIBLE);
				addTicker.setVisibility(View.GONE);
				getTickerText();
			}
		} else {
			getTickerText();
		}
	}

	/**
	 * Always returns RESULT_OK with the possibly edited user and the original index, so edits made
	 * in the tabs reach the caller.
	 */
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("user", user);
		data.putExtra("index", index);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Each successful branch sets isPhoto and passes the image to editCardFragment; results that
	 * are not RESULT_OK, or that have an unmatched request code, are ignored.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
			isPhoto = true;
			// Notifies content observers that the capture uri changed before its file path is
			// decoded.
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();
			// Decodes with the options BUCAUtil.getScaledOption computes for that file path.
			Bitmap photoBmp = BitmapFactory.decodeFile(selectedImagePath,
					BUCAUtil.getScaledOption(selectedImagePath));
			editCardFragment.newPhoto(photoBmp, selectedImagePath);
		} else if (requestCode == GALLERY_IMAGE && resultCode == RESULT_OK) {
			isPhoto = true;
			Uri selectedImageUri = data.getData();
			selectedImagePath = BUCAUtil.getPath(getContext(), selectedImageUri);
			Bitmap photoBmp = BitmapFactory.decodeFile(selectedImagePath,
					BUCAUtil.getScaledOption(selectedImagePath));
			editCardFragment.newPhoto(photoBmp, selectedImagePath);
		} else if (requestCode == GALLERY_KITKAT_INTENT_CALLED && resultCode == RESULT_OK) {
			isPhoto = true;
			Uri originalUri = data.getData();
			// Keeps only the read and write grant bits from the returned flags;
			// takePersistableUriPermission keeps that access to the document after the app
			// restarts.
			final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
			String wholeID = originalUri.getLastPathSegment();
			// Example: a last segment "image:42" yields id "42" for the _ID query. With no colon,
			// indexOf gives -1, so substring(0) keeps the whole segment.
			String id = wholeID.substring(wholeID.indexOf(':') + 1);
			final String[] imageColumns = { MediaStore.Images.Media.DATA };
			final String imageOrderBy = null;
			Uri uri = BUCAUtil.getUri();
			Cursor imageCursor = getContentResolver().query(uri, imageColumns, MediaStore.Images.Media._ID + "=?", new String[] { id }, imageOrderBy);
			// The path is set only when the query finds a row; this branch passes the uri rather
			// than a decoded bitmap to newPhoto.
			if (imageCursor.moveToFirst()) {
				selectedImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			editCardFragment.newPhoto(originalUri, selectedImagePath);
		} else if (requestCode == GALLERY_KITKAT_S4_INTENT_CALLED && resultCode == RESULT_OK) {
			isPhoto = true;
			Uri selectedImageUri = data.getData();
			selectedImagePath = BUCAUtil.getPath(getContext(), selectedImageUri);
			Bitmap photoBmp = BitmapFactory.decodeFile(selectedImagePath,
					BUCAUtil.getScaledOption(selectedImagePath));
			editCardFragment.newPhoto(photoBmp, selectedImagePath);
		}
	}

	/**
	 * isActivityPhoto picks the CHOOSE_IMAGE_OPTION or CHOOSE_IMAGE_ONLY array. Choice 0 opens the
	 * camera, 1 the gallery, and 2 starts RemoveProfilePic, which reports back through onSuccess
	 * or onFailed; choice 2 can only occur when the chosen array has a third entry.
	 */
	public void promptPhoto(boolean isActivityPhoto) {
		isPhoto = isActivityPhoto;
		if (isPhoto) {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_OPTION);
		} else {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_ONLY);
		}
		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The path is cleared before each choice so a new result never starts from
						// the previous path.
						selectedImagePath = null;
						switch (which) {
						case 0:
							openCamera();
							break;
						case 1:
							BUCAUtil.openGallery(getContext());
							break;
						case 2:
							new RemoveProfilePic(getContext(), user,
									ContactDetailsActivity.this).execute();
							break;
						}
					}
				}).create().show();
	}

	/**
	 * Creates an images folder under the app's directory if needed and names the file with the
	 * current time in milliseconds plus ".png", so each capture gets a new file.
	 */
	protected void openCamera() {
		String path = CompatibilityUtil.getDirectoryPath(getContext());
		File dir = new File(path, "images");
		if (!dir.exists())
			dir.mkdirs();
		path = dir.getAbsolutePath();
		File file = new File(path, new Date().getTime() + ".png");
		selectedImagePath = file.getAbsolutePath();
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		captureUri = Uri.fromFile(file);
		startActivityForResult(cameraIntent, CAPTURE_IMAGE);
	}

	/**
	 * The message/rfc822 type asks for apps that handle email; the recipient is filled in, and the
	 * subject and body start empty.
	 */
	private void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { user.email });
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(intent);
	}

	protected void promptMessageSelect() {
		new AlertDialog.Builder(getContext()).setTitle("Select Number")
				.setItems(phoneList.toArray(new String[] {}),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								messagePerson(phoneList.get(which));
							}

						}).create().show();
	}

	/**
	 * Checks telephony support first; the "address" extra pre-fills the recipient in the messaging
	 * app.
	 */
	protected void messagePerson(String number) {
		if (BUCAUtil.isTelephonyEnabled(getContext())) {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address", number);
			startActivity(smsIntent);
		} else {
			showMsg("Messaging app is not available in device.");
		}
	}

	protected void promptPhoneSelect() {
		new AlertDialog.Builder(getContext()).setTitle("Select Number")
				.setItems(phoneList.toArray(new String[] {}),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callPerson(phoneList.get(which));
							}

						}).create().show();
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in and does not place the call
	 * itself.
	 */
	protected void callPerson(String number) {
		if (BUCAUtil.isTelephonyEnabled(getContext())) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
		} else {
			showMsg("Calling feature not found in device.");
		}
	}

	/**
	 * The one OK-only alert used for every notice and error message in this screen.
	 */
	private void showMsg(String string) {
		new AlertDialog.Builder(getContext()).setMessage(string)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/**
	 * Switches the given tab to its edit fragment. For the card tab, an empty front_card gives
	 * EditDigitalCardFragment, kept in editCardFragment for photo results, and otherwise
	 * EditCardsFragment; unknown ids do nothing.
	 */
	public void onEditMode(int what) {
		switch (what) {
		case R.id.user_about:
			updateFragment(EditAboutFragment.getInstance(user), what);
			break;
		case R.id.user_contacts:
			updateFragment(EditContactsFragment.getInstance(user), what);
			break;
		case R.id.user_social:
			updateFragment(EditSocialFragment.getInstance(user), what);
			break;
		case R.id.user_card:
			if (user.front_card.equals("")) {
				editCardFragment = EditDigitalCardFragment.getInstance(user);
				updateFragment(editCardFragment, what);
			} else {
				if (user.front_card.equals("")) {
					editCardFragment = EditDigitalCardFragment.getInstance(user);
					updateFragment(editCardFragment, what);
				} else {
					updateFragment(EditCardsFragment.getInstance(user), what);
				}
			}
			break;
		}
	}

	/**
	 * Takes the edited user as the new shared reference and reopens the same tab with it. The
	 * social tab always reopens read-only, and the card case also refreshes the action bar title;
	 * uiUpdate then refreshes the rest of the screen.
	 */
	public void onUpdateDetails(int what, Users user) {
		this.user = user;
		switch (what) {
		case R.id.user_about:
			if (isMyData) {
				updateFragment(EditAboutFragment.getInstance(user), what);
			} else {
				updateFragment(AboutFragment.getInstance(user), what);
			}
			break;
		case R.id.user_contacts:
			if (isMyData) {
				updateFragment(EditContactsFragment.getInstance(user), what);
			} else {
				updateFragment(ContactsFragment.getInstance(user), what);
			}
			break;
		case R.id.user_social:
			updateFragment(SocialFragment.getInstance(user), what);
			break;
		case R.id.user_card:
			if (isMyData) {
				editCardFragment = EditDigitalCardFragment.getInstance(user);
				updateFragment(editCardFragment, what);
			} else {
				if (user.front_card.equals("")) {
					updateFragment(DigitalCardFragment.getInstance(user), what);
				} else {
					updateFragment(CardsFragment.getInstance(user), what);
				}
			}
			actionTitleView.setText(user.fullName);
			break;
		}
		uiUpdate();
	}

	/**
	 * Resets all four tab backgrounds, then marks vID as selected using the first, middle or last
	 * drawable that matches the tab's position; an unknown vID leaves every tab unselected.
	 */
	protected void updateFragment(Fragment fragment, int vID) {
		aboutBtn.setBackgroundResource(R.drawable.first_detail_tab_default_icon);
		contactsBtn
				.setBackgroundResource(R.drawable.middle_detail_tab_default_icon);
		socialBtn
				.setBackgroundResource(R.drawable.middle_detail_tab_default_icon);
		cardBtn.setBackgroundResource(R.drawable.last_detail_tab_default_icon);
		switch (vID) {
		case R.id.user_about:
			aboutBtn.setBackgroundResource(R.drawable.first_detail_tab_sel_icon);
			break;
		case R.id.user_contacts:
			contactsBtn
					.setBackgroundResource(R.drawable.middle_detail_tab_sel_icon);
			break;
		case R.id.user_social:
			socialBtn
					.setBackgroundResource(R.drawable.middle_detail_tab_sel_icon);
			break;
		case R.id.user_card:
			cardBtn.setBackgroundResource(R.drawable.last_detail_tab_sel_icon);
			break;
		}
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace drops whatever fragment was in detail_container, so only one tab fragment is
		// attached at a time.
		transaction.replace(R.id.detail_container, fragment);
		transaction.commit();
		// Repeats uiUpdate's header and phone-button refresh but not its tablet card preview.
		nameView.setText(user.fullName);
		nameView.setHint("No Title");
		nameView.setEnabled(false);
		titleView.setText(user.title);
		titleView.setHint("No Title");
		titleView.setEnabled(false);
		companyView.setText(user.company);
		if (TextUtils.isEmpty(user.imagePath)) {
			ivProfilePic.setVisibility(View.GONE);
		} else {
			ivProfilePic.setVisibility(View.VISIBLE);
			iLoader.DisplayImage(user.imagePath, ivProfilePic);
		}
		boolean isPhone = false;
		if (!user.phone.equals("") || !user.work_no.equals("")
				|| !user.home_no.equals("") || !user.mobile_no.equals("")) {
			isPhone = true;
			phoneList.clear();
			if (!user.work_no.equals("")) {
				phoneList.add(user.work_no);
			}
			if (!user.home_no.equals("")) {
				phoneList.add(user.home_no);
			}
			if (!user.mobile_no.equals("")) {
				phoneList.add(user.mobile_no);
			}
		}
		if (!isMyData) {
			emailBtn.setVisibility(user.email.equals("") ? View.INVISIBLE
					: View.VISIBLE);
			phoneBtn.setVisibility(isPhone ? View.VISIBLE : View.INVISIBLE);
			msgBtn.setVisibility(!isPhone ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Converts width from dp to pixels before calling prepare. Example: 50 dp at a density of 2.0
	 * gives 100 px, with the int cast truncating any fraction.
	 */
	protected void slideoutPrepare(int width, int direction) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
				getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(),
				R.id.activity_contact_detail_container, px, direction);
	}

	/**
	 * Returns the activity itself, so the anonymous listeners and tasks can call getContext()
	 * instead of ContactDetailsActivity.this.
	 */
	private ContactDetailsActivity getContext() {
		return this;
	}

	/**
	 * The owner's ticker is looked up by encoded email and profile_id, and another contact's by
	 * contact_id. The result "" shows the repeated text, and "ticker empty" switches the owner
	 * back to the add button.
	 */
	private void getTickerText() {
		new AsyncTask<Void, Void, String>() {
			// Task-local results: timeInterval holds the text the ticker displays.
			String bID = "", timeInterval = "";
			// Both server_time and created_date must match this pattern; a mismatch throws
			// ParseException, which becomes "Error".
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder sb = new StringBuilder("http://www.contacts-api.example/jsonService/index.php");
				if (isMyData) {
					sb.append("?action=get_user_ticker").append("&email=")
							.append(Uri.encode(pref.getString("email", "")))
							.append("&profile_id=").append(user.profile_id);
				} else {
					sb.append("?action=get_contact_ticker")
							.append("&contact_id=").append(user.ID);
				}
				String url = sb.toString();
				HttpRequests request = new HttpRequests();
				String s;
				try {
					request.httpGetRequest(url);
					s = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				} catch (ParseException e) {
					e.printStackTrace();
					s = "Error";
				}
				return s;
			}

			private String extractJson(String content) throws JSONException,
					ParseException {
				String s;
				// A response starting with '[' is a JSON array, which this code treats as having
				// no ticker.
				if (content.charAt(0) == '[') {
					s = "ticker empty";
				} else {
					JSONObject json = new JSONObject(content);
					if (json.has("buca_id")) {
						bID = json.getString("buca_id");
					}
					if (json.has("created_date")) {
						if (json.has("ticker_id")) {
							tickerId = json.getString("ticker_id");
						}
						tickerText = json.getString("ticker");
						if (!TextUtils.isEmpty(tickerText)) {
							String date = json.getString("created_date");
							String serverTime = json.getString("server_time");
							// This literal created_date short-circuits with the text "No Update
							// available" and success, before any date is parsed.
							if (date.equals("0000-00-00 00:00:00")) {
								timeInterval = "No Update available";
								return "";
							}
							Date d1 = format.parse(serverTime);
							Date d2 = format.parse(date);
							long diff = d1.getTime() - d2.getTime();
							// Only the largest non-zero unit is shown. Example: a difference of
							// 7,500,000 ms gives 0 s, 5 min and 2 h, so "2 Hours"; 90,061,000 ms
							// gives 1 day, 1 h, 1 min and 1 s, so "1 Days".
							long diffSeconds = diff / 1000 % 60;
							long diffMinutes = diff / (60 * 1000) % 60;
							long diffHours = diff / (60 * 60 * 1000) % 24;
							long diffDays = diff / (24 * 60 * 60 * 1000);
							String time = diffSeconds + " Sec";
							if (diffMinutes > 0) {
								time = diffMinutes + " Min";
							}
							if (diffHours > 0) {
								time = diffHours + " Hours";
							}
							if (diffDays > 0) {
								time = diffDays + " Days";
							}
							// The displayed line is the ticker text, the user's buca_id and the
							// age, as in "text ID - 2 Hours ago".
							timeInterval = tickerText + " " + user.buca_id
									+ " - " + time + " ago";
						}
					}
					s = "";
				}
				return s;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.equals("")) {
					// The loop compares the character count with the display width in pixels.
					// Example: a width of 720 and a 40-character line grow by 50 characters per
					// pass (ten spaces plus the line) until the length reaches 740.
					StringBuilder ticker = new StringBuilder(timeInterval);
					tickerView.setSelected(true);
					Point size = new Point();
					Display display = getWindowManager().getDefaultDisplay();
					display.getSize(size);
					float screenWidth = size.x;
					// repeat the ticker text until its length exceeds the screen width
					while (true) {
						tickerView.setText(ticker);
						int w = ticker.length();
						if (screenWidth > w) {
							ticker.append("          ");
							ticker.append(timeInterval);
							tickerView.setText(ticker.toString());
						} else
							break;
					}
				} else if ("ticker empty".equalsIgnoreCase(result)) {
					// For the owner an empty ticker flips the view back to the add button; for
					// another contact the line is left as it was unless timeInterval is empty.
					if (isMyData) {
						tickerEmpty();
					} else {
						StringBuilder ticker = new StringBuilder(timeInterval);
						tickerView.setSelected(true);
						Point size = new Point();
						Display display = getWindowManager()
								.getDefaultDisplay();
						display.getSize(size);
						if (ticker.toString().equals(""))
							tickerView.setText(ticker.toString());
					}
				}
			}
		}.execute();
	}

	/**
	 * The profile picture was removed on the server, so the local image path is cleared, the
	 * header is refreshed and the editable card tab is reopened before the server's message is
	 * shown.
	 */
	@Override
	public void onSuccess(String message) {
		user.imagePath = "";
		isPhoto = false;
		uiUpdate();
		editCardFragment = EditDigitalCardFragment.getInstance(user);
		if (isMyData) {
			updateFragment(editCardFragment, R.id.user_card);
		} else {
			updateFragment(editCardFragment, R.id.user_card);
		}
		showMsg(message);
	}

	/**
	 * Removal failed, so the user is left unchanged and only the message is shown.
	 */
	@Override
	public void onFailed(String message) {
		showMsg(message);
	}

}
