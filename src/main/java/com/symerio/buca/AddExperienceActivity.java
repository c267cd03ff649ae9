/*
 * Edits one work experience entry in a form and saves it to the server in the background: as an
 * insert when the entry has no server id yet, and as an update when it has one. onCreate reads the
 * optional entry, user_id and email from the intent extras, builds an action bar with back and
 * done buttons, and fills the form. Done runs initObjectValue and then one of the two AsyncTasks,
 * each of which picks the user's own endpoint or the contact's endpoint through isMyData. On
 * success a task sets isChanges (and isNew for an insert), and onBackPressed then hands the entry
 * back; the date buttons share startDate and endDate with DatePickerFragment.
 */
package com.symerio.buca;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.symerio.buca.model.WorkDetails;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a new work experience entry or editing an existing one, the twin of
 * AddEducationActivity. When a save succeeds, the entry goes back to the caller in the result
 * intent under "experience", with "isNew" for an inserted one.
 */
public class AddExperienceActivity extends Activity {

	/**
	 * The entry being edited. It is null until one is passed in or onAddExperience creates one,
	 * and an insert writes the server id into it.
	 */
	private WorkDetails			experience;
	private EditText			position, companyName, description;
	private CheckBox			isCurrent;
	/**
	 * isNew marks a successful insert and isChanges any successful save. Both are set only in the
	 * tasks' extractJson and are read in onBackPressed.
	 */
	private boolean				isNew,
	isChanges;
	private Button				startDurView, endDurView;
	/**
	 * Backing values of the two pickers. They start at today and only DatePickerFragment changes
	 * them; a loaded entry sets the button text only, so in edit mode the picker still opens at
	 * today's date.
	 */
	private Calendar			startDate, endDate;
	private ActionBar			actionBar;
	private LayoutInflater		inflater;
	private boolean				isTablet			= false;
	private SharedPreferences	pref;
	/**
	 * Formats a picked date for its button, e.g. 5 March 2012 becomes 2012-03-05. The button text
	 * is what initObjectValue later sends.
	 */
	private SimpleDateFormat	sdf					= new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Together with email, these come from the intent extras and stay empty when there are none.
	 * isMyData compares them with the stored login.
	 */
	private String				user_id				= "";

	private String email	="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_experience);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

		isTablet = CompatibilityUtil.isTablet(getContext());

		// Phones are locked to portrait, while tablets may rotate.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			// A passed-in entry switches the screen to edit mode and fills the form from it.
			if (bundle.containsKey("experience")) {
				experience = bundle.getParcelable("experience");
			}
			user_id =bundle.getString("user_id");
			email	=bundle.getString("email");
		}

		inflater = getLayoutInflater();
		// The shared actionbar2 layout is reused with both menus hidden and back and done shown.
		// Its title depends on whether an entry was passed in.
		View view = inflater.inflate(R.layout.actionbar2, null);
		if (experience != null) {
			((TextView) view.findViewById(R.id.title)).setText(R.string.experience_edit_title);
		} else {
			((TextView) view.findViewById(R.id.title)).setText(R.string.experience_add_title);
		}
		view.findViewById(R.id.left_menu).setVisibility(View.GONE);
		View backView = view.findViewById(R.id.back);
		backView.setVisibility(View.VISIBLE);
		// Back goes through onBackPressed, so an entry saved earlier is still handed back to the
		// caller.
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		view.findViewById(R.id.right_menu).setVisibility(View.GONE);
		view.findViewById(R.id.done).setVisibility(View.VISIBLE);
		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An entry with a non-empty _ID already exists on the server and is updated.
				if (experience != null && !experience._ID.equals("")) {
					onEditExperience();
				} else {
					onAddExperience();
				}
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		// The custom view fills the whole action bar and replaces the home icon and title.
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		startDurView = (Button) findViewById(R.id.start_duration);
		startDurView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "start" argument makes the fragment use startDate and startDurView; "end"
				// uses the end pair.
				DialogFragment newFragment = new DatePickerFragment("start");
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		endDurView = (Button) findViewById(R.id.end_duration);
		endDurView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment("end");
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		position = (EditText) findViewById(R.id.position);
		companyName = (EditText) findViewById(R.id.company_name);
		description = (EditText) findViewById(R.id.description);
		isCurrent = (CheckBox) findViewById(R.id.is_current);

		// In edit mode the stored values go into the form, and the date strings become the
		// buttons' text unchanged.
		if (experience != null) {
			position.setText(experience.position);
			companyName.setText(experience.companyName);
			description.setText(experience.description);
			startDurView.setText(experience.startYear);
			endDurView.setText(experience.endYear);
			isCurrent.setChecked(experience.isCurrent);
		}
	}

	@Override
	public void onBackPressed() {
		// A result is returned only after a save succeeded.
		if (isChanges) {
			Intent intent = new Intent();
			// isNew is added only for an insert; an update carries just the entry.
			if (isNew) {
				intent.putExtra("isNew", true);
			}
			intent.putExtra("experience", experience);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The entry is the user's own when the screen's user_id and email are the stored login's.
	 */
	private boolean isMyData() {
		// Chooses the endpoint for both save tasks: the own-profile one when this is true, the
		// contact one otherwise.
		return user_id.equals(pref.getString("user_id", "-1")) && email.equals(pref.getString("email", ""));
	}

	protected void onAddExperience() {

		// An entry passed in with an empty _ID is reused here, so its other fields are overwritten
		// by the form rather than the entry being replaced.
		if(experience==null)
		{
			experience = new WorkDetails();
		}
		initObjectValue();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				HttpRequests request = new HttpRequests();

				try {
					if (isMyData()) {
						// The own insert needs the stored user_id, email and MYBUCA_ID, while a
						// contact's insert needs only the screen's user_id.
						request.onInsertWork(pref.getString("user_id", "-1"),
								pref.getString("email", ""),
								pref.getString("MYBUCA_ID", ""),
								experience);
					} else {
						request.onInsertContactWork(user_id, experience);
					}
					// The reply is parsed on the background thread, so extractJson changes
					// isChanges, isNew and experience._ID before onPostExecute runs.
					result = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Each caught failure becomes a non-empty string, which onPostExecute reports
					// with the same generic failure dialog.
					result = getContext().getString(R.string.client_protocol_error);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					// Only the empty string from extractJson's success branch counts as success.
					// The "Unable to add" status and every caught error show the failure dialog.
					if (result.equals("")) {
						showMsg("Profile updated successfully");
					} else {
						showErrMsg("Unable to submit your experience details");
					}
				}
			}

			// The new server id is stored so the entry returned on back can later be edited.
			protected String extractJson(String content) throws JSONException {
				JSONObject object = new JSONObject(content);
				String msg = "";
				// contains is used rather than equals, so any status text with "success" in it is
				// accepted. Any other status leaves isChanges false, and back then returns no
				// result.
				if (object.getString("status").contains("success")) {
					isChanges = true;
					isNew = true;
					experience._ID = object.getString("experience_id");
				} else {
					msg = "Unable to add";
				}
				return msg;
			}
		}.execute();
	}

	/**
	 * OK only closes this dialog and leaves the form open for another try.
	 */
	protected void showErrMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(android.R.string.ok, null).create()
		.show();
	}

	/**
	 * OK here calls onBackPressed, so after a successful save the screen closes and returns the
	 * entry.
	 */
	protected void showMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		}).create().show();
	}

	/**
	 * Reached only when experience already has a non-empty _ID. The whole form is copied into it
	 * and sent again.
	 */
	protected void onEditExperience() {
		initObjectValue();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				HttpRequests request = new HttpRequests();
				try {
					if(isMyData())
					{
						// The own update is keyed by the stored email, and the contact update by
						// the screen's user_id.
						request.onUpdateWork(pref.getString("email", ""), experience);
					}
					else
					{
						request.onUpdateContactWork(user_id, experience);
					}
					result = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (result != null) {
					// "Error" comes from the IO catches and gets a fixed text. Success closes the
					// screen through showMsg, and anything else (a server status, "Invalid
					// response" or a parsing message) is shown as it is.
					if (result.equals("Error")) {
						showErrMsg("Unable to update your experience details");
					} else if (result.equals("Updated successfully")) {
						showMsg("Profile updated successfully");
					} else {
						showErrMsg(result);
					}
				}
			}

			// A status other than success is shown to the user as is.
			protected String extractJson(String content) throws JSONException {
				JSONObject object = new JSONObject(content);
				String msg = "";
				// A reply without status gives "Invalid response" and leaves isChanges false.
				if (object.has("status")) {
					// The update needs the status to equal "success" ignoring case, which is
					// stricter than the insert's contains test.
					if (object.getString("status").equalsIgnoreCase("success")) {
						msg = "Updated successfully";
						isChanges = true;
					} else {
						msg = object.getString("status");
					}
				} else {
					msg = "Invalid response";
				}
				return msg;
			}
		}.execute();
	}

	/**
	 * Copies the trimmed form text into experience, which must be non-null before this is called.
	 */
	private void initObjectValue() {

		// Fields are trimmed, so text made only of spaces is saved as an empty string.
		experience.position = position.getText().toString().trim();
		experience.companyName = companyName.getText().toString().trim();
		experience.description = description.getText().toString().trim();
		experience.isCurrent = isCurrent.isChecked();

		// An unpicked date still shows its button label and is sent as a zero date
		String sYear = startDurView.getText().toString();
		if (sYear.equals(getString(R.string.experience_start_date))) {
			sYear = "0000-00-00";
		}
		experience.startYear = sYear;
		String eYear = endDurView.getText().toString();
		if (eYear.equals(getString(R.string.experience_end_date))) {
			eYear = "0000-00-00";
		}
		experience.endYear = eYear;
	}

	private AddExperienceActivity getContext() {
		return this;
	}

	/**
	 * "what" selects the calendar and button to use: "start", or anything else for the end date.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {
		/**
		 * Compared ignoring case, so "Start" also selects the start pair.
		 */
		String what = "";

		public DatePickerFragment(String what) {
			this.what = what;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens at the chosen calendar's value, which stays today until a date has
			// been picked.
			AddExperienceActivity activity = (AddExperienceActivity) getActivity();
			Calendar c = what.equalsIgnoreCase("start") ? activity.startDate : activity.endDate;
			return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			// The pick is written into the shared calendar first, so reopening the picker starts
			// there, and then shown on the button, e.g. year 2015, month 0, day 9 shows
			// 2015-01-09.
			AddExperienceActivity activity = (AddExperienceActivity) getActivity();
			Calendar c = what.equalsIgnoreCase("start") ? activity.startDate : activity.endDate;
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			(what.equalsIgnoreCase("start") ? activity.startDurView : activity.endDurView).setText(activity.sdf.format(c.getTime()));
		}
	}
}
