/*
 * Shows the stored account id and lets the user delete the account. onCreate builds a custom
 * action bar with only a back control, shows the id from the default shared preferences, and wires
 * the delete button to promptDelete. Confirming that dialog runs onDeletingAccount, whose
 * background task sends the stored email to a delete endpoint and turns the JSON reply into a
 * string. An empty string means success and leads to showMsg, whose OK button calls
 * BUCAUtil.onLogout. Any other string is shown as a toast.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {
    /**
     * Set once in onCreate from CompatibilityUtil and used only to decide whether portrait is
     * forced.
     */
    private boolean isTablet = false;
    private SharedPreferences pref;
    private ActionBar actionBar;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // These preferences supply both "default_buca_id", shown below, and "email", sent on
        // deletion, so pref must be assigned before either is read.
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        isTablet = CompatibilityUtil.isTablet(getContext());
        // Force the orientation to Portrait
        if (!isTablet) {
            // Only non-tablet devices are locked to portrait; tablets keep the orientation the
            // system chooses.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /** Configurations for the Action Bar ****/
        inflater = this.getLayoutInflater();
        View customNav = inflater.inflate(R.layout.actionbar2, null);
        TextView title = (TextView) customNav.findViewById(R.id.title);
        title.setText("ACCOUNT");
        View leftMenu = customNav.findViewById(R.id.left_menu);
        leftMenu.setVisibility(View.GONE);
        // rightMenu holds the back view here, and its listener must be set before the variable is
        // reassigned below to hide the right_menu view.
        View rightMenu = customNav.findViewById(R.id.back);
        rightMenu.setVisibility(View.VISIBLE);
        rightMenu.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rightMenu = customNav.findViewById(R.id.right_menu);
        rightMenu.setVisibility(View.GONE);

        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view fills the whole action bar; the home icon and default title are turned
        // off below so only the inflated layout shows.
        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDelete();
            }
        });

        TextView bucaid = (TextView) findViewById(R.id.bucaid);
        // Shows an empty string when no id is stored.
        bucaid.setText(pref.getString("default_buca_id", ""));
    }

    protected void promptDelete() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_account_title))
                .setMessage(getString(R.string.delete_account_prompt_msg))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeletingAccount();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();

    }

    /**
     * The AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground off
     * it, so the network call never blocks the UI. pDialog is shared between the two UI-thread
     * steps.
     */
    protected void onDeletingAccount() {
        new AsyncTask<Void, Void, String>() {
            ProgressDialog pDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = ProgressDialog.show(getContext(), "",
                        getString(R.string.deleting_account));
            }

            @Override
            protected String doInBackground(Void... params) {
                HttpRequests sh = new HttpRequests();
                try {
                    // URL-encoding in UTF-8 keeps characters such as @ or + intact in the query
                    // string; a missing email sends an empty value.
                    String url = "https://www.app-backend.example/jsonService/index.php?action=delete_account&email="
                            + URLEncoder.encode(pref.getString("email", ""), "UTF-8");
                    sh.httpGetRequest(url);
                    // An empty string means success, and any other string is a message that
                    // onPostExecute shows as a toast. An IOException returns the literal "Error",
                    // while the other caught exceptions return localized strings.
                    return extractJson(sh.getContent());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return getContext().getString(R.string.client_protocol_error);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Error";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return getContext().getString(R.string.json_parsing_error);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Dismiss the progress dialog
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                pDialog = null;
                // For example, a reply of {"status":"SUCCESS"} matches case-insensitively and
                // yields "", so the confirmation dialog appears, while {"status":"failed"} yields
                // the failure toast.
                if (result.equals("")) {
                    showMsg();
                } else {
                    Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                }

            }

            private String extractJson(String content) throws JSONException {
                JSONObject json = new JSONObject(content);
                // getString throws JSONException when "status" is absent, and doInBackground turns
                // that into the json_parsing_error message.
                if (json.getString("status").equalsIgnoreCase("success")) {
                    return "";
                } else if (json.getString("status").equalsIgnoreCase("failed")) {
                    return "Failed to delete your account";
                } else {
                    return "Invalid response";
                }
            }
        }.execute();
    }

    protected void showMsg() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.account_deleted))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout runs only when OK is tapped, after the server has reported
                        // success.
                        BUCAUtil.onLogout(getContext());
                    }
                    
                }).create().show();
    }

    /**
     * Returns the activity itself, so anonymous listeners and the AsyncTask can reach it without
     * writing AccountActivity.this.
     */
    private AccountActivity getContext() {
        return this;
    }

}
