/*
 * Lets the user write an event (title, description, recipient email, date and time) and post it to
 * the server for one user or for a group of contacts. The launch extras choose the mode: a
 * parcelled "user" makes it a single-recipient event sent to that user's ID, and otherwise the
 * "contacts_ids" and "email_ids" strings are used. The date and time picker fragments update the
 * shared eventSchedule calendar and their button labels. The done button runs verifyFields, which
 * copies the form into event, and only if that passes does onAddEvent post it from a background
 * task. On success a dialog returns the event to the caller with RESULT_OK.
 */
package com.symerio.buca;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;
import android.widget.Toast;

import com.symerio.buca.model.UserEvents;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends Activity {

	private EditText			title, desc, email;

	/**
	 * Starts at the moment the screen opens; both pickers change parts of it and verifyFields
	 * formats it, so an unpicked date or time is sent as that opening moment.
	 */
	private Calendar			eventSchedule;
	private Button				eventTime,
	eventDate;
	private ActionBar			actionBar;
	private LayoutInflater		inflater;
	private boolean				isTablet	= false;
	/**
	 * Replaced by the "user" extra in single mode; its ID and email are used only then.
	 */
	private Users				user		= new Users();
	private SharedPreferences	pref;
	/**
	 * These formats serve the button labels only; the sent date uses sdf, e.g. 5 June 2015 14:30
	 * shows "05-06-2015" and "14:30" but is sent as "2015-06-05 14:30:" followed by the seconds
	 * from when the screen opened, since no picker sets seconds.
	 */
	private SimpleDateFormat	sdfDate		= new SimpleDateFormat("dd-MM-yyyy");
	private SimpleDateFormat	sdfTime		= new SimpleDateFormat("HH:mm");

	/**
	 * Group mode only: the email ids pre-fill the email field and the contact ids string is sent
	 * as the recipient, both as received.
	 */
	private String user_email_ids ="",
			user_contacts_ids="";
	private boolean isSingle=false;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Filled by verifyFields and returned to the caller after a successful post.
	 */
	UserEvents event;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_event);

		event= new UserEvents();

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		eventSchedule = Calendar.getInstance();
		isSingle=false;
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			// "user" takes priority and the contact keys are read only without it; with neither,
			// the email field stays empty and verifyFields blocks sending.
			if(extras.containsKey("user"))
			{
				user=extras.getParcelable("user");
				isSingle=true;
			}
			else if(extras.containsKey("contacts_ids"))
			{
				user_contacts_ids=extras.getString("contacts_ids");
				user_email_ids=extras.getString("email_ids");
			}
		}
		isTablet = CompatibilityUtil.isTablet(getContext());

		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.actionbar2, null);

		((TextView) view.findViewById(R.id.title)).setText("Events");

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
		View doneBtn = view.findViewById(R.id.done);
		doneBtn.setVisibility(View.VISIBLE);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyFields()) {
					onAddEvent();
				}
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		title = (EditText) findViewById(R.id.title);
		desc = (EditText) findViewById(R.id.description);
		email = (EditText) findViewById(R.id.email);

		if(isSingle)
		{
			email.setText(user.email);
		}
		else
		{
			email.setText(user_email_ids);
		}


		eventDate = (Button) findViewById(R.id.event_date);

		eventDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		eventTime = (Button) findViewById(R.id.event_time);

		eventTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getFragmentManager(), "timePicker");
			}
		});
	}

	/**
	 * Every field is copied into event before the checks, so the object always matches the form;
	 * email is checked before title and only the first empty one is flagged, while the description
	 * may be empty.
	 */
	protected boolean verifyFields() {
		boolean isValid = false;
		event.date = sdf.format(eventSchedule.getTime());
		event.description = desc.getText().toString().trim();
		event.email = email.getText().toString().trim();
		event.title = title.getText().toString().trim();

		if (event.email.equals("")) {
			email.requestFocus();
			email.setError("Recipient Email ID not found");
		} else if (event.title.equals("")) {
			title.requestFocus();
			title.setError("Title is empty");
		} else {
			isValid = true;
		}
		return isValid;
	}

	protected void onAddEvent() {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog pdialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown before the request starts and dismissed in onPostExecute whatever the
				// outcome.
				pdialog = ProgressDialog.show(getContext(), "", "Adding new event...");
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				HttpRequests request = new HttpRequests();
				try {
					// The recipient is the single user's ID, or the contact ids string in group
					// mode.
					request.onAddEvent(event, pref.getString("email", ""),isSingle?
							user.ID:user_contacts_ids);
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

			// An exact "success" gives an empty message, "failed" gives a specific one, and any
			// other status gives "Invalid response"; a missing status key throws JSONException,
			// which the caller turns into the parsing message.
			private String extractJson(String content) throws JSONException {
				JSONObject object = new JSONObject(content);
				String msg = "";
				if (object.getString("status").equals("success")) {
					msg = "";
				} else if (object.getString("status").equals("failed")) {
					msg = "Unable to create event";
				} else {
					msg = "Invalid response";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pdialog != null) pdialog.dismiss();
				pdialog = null;
				// An empty result means success; any other text is shown as a long toast and the
				// screen stays open for another try.
				if (result.equals("")) {
					showSuccess("Event generated successfully");
				} else {
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private void showSuccess(String string) {
		// The dialog cannot be cancelled, so OK is the only way out, and it returns the event with
		// an isEvent flag before finishing.
		new AlertDialog.Builder(getContext()).setMessage(string).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.putExtra("events", event);
				intent.putExtra("isEvent", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		}).setCancelable(false).create().show();
	}

	private AddEventActivity getContext() {
		return this;
	}

	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens on the date currently held in eventSchedule.
			Calendar eventSchedule = ((AddEventActivity) getActivity()).eventSchedule;

			final int year = eventSchedule.get(Calendar.YEAR);
			final int month = eventSchedule.get(Calendar.MONTH);
			final int day = eventSchedule.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					this, year, month, day);
			return dialog;
		}

		/**
		 * Only year, month and day are changed, so a time picked earlier is kept.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			AddEventActivity activity = (AddEventActivity) getActivity();
			Calendar eventSchedule = activity.eventSchedule;
			eventSchedule.set(Calendar.YEAR, year);
			eventSchedule.set(Calendar.MONTH, month);
			eventSchedule.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			activity.eventDate.setText(activity.sdfDate.format(eventSchedule.getTime()));
		}
	}

	@SuppressLint("ValidFragment")
	public static class TimePickerFragment extends DialogFragment implements
	TimePickerDialog.OnTimeSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar eventSchedule = ((AddEventActivity) getActivity()).eventSchedule;
			final int hour = eventSchedule.get(Calendar.HOUR_OF_DAY);
			final int min = eventSchedule.get(Calendar.MINUTE);

			// The last argument gives a 24-hour picker, matching the HH:mm label format.
			TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, min, true);
			return dialog;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			AddEventActivity activity = (AddEventActivity) getActivity();
			Calendar eventSchedule = activity.eventSchedule;

			eventSchedule.set(Calendar.HOUR_OF_DAY, hourOfDay);
			eventSchedule.set(Calendar.MINUTE, minute);
			activity.eventTime.setText(activity.sdfTime.format(eventSchedule.getTime()));
		}
	}
}
