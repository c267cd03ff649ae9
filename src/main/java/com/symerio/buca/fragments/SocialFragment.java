/*
 * Shows one contact's social links, map location, notes and tags, and lets the notes be saved
 * through HttpRequests. onCreateView reads the Users from the arguments and enables each link
 * button only when its field is non-empty. It stores the target URL in each button's tag, and the
 * shared onClick hands that tag to openBrowser. Focusing the notes swaps the edit button for a
 * done button; done starts an AsyncTask that sends the note and, on the success status, writes it
 * back into user and swaps the buttons back. isMyData, which compares the contact with the stored
 * login, decides whether tags show and is passed along with the note update.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialFragment extends Fragment implements OnClickListener {
    /**
     * Starts as an empty Users from the constructor and is replaced by the "user" argument in
     * onCreateView. The note task reads its ID and writes its notes.
     */
    private Users user;
    /**
     * Shared between the note task's onPreExecute and onPostExecute, and set back to null once
     * dismissed.
     */
    private ProgressDialog pDialog;
    private EditText notesView;
    private SharedPreferences pref;
    /**
     * True only when both user.ID and user.email match the stored "user_id" and "email"
     * preferences. It hides the tags and is sent with the note request.
     */
    private boolean isMyData;
    private View editBtn;
    private View doneBtn;

    /**
     * Gives user a non-null default so the field itself exists even when no arguments were set.
     */
    public SocialFragment() {
        user = new Users();
    }

    /**
     * Passes the contact through the arguments bundle under "user", which onCreateView reads back.
     */
    public static SocialFragment getInstance(Users user) {
        SocialFragment f = new SocialFragment();

        Bundle extra = new Bundle();
        extra.putParcelable("user", user);
        f.setArguments(extra);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
        }

        View root = inflater.inflate(R.layout.user_social_details, null);

        editBtn = root.findViewById(R.id.edit_details);
        // Edit mode is handled by the host, which must be a ContactDetailsActivity or the cast
        // throws. The id passed tells it which section to edit.
        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContactDetailsActivity) getActivity()).onEditMode(R.id.user_social);
            }
        });

        // Both the ID and the email must match the stored values; one matching alone leaves
        // isMyData false.
        isMyData = user.ID.equals(pref.getString("user_id", "-1")) && user.email.equals(pref.getString("email", ""));

        // Linkedin
        View linkedView = root.findViewById(R.id.linkedin_link);
        // An empty field disables the button and dims it to 40% opacity. A disabled view gets no
        // clicks, so onClick only receives filled-in URLs.
        if (user.link_linkedin.isEmpty()) {
            linkedView.setEnabled(false);
            linkedView.setAlpha(0.4f);
        } else {
            linkedView.setEnabled(true);
            linkedView.setAlpha(1.0f);
        }

        // Every link button shares this fragment's onClick, which opens whatever string is in the
        // tag.
        linkedView.setOnClickListener(this);
        linkedView.setTag(user.link_linkedin);

        // Facebook
        View facebookView = root.findViewById(R.id.facebook_link);
        if (user.link_facebook.isEmpty()) {
            facebookView.setEnabled(false);
            facebookView.setAlpha(0.4f);
        } else {
            facebookView.setEnabled(true);
            facebookView.setAlpha(1.0f);
        }

        facebookView.setOnClickListener(this);
        facebookView.setTag(user.link_facebook);

        // Twitter
        View twitterView = root.findViewById(R.id.twitter_link);
        if (user.link_twitter.isEmpty()) {
            twitterView.setEnabled(false);
            twitterView.setAlpha(0.4f);
        } else {
            twitterView.setEnabled(true);
            twitterView.setAlpha(1.0f);
        }

        twitterView.setOnClickListener(this);
        twitterView.setTag(user.link_twitter);

        // Map Location
        View mapView = root.findViewById(R.id.map_link);
        if (user.address.isEmpty()) {
            mapView.setEnabled(false);
            mapView.setAlpha(0.4f);
        } else {
            mapView.setEnabled(true);
            mapView.setAlpha(1.0f);
        }

        mapView.setOnClickListener(this);

        // Only spaces are replaced with '+' to form the query, so "12 Main St" becomes
        // "12+Main+St". Other characters go in unchanged.
        String address = user.address.replace(" ", "+");
        String map = "http://maps.google.co.in/maps?q=" + address;
        mapView.setTag(map);

        // Youtube
        View youtubeView = root.findViewById(R.id.youtube_link);
        if (user.link_youtube.isEmpty()) {
            youtubeView.setEnabled(false);
            youtubeView.setAlpha(0.4f);
        } else {
            youtubeView.setEnabled(true);
            youtubeView.setAlpha(1.0f);
        }

        youtubeView.setOnClickListener(this);
        youtubeView.setTag(user.link_youtube);

        // Google Plus
        View googleplusView = root.findViewById(R.id.google_link);
        if (user.link_googleplus.isEmpty()) {
            googleplusView.setEnabled(false);
            googleplusView.setAlpha(0.4f);
        } else {
            googleplusView.setEnabled(true);
            googleplusView.setAlpha(1.0f);
        }

        googleplusView.setOnClickListener(this);
        googleplusView.setTag(user.link_googleplus);

        // Pinterest
        View pInterestView = root.findViewById(R.id.pinterest_link);
        if (user.link_pinterest.isEmpty()) {
            pInterestView.setEnabled(false);
            pInterestView.setAlpha(0.4f);
        } else {
            pInterestView.setEnabled(true);
            pInterestView.setAlpha(1.0f);
        }

        pInterestView.setOnClickListener(this);
        pInterestView.setTag(user.link_pinterest);

        // Instagram
        View instagramView = root.findViewById(R.id.instagram_link);
        if (user.link_instagram.isEmpty()) {
            instagramView.setEnabled(false);
            instagramView.setAlpha(0.4f);
        } else {
            instagramView.setEnabled(true);
            instagramView.setAlpha(1.0f);
        }

        instagramView.setOnClickListener(this);
        instagramView.setTag(user.link_instagram);

        notesView = (EditText) root.findViewById(R.id.notes);
        doneBtn = root.findViewById(R.id.done_details);
        // Stays hidden until the notes field first gets focus.
        doneBtn.setVisibility(View.GONE);
        doneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before saving, then sends the trimmed note text.
                imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
                onUpdateNote(notesView.getText().toString().trim());

            }
        });

        notesView.setText(user.notes);
        notesView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The GONE check makes the swap happen once per edit. Later focus changes
                    // leave the buttons as they are, and losing focus does not swap back.
                    if (doneBtn.getVisibility() == View.GONE) {
                        editBtn.setVisibility(View.GONE);
                        doneBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // For the user's own data the tag label and tags are hidden. tagView's visibility below is
        // set from the same flag, so the two stay consistent.
        if (isMyData) {
            root.findViewById(R.id.tag_label).setVisibility(View.GONE);
            root.findViewById(R.id.tags).setVisibility(View.GONE);
        }

        TextView tagView = (TextView) root.findViewById(R.id.tags);
        tagView.setText(user.tags);
        tagView.setVisibility(isMyData ? View.GONE : View.VISIBLE);

        return root;
    }

    protected void showMsg(final String string) {
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setMessage(string)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // The tag was set in onCreateView to the link or map URL of the clicked button.
        openBrowser(v.getTag());
    }

    private boolean isTelephonyEnabled() {
        boolean bEnabled = false;
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                bEnabled = true;
            }
        }
        return bEnabled;
    }

    private void openBrowser(Object tag) {
        // Casts the tag to String and opens it with ACTION_VIEW, leaving the choice of app to the
        // system.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) tag));
        startActivity(intent);
    }

    /**
     * doInBackground turns every caught failure into a message string, so onPostExecute always
     * receives text to compare or show.
     */
    private void onUpdateNote(final String notes) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = ProgressDialog
                        .show(getActivity(), "", getActivity().getResources().getString(R.string.please_wait));
            }

            @Override
            protected String doInBackground(Void... params) {
                String message = "";
                HttpRequests request = new HttpRequests();
                try {
                    // The request carries isMyData, the stored email and MYBUCA_ID, and the
                    // contact's ID alongside the note.
                    request
                            .onUpdateNote(isMyData, pref.getString("email", ""), pref.getString("MYBUCA_ID", ""),
                                    user.ID, notes);
                    // The response's "status" value becomes the message. A missing key yields
                    // "Invalid response", and unparsable JSON lands in the JSONException branch.
                    message = extractJson(request.getContent());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    message = getActivity().getString(R.string.client_protocol_error);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    message = "Unsupport encoding error";
                } catch (IOException e) {
                    e.printStackTrace();
                    message = "IO error";
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = getActivity().getString(R.string.json_parsing_error);
                }

                return message;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (pDialog != null) {
                    pDialog.dismiss();
                }
                pDialog = null;

                // Only this exact status text, ignoring case, counts as success and updates
                // user.notes, so the local copy holds the last saved note. Any other status or
                // error text is shown as it is.
                if (result.equalsIgnoreCase("Note updated successfully")) {
                    user.notes = notes;
                    showMessage("Note updated successfully.");
                } else {
                    showMessage(result);
                }

                // The buttons return to edit mode whether the save succeeded or not.
                editBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
            }

            private String extractJson(String content) throws JSONException {
                JSONObject json = new JSONObject(content);
                if (json.has("status")) {
                    return json.getString("status");
                } else {
                    return "Invalid response";
                }
            }
        }.execute();
    }

    private void showMessage(final String result) {
        new AlertDialog.Builder(getActivity())
                .setMessage(result)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
