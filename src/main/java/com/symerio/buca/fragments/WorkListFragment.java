/*
 * Lists a person's work experience, loaded from the server on start, and keeps it in step with
 * edits returned from AddExperienceActivity. onActivityCreated reads user_id and email from the
 * arguments, binds a WorkListAdapter to the list field and starts onFetchExperience. That
 * AsyncTask parses a JSON array into a private list and appends it to list on the main thread.
 * Tapping a row opens the editor for that entry, and its result either appends a new entry or
 * copies fields onto the entry with the same _ID. The adapter and all these paths share the one
 * list, so each change is followed by notifyDataSetChanged.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.symerio.buca.AddExperienceActivity;
import com.symerio.buca.R;
import com.symerio.buca.WorkEducationListActivity;
import com.symerio.buca.adapters.WorkListAdapter;
import com.symerio.buca.model.WorkDetails;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkListFragment extends ListFragment {
    /**
     * The adapter holds this same list, so adds and in-place edits show after
     * notifyDataSetChanged.
     */
    private ArrayList<WorkDetails> list = new ArrayList<WorkDetails>();

    private WorkListAdapter adapter;
    /**
     * Request code that ties onActivityResult to the editor started from a row tap.
     */
    private static final int WORK_EXPERIENCE = 2205;
    private SharedPreferences pref;
    private String user_id = "";
    private String email = "";

    public WorkListFragment() {
    }

    /**
     * Packs the arguments under "experience", "user_id" and "email".
     */
    public static WorkListFragment getInstance(ArrayList<WorkDetails> list, String user_id, String email) {
        WorkListFragment f = new WorkListFragment();

        Bundle extra = new Bundle();
        extra.putParcelableArrayList("experience", list);
        extra.putString("user_id", user_id);
        extra.putString("email", email);
        f.setArguments(extra);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            email = getArguments().getString("email");
        }

        // The adapter must exist before onFetchExperience runs, since the task's onPostExecute
        // calls notifyDataSetChanged on it.
        adapter = new WorkListAdapter(getActivity(), R.layout.work_list_item, list);
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AddExperienceActivity.class);
                intent.putExtra("user_id", user_id);
                intent.putExtra("email", email);
                // The tapped row's entry goes to the editor, and onActivityResult later matches
                // the returned entry by _ID.
                intent.putExtra("experience", list.get(position));

                startActivityForResult(intent, WORK_EXPERIENCE);
            }
        });

        onFetchExperience();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WORK_EXPERIENCE:
                // Cancelled or failed edits change nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extra = data.getExtras();
                    WorkDetails d = extra.getParcelable("experience");
                    // An "isNew" key marks a new entry to append. Without it, fields are copied
                    // onto the existing item whose _ID matches, and the host, which must be a
                    // WorkEducationListActivity, is told of the update. If no _ID matches, nothing
                    // changes.
                    if (extra.containsKey("isNew")) {
                        list.add(d);
                        adapter.notifyDataSetChanged();
                    } else {
                        for (WorkDetails details : list) {
                            if (details._ID.equals(d._ID)) {
                                details.companyName = d.companyName;
                                details.description = d.description;
                                details.endYear = d.endYear;
                                details.isCurrent = d.isCurrent;
                                details.position = d.position;
                                details.startYear = d.startYear;
                                adapter.notifyDataSetChanged();
                                ((WorkEducationListActivity) getActivity()).updateExperienceList(d);
                                // Stops at the first match, so only one entry is updated even if
                                // IDs repeat.
                                break;
                            }

                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * For callers outside this fragment, and it needs onActivityCreated to have run so that
     * adapter is set.
     */
    public void addNew(WorkDetails d) {
        list.add(d);
        adapter.notifyDataSetChanged();
    }

    private void onFetchExperience() {
        // Kept for the task, which may end after the fragment has left its activity.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, String>() {
            // Filled only in doInBackground and read in onPostExecute, so list itself is never
            // touched off the main thread.
            private ArrayList<WorkDetails> _list;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                _list = new ArrayList<WorkDetails>();
            }

            @Override
            protected String doInBackground(Void... params) {
                String message = "";
                boolean isMyData = false;
                // Both the argument ID and email must match the stored preferences to choose the
                // own-data query.
                if (user_id.equals(pref.getString("user_id", "-1")) && email.equals(pref.getString("email", ""))) {
                    isMyData = true;
                }
                // Own data is fetched by the stored email, URI-encoded, and MYBUCA_ID, while a
                // contact's data is fetched by user_id.
                String url = isMyData ?
                        "http://www.bucaapp.com/jsonService/index.php?action=get_user_experience&email=" +
                                Uri.encode(pref.getString("email", "")) + "&profile_id=" +
                                pref.getString("MYBUCA_ID", "") :
                        "http://www.bucaapp.com/jsonService/index.php?action=get_contact_experience&contact_id=" +
                                user_id;

                HttpRequests request = new HttpRequests();
                try {
                    request.httpGetRequest(url);
                    // An empty string from extractJson means success, and any failure becomes a
                    // message instead.
                    message = extractJson(request.getContent());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    message = activity.getString(R.string.client_protocol_error);
                } catch (IOException e) {
                    e.printStackTrace();
                    message = "Error";
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = activity.getString(R.string.json_parsing_error);
                }

                return message;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Parsed entries are appended, not swapped in. With none, an empty result means an
                // empty array came back and a toast says "No records"; otherwise the error text is
                // shown. If parsing fails partway, the entries read before the failure are still
                // appended and the error text is not shown.
                if (_list.size() > 0) {
                    for (WorkDetails detail : _list) {
                        list.add(detail);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    if (result.equals("")) {
                        Toast.makeText(activity, "No records", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            private String extractJson(String content) throws JSONException {
                JSONArray jarr = new JSONArray(content);
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject json = jarr.getJSONObject(i);

                    WorkDetails details = new WorkDetails();
                    details._ID = json.getString("experience_id");
                    details.companyName = json.getString("company_name");
                    details.position = json.getString("position");
                    details.startYear = json.getString("start_date_exp");
                    details.endYear = json.getString("end_date_exp");
                    // An empty "is_current" counts as false. Otherwise getBoolean accepts true or
                    // false, either as a boolean or as those words in any case, and throws
                    // JSONException on anything else.
                    if (json.getString("is_current").equals("")) {
                        details.isCurrent = false;
                    } else {
                        details.isCurrent = json.getBoolean("is_current");
                    }
                    details.description = json.getString("description_exp");

                    _list.add(details);
                }
                return "";
            }
        }.execute();
    }
}
