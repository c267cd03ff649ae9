/*
 * Lets the user add or edit one education entry, send it to the server in the background, and pass
 * the changed entry back to the screen that opened it. onCreate reads an optional parcelled
 * EducationDetails, plus the target user id and email, from the launch extras, and pre-fills the
 * form when an entry is given. The done button updates when the entry already has a non-empty _ID
 * and inserts otherwise. Both paths first copy the form into the shared education object through
 * initObjectValue, then run an AsyncTask whose JSON reply sets isChanges, and for inserts also
 * isNew. onBackPressed returns the entry only once isChanges is set, while DatePickerFragment
 * writes picked dates into startDate, endDate and the duration buttons.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEducationActivity extends Activity {

	/**
	 * Null until it comes from the extras or is created by the first insert; the background tasks
	 * read it, and a successful insert writes its server-assigned _ID.
	 */
	private EducationDetails	education;
	private EditText			instituteName, degreeName,
	summary, fieldStudy;
	/**
	 * Both flags are set only from a successful server reply, on the background thread;
	 * onBackPressed reads them to decide whether to return a result and whether to mark it as new.
	 */
	private boolean				isNew,
	isChanges;
	private Button				startDurView, endDurView;
	/**
	 * Both start at today; DatePickerFragment reads and writes them through the activity to choose
	 * the picker's initial date and to keep the last pick.
	 */
	private Calendar			startDate, endDate;
	private ActionBar			actionBar;
	private LayoutInflater		inflater;
	private boolean				isTablet			= false;
	private SharedPreferences	pref;
	/**
	 * Picked dates are shown and sent in this layout, e.g. 2 March 2015 becomes "2015-03-02", the
	 * same shape as the "0000-00-00" placeholder used for unpicked dates.
	 */
	private SimpleDateFormat	sdf					= new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The owner of the entry; with email it is compared to the logged-in pair in preferences to
	 * decide whether the profile is the user's own.
	 */
	private String				user_id				= "";

	private String email	="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_education);
		// Holds the logged-in "user_id", "email" and "MYBUCA_ID" that the background requests
		// read.
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

		isTablet = CompatibilityUtil.isTablet(getContext());

		// Phones are locked to portrait; tablets keep the default orientation.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Bundle bundle = getIntent().getExtras();

		// Without extras the form starts empty as a new entry and user_id and email keep their
		// defaults.
		if (bundle != null) {

			if (bundle.containsKey("education")) {
				education = bundle.getParcelable("education");
			}
			user_id =bundle.getString("user_id");
			email	=bundle.getString("email");
		}

		inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.actionbar2, null);
		if (education != null) {
			((TextView) view.findViewById(R.id.title)).setText("Edit Education");
		} else {
			((TextView) view.findViewById(R.id.title)).setText("Add Education");
		}
		view.findViewById(R.id.left_menu).setVisibility(View.GONE);
		View backView = view.findViewById(R.id.back);
		backView.setVisibility(View.VISIBLE);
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
				// Update is chosen only for an entry the server already knows, i.e. one with a
				// non-empty _ID; an entry passed in with an empty id goes through insert and is
				// reused there.
				if (education != null && !education._ID.equals("")) {
					onEditEducation();
				} else {
					onAddEducation();
				}
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		startDurView = (Button) findViewById(R.id.start_duration);

		startDurView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "start" makes the fragment edit startDate and the start button; any other value
				// edits the end pair.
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

		instituteName = (EditText) findViewById(R.id.institute_name);
		degreeName = (EditText) findViewById(R.id.degree_name);
		summary = (EditText) findViewById(R.id.summary);
		fieldStudy = (EditText) findViewById(R.id.field_study);

		// The duration buttons take the stored strings, so a date the user does not re-pick is
		// sent back exactly as it came.
		if (education != null) {
			instituteName.setText(education.name);
			degreeName.setText(education.degree);
			summary.setText(education.summary);
			fieldStudy.setText(education.fieldStudy);
			startDurView.setText(education.startYear);
			endDurView.setText(education.endYear);
		}
	}

	/**
	 * Hands the entry back with RESULT_OK only after a successful server call; otherwise the
	 * default back handling finishes without setting a result.
	 */
	@Override
	public void onBackPressed() {
		if (isChanges) {
			Intent intent = new Intent();
			if (isNew) {
				intent.putExtra("isNew", true);
			}
			intent.putExtra("education", education);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	protected void onAddEducation() {

		// An entry passed in without an id is filled in place rather than replaced.
		if(education==null)
		{
			education = new EducationDetails();
		}
		// The form must be copied into education before the task starts, since doInBackground
		// sends that object.
		initObjectValue();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				HttpRequests request = new HttpRequests();

				try {
					boolean isMine = false;
					String id=user_id;
					String currId = pref.getString("user_id", "-1");
					String currEmail = pref.getString("email", "");
					// The profile counts as the user's own only when both the target id and email
					// equal the stored login values; otherwise the insert is made for the target
					// user with isMine false.
					if (id.equals(currId)&&email.equals(currEmail)) {
						isMine = true;

					}
					if(!isMine)id=user_id;
					request.onInsertEducation(id,
							pref.getString("email", ""),
							pref.getString("MYBUCA_ID", ""),
							education, isMine);
					// extractJson runs on the worker thread and sets isChanges, isNew and _ID
					// there when the reply reports success.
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
				// Only an empty string means success; the success dialog's OK then leaves through
				// onBackPressed with the new entry.
				if (result != null) {
					if (result.equals("")) {
						showMsg("Profile updated successfully");
					} else {
						showErrMsg("Unable to submit your education details");
					}
				}
			}

			// Success is any "status" containing "success"; the returned "education_id" is stored
			// so a later done press updates this entry instead of inserting it again. A missing
			// key throws JSONException, which the caller turns into the parsing message.
			protected String extractJson(String content) throws JSONException {
				JSONObject object = new JSONObject(content);
				String msg = "";
				if (object.getString("status").contains("success")) {
					isChanges = true;
					isNew = true;
					education._ID = object.getString("education_id");
				} else {
					msg = "Unable to add";
				}
				return msg;
			}
		}.execute();
	}

	protected void showErrMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(android.R.string.ok, null).create()
		.show();
	}

	/**
	 * Pressing OK calls onBackPressed, which returns the entry when isChanges was set by the
	 * reply.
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
	 * The buttons get their placeholder labels back, which initObjectValue later turns into
	 * "0000-00-00".
	 */
	protected void emptyAllField() {
		instituteName.setText("");
		instituteName.requestFocus();
		degreeName.setText("");
		fieldStudy.setText("");
		startDurView.setText("Start Year");
		endDurView.setText("End Year");
		summary.setText("");
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	protected void onEditEducation() {
		initObjectValue();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				HttpRequests request = new HttpRequests();
				try {
					boolean isMine = false;
					String id=user_id;
					String currId = pref.getString("user_id", "-1");
					String currEmail = pref.getString("email", "");
					if (id.equals(currId)&&email.equals(currEmail)) {
						isMine = true;

					}

					// The user's own profile is updated by login email; another user's entry is
					// updated by their user_id.
					if(isMine)
					{
						request.onUpdateEducation(
								pref.getString("email", ""),
								education);
					}
					else
					{
						request.onUpdateContactEducation(user_id,
								education);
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

				// "Error" gets a generic message, "Updated successfully" gets the success dialog,
				// and any other text, such as a server status or a parsing message, is shown as it
				// is.
				if (result != null) {
					if (result != null && result.equals("Error")) {
						showErrMsg("Unable to update your education details");
					} else if (result.equals("Updated successfully")) {

						showMsg("Profile updated successfully");
						isChanges = true;
					} else {
						showErrMsg(result);
					}
				}
			}

			// Status is compared to "success" ignoring case; any other status value is returned
			// verbatim for display, and a reply without "status" gives "Invalid response".
			protected String extractJson(String content) throws JSONException {
				JSONObject object = new JSONObject(content);
				String msg = "";
				if (object.has("status")) {
					if (object.getString("status").equalsIgnoreCase("success")) {
						msg = "Updated successfully";
						isChanges = true;
					} else {
						if (!object.getString("status").equalsIgnoreCase("success")) {
							msg = object.getString("status");
						} else {
							msg = "Invalid response";
						}
					}
				} else {
					msg = "Invalid response";
				}
				return msg;
			}
		}.execute();
	}

	private void initObjectValue() {

		// Text fields are trimmed, so input that is only spaces is sent as an empty string.
		education.degree = degreeName.getText().toString().trim();
		education.name = instituteName.getText().toString().trim();
		education.fieldStudy = fieldStudy.getText().toString().trim();
		education.summary = summary.getText().toString().trim();

		// An unpicked date still shows its button label and is sent as a zero date
		String sYear = startDurView.getText().toString();
		if (sYear.equalsIgnoreCase("start year")) {
			sYear = "0000-00-00";
		}
		education.startYear = sYear;
		String eYear = endDurView.getText().toString();
		if (eYear.equalsIgnoreCase("end year")) {
			eYear = "0000-00-00";
		}
		education.endYear = eYear;
	}

	/**
	 * Returns the activity itself so the anonymous listeners and tasks can use it as a Context
	 * without qualifying this.
	 */
	private AddEducationActivity getContext() {
		return this;
	}

	/**
	 * Edits the activity's calendars directly through getActivity, so it only works when shown by
	 * AddEducationActivity.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {
		String what = "";

		public DatePickerFragment(String what) {
			this.what = what;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AddEducationActivity activity = (AddEducationActivity) getActivity();
			Calendar startDate = activity.startDate, endDate = activity.endDate;
			DatePickerDialog dialog;
			if (what.equalsIgnoreCase("start")) {
				final int year = startDate.get(Calendar.YEAR);
				final int month = startDate.get(Calendar.MONTH);
				final int day = startDate.get(Calendar.DAY_OF_MONTH);

				dialog = new DatePickerDialog(getActivity(), this, year, month, day);

			} else {

				final int year = endDate.get(Calendar.YEAR);
				final int month = endDate.get(Calendar.MONTH);
				final int day = endDate.get(Calendar.DAY_OF_MONTH);

				dialog = new DatePickerDialog(getActivity(), this, year, month, day);
			}
			return dialog;
		}

		/**
		 * The picker's month is zero-based like Calendar's, so picking March passes 2 and the
		 * button shows "-03-"; only year, month and day are set.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			AddEducationActivity activity = (AddEducationActivity) getActivity();
			Calendar startDate = activity.startDate, endDate = activity.endDate;
			if (what.equalsIgnoreCase("start")) {
				startDate.set(Calendar.YEAR, year);
				startDate.set(Calendar.MONTH, month);
				startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				activity.startDurView.setText(activity.sdf.format(startDate.getTime()));
			} else {

				endDate.set(Calendar.YEAR, year);
				endDate.set(Calendar.MONTH, month);
				endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				activity.endDurView.setText(activity.sdf.format(endDate.getTime()));
			}
		}
	}
}
