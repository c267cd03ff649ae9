/*
 * Static helpers used across the app, grouped into several jobs. JSON from the server becomes
 * Users, WorkDetails, EducationDetails and MyBProfile objects: jsonUserToUsers calls
 * jsonExpToExperience and jsonEduToEducation for each array entry, and newUserToUser copies one
 * parsed Users into another. AsyncTask helpers log out the user or buy a profile; each shows a
 * progress dialog on the UI thread, does its network call in the background and dismisses the
 * dialog afterwards. A contact can be exported as a vCard 2.1 string, written to a file and sent
 * by an email intent. Other helpers pick images, resolve their paths and scale them down.
 */
package com.symerio.buca.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.symerio.buca.BUCALocationService;
import com.symerio.buca.R;
import com.symerio.buca.SplashActivity;
import com.symerio.buca.listeners.OnPurchasedBUCAListener;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all utilities that are common in this project
 */
public class BUCAUtil {
	private static final String TAG = "BUCAUtil";
	
	/**
	 * This method is use for user Id validation
	 * 
	 * @param user_id - User Id
	 */
	public static boolean onBUCAIDVerify(String user_id){
		// A user ID passes only if it is non-empty and has no "@" and no space, so "jdoe" passes
		// while "a@b" and "j doe" fail; a null argument throws NullPointerException.
		if(!user_id.equals("") && !user_id.contains("@") && !user_id.contains(" ")) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method is called to convert JsonObject to Users object
	 * @param dataObj - JSON Object which have all the Contact data
	 * @return Users type object
	 */
	public static Users jsonUserToUsers(JSONObject dataObj)throws JSONException {
		// Every key except "name" is optional and is read only when present, so any field whose
		// key is absent keeps whatever default Users gives it; a missing "name" throws
		// JSONException.
		Users user = new Users();
		
		// The id key tells whether it is a contact ("contact_id")
		// or a user ("user_id"); the image key differs accordingly
		String contact_image = "";
		if (dataObj.has("contact_id")){
			user.ID = dataObj.getString("contact_id");
			
			if (dataObj.has("contact_image")){
				contact_image = dataObj.getString("contact_image");
			}
		}
		else if (dataObj.has("user_id")){
			user.ID = dataObj.getString("user_id");
			user.isUser = true;
			
			if (dataObj.has("user_image")){
				contact_image = dataObj.getString("user_image");
			}
			// The profile_image key is a fallback, used only when user_image is absent or empty.
			if (dataObj.has("profile_image") && contact_image.isEmpty()){
				contact_image = dataObj.getString("profile_image");
			}
		}
		user.imagePath = contact_image;
		
		if (dataObj.has("buca_id")){
			// optString is used here and for latitude/longitude, so non-string values such as
			// numbers are turned into text instead of being rejected.
			user.buca_id = dataObj.optString("buca_id");
		}
		
		if (dataObj.has("profile_id")){
			user.profile_id = dataObj.getString("profile_id");
		}
		if (dataObj.has("email")){
			user.email = dataObj.getString("email");
		}
		user.fullName = dataObj.getString("name");
		
		if (dataObj.has("phone")){
			user.phone = dataObj.getString("phone");
		}
		
		if (dataObj.has("phone")){
			user.work_no = dataObj.getString("phone");
		}
		if (dataObj.has("mobile")){
			user.mobile_no = dataObj.getString("mobile");
		}
		if (dataObj.has("home")){
			user.home_no = dataObj.getString("home");
		}
		if (dataObj.has("fax")){
			user.fax = dataObj.getString("fax");
		}
		if (dataObj.has("company")){
			user.company = dataObj.getString("company");
		}
		if (dataObj.has("title")){
			user.title = dataObj.getString("title");
		}
		if (dataObj.has("summary")){
			user.summary = dataObj.getString("summary");
		}
		if (dataObj.has("skills")){
			user.skill = dataObj.getString("skills");
		}
		else if (dataObj.has("skill")){
			user.skill = dataObj.getString("skill");
		}
		if (dataObj.has("connections")){
			user.connections = dataObj.getString("connections");
		}
		if (dataObj.has("address")){
			user.address = dataObj.getString("address");
		}
		if (dataObj.has("latitude")){
			user.latitude = dataObj.optString("latitude");
		}
		if (dataObj.has("longitude")){
			user.longitude = dataObj.optString("longitude");
		}
		if (dataObj.has("website")){
			user.website = dataObj.getString("website");
		}
		if (dataObj.has("facebook")){
			// The social flags are true only for the exact string "1"; any other value, such as
			// "0" or "true", gives false.
			user.isFacebook = dataObj.getString("facebook").equals("1");
		}
		if (dataObj.has("linkedin")){
			user.isLinkedIn = dataObj.getString("linkedin").equals("1");
		}
		if (dataObj.has("link_linkedin")){
			user.link_linkedin = dataObj.getString("link_linkedin");
		}
		if (dataObj.has("link_facebook")){
			user.link_facebook = dataObj.getString("link_facebook");
		}
		if (dataObj.has("link_twitter")){
			user.link_twitter = dataObj.getString("link_twitter");
		}
		if (dataObj.has("link_youtube")){
			user.link_youtube = dataObj.getString("link_youtube");
		}
		if (dataObj.has("link_googleplus")){
			user.link_googleplus = dataObj.getString("link_googleplus");
		}
		if (dataObj.has("link_pinterest")){
			user.link_pinterest = dataObj.getString("link_pinterest");
		}
		if (dataObj.has("link_instagram")){
			user.link_instagram = dataObj.getString("link_instagram");
		}
		if (dataObj.has("notes")){
			user.notes = dataObj.getString("notes");
			// Remove new line character if it's present
			if (user.notes.startsWith("\n")){
				// Only one leading newline is removed; "\n\nhi" becomes "\nhi".
				user.notes  = user.notes.substring(1);
			}
		}
		if (dataObj.has("tag_id")){
			user.tag_id = dataObj.getString("tag_id");
		}
		if (dataObj.has("tag_name")){
			user.tags = dataObj.getString("tag_name");
		}
		else if (dataObj.has("tag")){
			user.tags = dataObj.getString("tag");
		}
		if (dataObj.has("front_card")){
			user.front_card = dataObj.getString("front_card");
		}
		if (dataObj.has("back_card")){
			user.back_card = dataObj.getString("back_card");
		}
		if (dataObj.has("contact_order")){
			// getInt accepts a number or a numeric string, and throws JSONException for anything
			// else.
			user.contact_order = dataObj.getInt("contact_order");
		}
		if (dataObj.has("is_shared")){
			user.isShared = dataObj.getInt("is_shared")==1;
		}
		if (dataObj.has("my_contact")){
			user.isMyContact = dataObj.getInt("my_contact")==1;
		}
		if (dataObj.has("registerType")){
			String registerType = dataObj.getString("registerType");
			// The registerType comparison ignores case and only sets a flag, so a "L" or "F" type
			// turns on the LinkedIn or Facebook flag even when the explicit "linkedin"/"facebook"
			// keys said "0".
			if (registerType.equalsIgnoreCase("L")){
				user.isLinkedIn = true;
			}
			else if (registerType.equalsIgnoreCase("F")){
				user.isFacebook = true;
			}
		}
		// Fetching work details
        if (dataObj.has("experience")){
	        JSONArray exArr = dataObj.getJSONArray("experience");
	        for (int i=0; i<exArr.length(); i++){
	            WorkDetails ex = jsonExpToExperience(exArr.getJSONObject(i));
	            user.workList.add(ex);
	        }
	        // The one-line experience summary comes only from the first array entry: company,
	        // position and description joined by newlines; an empty array gives "".
	        if (user.workList.size() > 0){
	        	WorkDetails ex = user.workList.get(0);
	        	user.experience = ex.companyName + "\n" + ex.position + "\n" + ex.description;
	        }
	        else {
	        	user.experience = "";
	        }
        }
        
        // Fetching education details
        if (dataObj.has("education")){
	        JSONArray eduArr = dataObj.getJSONArray("education");
	        for (int i=0; i<eduArr.length(); i++){
	            EducationDetails ed = jsonEduToEducation(eduArr.getJSONObject(i));
	            user.educationList.add(ed);
	        }
	        // Education gets the same treatment: school name, degree and summary of the first
	        // entry, or "" when the array is empty.
	        if (user.educationList.size() > 0){
	        	EducationDetails ed = user.educationList.get(0);
	        	user.education = ed.name + "\n" + ed.degree + "\n" + ed.summary;
	        }
	        else {
	        	user.education = "";
	        }
        }
        
        return user;
	}
	
	/**
	 * This method is call to make object copy
	 * @param user - Old users Object
	 * @param newUser - Object to copy from
	 */
	public static void newUserToUser(Users user, Users newUser) throws JSONException{
		user.ID = user.ID;
		// The target is always marked as not a user, whatever newUser says.
		user.isUser = false;
		user.buca_id = newUser.buca_id;
		user.profile_id = newUser.profile_id;
		user.email = newUser.email;
		user.fullName = newUser.fullName;
		user.phone = newUser.phone;
		user.work_no = newUser.work_no;
		user.mobile_no = newUser.mobile_no;
		user.home_no = newUser.home_no;
		user.fax = newUser.fax;
		user.imagePath = newUser.imagePath;
		user.company = newUser.company;
		user.title = newUser.title;
		user.summary = newUser.summary;
		user.skill = newUser.skill;
		user.connections = newUser.connections;
		user.address = newUser.address;
		user.latitude = newUser.latitude;
		user.longitude = newUser.longitude;
		user.website = newUser.website;
		user.isFacebook = newUser.isFacebook;
		user.isLinkedIn = newUser.isLinkedIn;
		user.link_linkedin = newUser.link_linkedin;
		user.link_facebook = newUser.link_facebook;
		user.link_twitter = newUser.link_twitter;
		user.link_youtube = newUser.link_youtube;
		user.link_googleplus = newUser.link_googleplus;
		user.link_pinterest = newUser.link_pinterest;
		user.link_instagram = newUser.link_instagram;
		user.tag_id = newUser.tag_id;
		user.tags = newUser.tags;
		user.front_card = newUser.front_card;
		user.back_card = newUser.back_card;
		user.contact_order = newUser.contact_order;
		user.isShared = newUser.isShared;
		user.isMyContact = newUser.isMyContact;
		
		// Updating work details
		user.workList.clear();
		// The same WorkDetails objects are added by reference, so both Users share them and a
		// change to one entry shows in both lists.
		for (int i=0; i<newUser.workList.size(); i++){
			WorkDetails ex = newUser.workList.get(i);
			user.workList.add(ex);
		}
		// This summary is built in a different layout than jsonUserToUsers uses: position,
		// company, then the years. For start "2010" and end "2014" it reads "2010 - 2014"; for a
		// current job it reads "2010- Present".
		if (user.workList.size() > 0){
        	WorkDetails ex = user.workList.get(0);
        	StringBuilder builder = new StringBuilder();
        	builder.append(ex.position).append("\n");
        	builder.append(ex.companyName).append("\n");
        	builder.append(ex.startYear);
        	if(ex.isCurrent){
        		builder.append("- Present\n");
        	}
        	else {
        		builder.append(" - ").append(ex.endYear).append("\n");
        	}
        	builder.append(ex.description);
        	user.experience = builder.toString();
        }
        else {
        	user.experience = "";
        }
		
		// Updating education details
		user.educationList.clear();
		// Education entries are likewise shared by reference, and the summary always prints " - "
		// plus endYear with no current-study case.
		for (int i=0; i<newUser.educationList.size(); i++){
			EducationDetails ed = newUser.educationList.get(i);
			user.educationList.add(ed);
		}
		if (user.educationList.size() > 0){
        	EducationDetails ed = user.educationList.get(0);
        	StringBuilder builder = new StringBuilder();
        	builder.append(ed.name).append("\n");
        	builder.append(ed.degree).append("\n");
        	builder.append(ed.startYear);
    		builder.append(" - ").append(ed.endYear).append("\n");
    		builder.append(ed.summary);
        	user.education = builder.toString();
        }
        else {
        	user.education = "";
        }
	}
	
	/**
	 * This method is called to convert JsonObject values of experience tag to WorkDetails Object
	 * @param dataObj - JSON Object which have all the experience data
	 * @return WorkDetails Object
	 */
	public static WorkDetails jsonExpToExperience(JSONObject dataObj) throws JSONException{
		// Every key read here is required; getString throws JSONException if any key is absent,
		// and the exception propagates out of jsonUserToUsers.
		WorkDetails ex = new WorkDetails();
		ex._ID = dataObj.getString("experience_id");
		ex.companyName = dataObj.getString("company_name");
		ex.position = dataObj.getString("position");
		ex.startYear = dataObj.getString("start_date_exp");
		ex.endYear = dataObj.getString("end_date_exp");
		
		// Handle different types of is_current value
		if (dataObj.getString("is_current").equalsIgnoreCase("no") || dataObj.getString("is_current").equalsIgnoreCase("yes")){
			ex.isCurrent = !dataObj.getString("is_current").equalsIgnoreCase("no");
		}
		else if (dataObj.getString("is_current").equalsIgnoreCase("1") || dataObj.getString("is_current").equalsIgnoreCase("0")){
			ex.isCurrent = !dataObj.getString("is_current").equalsIgnoreCase("0");
		}
		else if (dataObj.getString("is_current").equals("")){
			ex.isCurrent = false;
		}
		else{
			ex.isCurrent = dataObj.getBoolean("is_current");
		}
		
        ex.description = dataObj.getString("description_exp");
        return ex;
	}
	
	/**
	 * This method is called to convert JsonObject values of education tag to EducationDetails Object
	 * @param dataObj - JSON Object which have all the education data
	 * @return EducationDetails Object
	 */
	public static EducationDetails jsonEduToEducation(JSONObject dataObj) throws JSONException{
		EducationDetails ed = new EducationDetails();
        // All keys are required. endYear is taken from "year_of_study", not from a separate
        // end-date key.
        ed._ID = dataObj.getString("education_id");
        ed.name = dataObj.getString("school_name");
        ed.degree = dataObj.getString("degree");
        ed.startYear = dataObj.getString("start_date_edu");
        ed.endYear = dataObj.getString("year_of_study");
        ed.fieldStudy = dataObj.getString("field_of_study");
        ed.summary = dataObj.getString("description_edu");
        return ed;
	}
	
	/**
	 * Logs the user out. The UI thread shows the dialog and stops the location service, the
	 * background thread unregisters from GCM and notifies the server, and the UI thread then wipes
	 * every stored preference and restarts at SplashActivity.
	 */
	public static void onLogout(final Context context){
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			SharedPreferences pref;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(context, "", "Logging out...");
				// The preferences are loaded here on the UI thread because doInBackground needs
				// the stored email before they are cleared in onPostExecute.
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				
				context.stopService(new Intent(context, BUCALocationService.class));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                try {
                    // The email is URL-encoded so characters such as "+" or "@" survive in the
                    // query string. gcm.unregister runs before the server request, so an
                    // IOException from it skips the request.
                    String urlForUnregisteringGCM = "https://www.app-service.example/jsonService/index.php?action=remove_device_id&email=" + URLEncoder.encode(pref.getString("email", ""), "UTF-8");
                    gcm.unregister();
                    request.httpGetRequest(urlForUnregisteringGCM);
                }catch (ClientProtocolException e) {
					e.printStackTrace();
					// onPostExecute ignores this result, so logout always completes locally even
					// when unregistering or the request fails.
					return context.getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
				}
                return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if (pDialog != null){
					pDialog.dismiss();
				}
				pDialog = null;
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = pref.edit();
		        // clear() removes every key in the default preferences, not just the session ones,
		        // so all stored settings are lost on logout.
		        editor.clear();
		        editor.commit();
		        
				Intent intent = new Intent(context, SplashActivity.class);
				// CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot
				// return to a logged-in screen; NEW_TASK also lets a non-Activity context start
				// the activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}		
		}.execute();
	}
	
	/**
	 * Asks before buying. "Buy now" starts onBuyBProfile with the same context and callback, and
	 * "Later" has no listener, so it just closes the dialog.
	 */
	public static void promptToBuy(final Context context, final OnPurchasedBUCAListener callback){
		new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.purchase_mybuca_title))
			.setMessage(R.string.purchase_mybuca_msg)
			.setPositiveButton(context.getResources().getString(R.string.buy_now), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) { 
			    	onBuyBProfile(context, callback);
			    }
			})
			.setNegativeButton(context.getResources().getString(R.string.later), null)
			.create()
			.show();
	}
	
	/**
	 * Buy my BUCA Profile Topic
	 */
	public static void onBuyBProfile(final Context context, final OnPurchasedBUCAListener callback){
		// Sends the purchase request for the stored email in the background. Each exception type
		// maps to its own result string, but onPostExecute only dismisses the dialog and does not
		// use the result or the callback.
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			SharedPreferences pref;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.please_wait));
				pref = PreferenceManager.getDefaultSharedPreferences(context);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.app-service.example/jsonService/index.php?action=add_bacaprofileplan&email=" + pref.getString("email", "");
				HttpRequests request = new HttpRequests();
				String result;
				try{
					request.httpGetRequest(url);
				    result = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = context.getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					result = context.getString(R.string.json_parsing_error);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if (pDialog != null){
					pDialog.dismiss();
				}
				pDialog = null;
			}
			
			private String extractJson(String content) throws JSONException {
				return content;
			}
		}.execute();
	}
	
	/**
	 * Builds a vCard 2.1 text, one property per line and "\n" as the separator. Empty fields are
	 * left out; each field is compared with "" and must not be null.
	 */
	public static String generateVCard2(Context context, Users users) {
		QuotedPrintableCodec qpcodec = new QuotedPrintableCodec();
		StringBuilder builder = new StringBuilder("BEGIN:VCARD").append("\n").append("VERSION:2.1").append("\n");
		// The name is split at its last space. "Ada King Lovelace" gives "N:Lovelace;Ada
		// King;;;;". A single word such as "Cher" gives "N:;Cher;;;;" plus an FN line; the
		// multi-word branch writes no FN line.
		if(users.fullName.contains(" ")){
			int last = users.fullName.lastIndexOf(' ');
			builder.append("N:").append(users.fullName.substring(last + 1)).append(";").append(users.fullName.substring(0, last)).append(";;;;").append("\n");
		}
		else{
			builder.append("N:;").append(users.fullName).append(";;;;").append("\n")
				   .append("FN:").append(users.fullName).append("\n");
		}
		
		if (!users.imagePath.equals("")) {
			// The photo is loaded by ImageLoader; when no bitmap comes back, the PHOTO line is
			// left out.
			Bitmap bmp = new ImageLoader(context).getBitmap(users.imagePath);
			
			if (bmp != null) {
				builder.append("PHOTO;ENCODING=BASE64;JPEG:").append(encodeTobase64(bmp)).append("\n");
			}
		}
        
		if (!users.work_no.equals(""))
			builder.append("TEL;WORK:").append(users.work_no).append("\n");
		if (!users.home_no.equals(""))
			builder.append("TEL;HOME:").append(users.home_no).append("\n");
		if (!users.mobile_no.equals(""))
			builder.append("TEL;CELL:").append(users.mobile_no).append("\n");

		if (!users.email.equals(""))
			builder.append("EMAIL:").append(users.email).append("\n");

        if (!users.website.equals(""))
        	builder.append("URL:").append(users.website).append("\n");

        if (!users.address.equals("")) {
        	try {
				// Address and notes are quoted-printable encoded so non-ASCII characters and line
				// breaks fit on one property line. If encoding fails, that property is left out
				// and the card is still returned.
				builder.append("ADR;WORK;ENCODING=QUOTED-PRINTABLE:").append(qpcodec.encode(users.address)).append("\n");
			} catch (EncoderException e) {
				e.printStackTrace();
			}
        }

		if (!users.notes.equals(""))
			try {
	            builder.append("NOTE;ENCODING=QUOTED-PRINTABLE:").append(qpcodec.encode(users.notes)).append("\n");
			} catch (EncoderException e) {
				e.printStackTrace();
			}
		
        builder.append("END:VCARD").toString();
		return builder.toString();
	}
	
	/**
	 * Compresses at JPEG quality 100 and returns the bytes as Base64 text with Base64.DEFAULT,
	 * which breaks the output into lines.
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
		return imageEncoded;
	}
	
	/**
	 * Writes the vCard into a "vCard" folder under the app directory, then hands the file to
	 * exportContacts. Any IOException shows a toast, and then no email is sent.
	 */
	public static void createVCardFile(Context context, String email, String vCardString) {
		String path = CompatibilityUtil.getDirectoryPath(context);
		File folder = new File(path, "vCard");
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		// The file name is the current time to the second plus ".vcf", so two exports in the same
		// second share a name and the second write overwrites the first.
		File file = new File(folder.getAbsolutePath(), (new StringBuilder(String.valueOf(sdf.format(new Date())))).append(".vcf").toString());
		try {
			file.createNewFile();
			OutputStream fOut = new FileOutputStream(file);
			// getBytes() uses the platform default charset; the quoted-printable parts are already
			// ASCII.
			fOut.write(vCardString.getBytes());
			fOut.flush();
			fOut.close();
			
			exportContacts(context, email, file);
		} 
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Getting problem", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens a send chooser addressed to the given email, with a fixed subject, a message string
	 * and the vCard file attached through a file Uri.
	 */
	private static void exportContacts(Context context, String email, File file){
		Intent intent;
		intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email }); 
		intent.putExtra(Intent.EXTRA_SUBJECT, "BUCA: Export vCard from Android");
		intent.putExtra(Intent.EXTRA_SUBJECT, "BUCA: Export vCard from Android");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.export_contact_message));
		intent.setType("vnd.android.cursor.dir/email");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		context.startActivity(intent);
	}
	
	/**
	 * Request codes passed to startActivityForResult, so the calling activity's onActivityResult
	 * can tell which picker returned.
	 */
	private static final int CAPTURE_IMAGE 					  = 111;
	private static final int GALLERY_IMAGE 					  = 222;
	private static final int GALLERY_KITKAT_INTENT_CALLED 	  = 333;
	private static final int GALLERY_KITKAT_S4_INTENT_CALLED  = 444;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void openGallery(Activity context){
		// Before KitKat, GET_CONTENT is used. From KitKat on, Samsung devices get ACTION_PICK on
		// the MediaStore images and all others get the storage access framework's OPEN_DOCUMENT,
		// each with its own request code, because the returned Uri differs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			context.startActivityForResult(intent, GALLERY_IMAGE);
		}
		else{
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				context.startActivityForResult(i, GALLERY_KITKAT_S4_INTENT_CALLED);
			}else{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				context.startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
			}
		}
	}
	
	public static Uri getUri(){
		// Points at external media when storage is mounted and at internal media otherwise.
		return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)?MediaStore.Images.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the MediaStore DATA column. If the query
	 * has no rows it returns "", and getColumnIndexOrThrow throws IllegalArgumentException if the
	 * provider lacks that column.
	 */
	public static String getPath(Activity activity, Uri selectedImageUri){
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver cr = activity.getContentResolver();
		Cursor cursor = cr.query(selectedImageUri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		
		if(cursor.moveToFirst()) {
			return cursor.getString(column_index); 
		}else{
			return ""; 
		}
	}
	
	public static BitmapFactory.Options getScaledOption(String selectedImagePath){
		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the size fields are filled in and no pixels are
		// loaded, so the size of a large image is read cheaply.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, o);
		
		//Find the correct scale value. It should be the power of 2.
		//The image is always halved at least once.
		final int REQUIRED_SIZE = 150;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// The loop halves until one more halving would take either side below 150. For 1200x800,
		// the first pass gives 600x400 (scale 2); 300 and 200 both clear 150, so the second pass
		// gives 300x200 (scale 4); 100 is below 150, so it stops at 4. A 200x200 image still gets
		// scale 2.
		do {
			width_tmp/=2;
			height_tmp/=2;
			scale*=2;
		} while(width_tmp/2 >= REQUIRED_SIZE && height_tmp/2 >= REQUIRED_SIZE);
		
		//decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize=scale;
		return o2;
	}
	
	public static boolean isTelephonyEnabled(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Telephony counts as enabled only when the service exists and the SIM is in the READY
		// state; absent, locked or missing SIMs give false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
	
	public static MyBProfile myBUCAJsonToObject(JSONObject data) throws JSONException {
		MyBProfile mbp = new MyBProfile();
        // All keys are required. The flags are true for "1", except isPending, which is set when
        // is_pending equals "0".
        mbp._ID = data.getString("profile_id");
        mbp.name = data.getString("profile_name");
        mbp.contacts = data.getString("length");
        mbp.tickers = data.getString("ticker").equals("1");
        mbp.isPublic = data.getString("is_public").equals("1");
        mbp.isPending = data.getString("is_pending").equals("0");
        mbp.isShare = data.getString("is_share").equals("1");
        // An empty "length" is stored as "0", so callers always get text they can show as a count.
        if (mbp.contacts.isEmpty()){
        	mbp.contacts = "0";
        }
        
        // An empty total_contact means 0. Otherwise getInt is used, which accepts a number or a
        // numeric string and throws JSONException otherwise.
        if (data.getString("total_contact").equals("")){
        	mbp.totalContact = 0;
        }else {
        	mbp.totalContact = data.getInt("total_contact");
        }
        return mbp;
	}
	
	public static View getImageView(Context context, File file){
		LinearLayout ll = new LinearLayout(context);
		ImageView imageView = new ImageView(context);
		// The file is decoded with the sample size from getScaledOption, so the preview is
		// downscaled. The view is centered in a LinearLayout with bottom padding from
		// capture_preview_padding.
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), BUCAUtil.getScaledOption(file.getAbsolutePath()));
		imageView.setImageBitmap(bmp);
		ll.addView(imageView);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(0, 0, 0, (int)context.getResources().getDimension(R.dimen.capture_preview_padding));
		return ll;
	}
}
