/*
 * Sends form-encoded POST requests to one remote JSON service endpoint and keeps the text of the
 * last response. Each public on… method builds a list of name/value pairs. An "action" pair picks
 * the server operation and the rest carry the data. The method wraps the list in a
 * UrlEncodedFormEntity and passes it to httpPostRequest, which puts it on an HttpPost and hands it
 * to executeRequest. executeRequest runs the request, reads the whole response body into one
 * string and stores it in the shared content field, which callers read through getContent once the
 * call returns. Every request overwrites that one field, so calls on an instance must run one at a
 * time, and the result must be read before the next call is made.
 */
package com.symerio.buca.util;

import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.UserEvents;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * No on… method returns the server's answer; callers must follow each call with getContent on the
 * same instance. Two calls running at once on one instance would race on content, so a separate
 * instance per request sequence keeps results apart.
 */
public class HttpRequests {

	private static final String TAG = "HttpRequests";

	/**
	 * Starts as a non-null empty string, so getContent never returns null even before the first
	 * request. It is replaced as a whole only at the end of a successful executeRequest. If a
	 * request throws first, the value from the previous call stays.
	 */
	private String content = "";

	/**
	 * Sends the create_bucaid action with the four arguments as they are. Like every on… method
	 * here, it declares UnsupportedEncodingException because the UrlEncodedFormEntity constructor
	 * can throw it. IOException and ClientProtocolException come from executing the request.
	 */
	public void onCreateBUCAID( String email, String bucaID, String profileId, String profileName ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "create_bucaid"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("buca_id", bucaID));
		params.add(new BasicNameValuePair("profile_id", profileId));
		params.add(new BasicNameValuePair("profile_name", profileName));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request, "http://api.contacts.example/jsonService/index.php");
		
	}

	/**
	 * Copies nearly every Users field into a register request, so the caller must fill the Users
	 * object before calling. The pairs are written into the body in the order they are added.
	 */
	public void onSignInLinkedIn(Users user) throws ClientProtocolException, UnsupportedEncodingException, IOException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "register"));
		params.add(new BasicNameValuePair("buca_id", user.username));
		params.add(new BasicNameValuePair("password", user.password));
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("name", user.fullName));
		// The phone and mobile pairs are always sent as empty values; no Users field is read for
		// them here.
		params.add(new BasicNameValuePair("phone", ""));
		params.add(new BasicNameValuePair("mobile", ""));
		params.add(new BasicNameValuePair("fax", user.fax));
		params.add(new BasicNameValuePair("user_image", user.imagePath));
		// Concatenating with an empty string turns the flag field into its text form, whatever its
		// declared type.
		params.add(new BasicNameValuePair("facebook", user.isFacebook +""));
		params.add(new BasicNameValuePair("linkedin", user.isLinkedIn +""));
		params.add(new BasicNameValuePair("company", user.company));
		params.add(new BasicNameValuePair("title", user.title));
		params.add(new BasicNameValuePair("summary", user.summary));
		params.add(new BasicNameValuePair("skills", user.skill));
		params.add(new BasicNameValuePair("connections", user.connections));
		params.add(new BasicNameValuePair("address", user.address));
		params.add(new BasicNameValuePair("latitude", user.latitude));
		params.add(new BasicNameValuePair("longitude", user.longitude));
		params.add(new BasicNameValuePair("website", user.website));
		params.add(new BasicNameValuePair("link_linkedin", user.link_linkedin));
		params.add(new BasicNameValuePair("link_facebook", user.link_facebook));
		params.add(new BasicNameValuePair("link_twitter", user.link_twitter));
		params.add(new BasicNameValuePair("link_youtube", user.link_youtube));
		params.add(new BasicNameValuePair("link_googleplus", user.link_googleplus));
		params.add(new BasicNameValuePair("link_pinterest", user.link_pinterest));
		params.add(new BasicNameValuePair("link_instagram", user.link_instagram));
		params.add(new BasicNameValuePair("notes", user.notes));
		params.add(new BasicNameValuePair("tags", user.tags));
		params.add(new BasicNameValuePair("events", user.events));
		params.add(new BasicNameValuePair("conversation", user.conversation));
		params.add(new BasicNameValuePair("front_card", user.front_card));
		params.add(new BasicNameValuePair("back_card", user.back_card));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request, "https://api.contacts.example/jsonService/index.php");
	}

	/**
	 * Sends the login action; whether the login succeeded can be learned only from the body left
	 * in content.
	 */
	public void onLogin(String username, String password) throws ClientProtocolException, UnsupportedEncodingException, IOException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "login"));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"https://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * isMyData chooses between the user's own education record and a contact's. In the contact
	 * branch the same user_id is sent twice, as contact_id and as user_id. Both branches send
	 * user_id, email and profile_id.
	 */
	public void onInsertEducation( String user_id, String email, String profileId, EducationDetails details,  boolean isMyData ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		
		// The shared education fields come first, so the action pair follows them in the body
		// rather than leading it.
		List<NameValuePair> params = educationParam(details);
		
		if( isMyData ){
			
			params.add(new BasicNameValuePair("action", "create_education"));
			
		}else{
			
			params.add(new BasicNameValuePair("action", "create_contact_education"));
			params.add(new BasicNameValuePair("contact_id", user_id));
		}
		params.add(new BasicNameValuePair("user_id", user_id));
		
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("profile_id", profileId));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Updates one of the user's own education records, keyed by email plus the record id taken
	 * from details._ID. That field must be set on details before calling.
	 */
	public void onUpdateEducation( String email, EducationDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = educationParam(details);
		
		params.add(new BasicNameValuePair("action", "update_education_profile"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("education_id", details._ID));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * Contact version of onUpdateEducation: it sends contact_id instead of email and uses the same
	 * education_id taken from details.
	 */
	public void onUpdateContactEducation( String user_id, EducationDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = educationParam(details);
		
		params.add(new BasicNameValuePair("action", "update_contact_education"));
		params.add(new BasicNameValuePair("contact_id", user_id));
		params.add(new BasicNameValuePair("education_id", details._ID));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * Used by all three education methods, so a field added here reaches every education action.
	 * It returns a fresh mutable ArrayList, and each caller then appends its own action and key
	 * pairs to it. The form names differ from the model fields: endYear goes out as year_of_study
	 * and summary as description_edu.
	 */
	private List<NameValuePair> educationParam( EducationDetails details ){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("school_name", details.name));
		params.add(new BasicNameValuePair("degree", details.degree));
		params.add(new BasicNameValuePair("start_date_edu", details.startYear));
		params.add(new BasicNameValuePair("year_of_study", details.endYear));
		params.add(new BasicNameValuePair("field_of_study", details.fieldStudy));
		params.add(new BasicNameValuePair("description_edu", details.summary));
		
		return params;
	}
	
	
	/**
	 * Creates a work record for the user's own profile. Unlike onInsertEducation it has no contact
	 * branch; onInsertContactWork covers that case.
	 */
	public void onInsertWork( String user_id, String email, String profileId, WorkDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = getWorkParams(details);
		
		params.add(new BasicNameValuePair("action", "create_experience"));
		params.add(new BasicNameValuePair("user_id", user_id));
		
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("profile_id", profileId));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Creates a work record for a contact. Only contact_id identifies the owner here; no email or
	 * profile_id is sent.
	 */
	public void onInsertContactWork( String user_id, WorkDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = getWorkParams(details);
		
		params.add(new BasicNameValuePair("action", "create_contact_experience"));
		params.add(new BasicNameValuePair("contact_id", user_id));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
		
	/**
	 * Updates one of the user's own work records. The server-side id comes from details._ID and is
	 * sent as experience_id.
	 */
	public void onUpdateWork( String email, WorkDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = getWorkParams(details);
		
		params.add(new BasicNameValuePair("action", "update_experience_profile"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("experience_id", details._ID));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * Contact version of onUpdateWork, keyed by contact_id and experience_id.
	 */
	public void onUpdateContactWork( String user_id, WorkDetails details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = getWorkParams(details);
		
		params.add(new BasicNameValuePair("action", "update_contact_experience"));
		params.add(new BasicNameValuePair("contact_id", user_id));
		params.add(new BasicNameValuePair("experience_id", details._ID));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * Shared by the four work methods. It returns a new list that the caller extends with its
	 * action and key pairs.
	 */
	private List<NameValuePair> getWorkParams( WorkDetails details ){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("company_name", details.companyName));
		params.add(new BasicNameValuePair("position", details.position));
		params.add(new BasicNameValuePair("start_date_exp", details.startYear));
		params.add(new BasicNameValuePair("end_date_exp", details.endYear));
		// isCurrent is sent as its text form produced by string concatenation.
		params.add(new BasicNameValuePair("is_current", details.isCurrent +""));
		params.add(new BasicNameValuePair("description_exp", details.description));
		
		return params;
	}
	
	
	/**
	 * isMyData picks the key set. The own-profile branch sends email and profile_id; the contact
	 * branch sends contact_id and buca_id, both taken from the Users object. After either branch,
	 * the same three about fields are appended.
	 */
	public void onUpdateUserAbout( Users user, String profileId, boolean isMyData ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if( isMyData ){
			
			params.add(new BasicNameValuePair("action", "update_about_profile"));
			params.add(new BasicNameValuePair("email", user.email));
			params.add(new BasicNameValuePair("profile_id", profileId));
		}else{
			
			params.add(new BasicNameValuePair("action", "update_contact_about"));
			params.add(new BasicNameValuePair("contact_id", user.ID ));
			params.add(new BasicNameValuePair("buca_id", user.buca_id ));
		}
		
		params.add(new BasicNameValuePair("summary", user.summary));
		params.add(new BasicNameValuePair("skills", user.skill));
		params.add(new BasicNameValuePair("connections", user.connections));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Own profile is keyed by profile_id alone, a contact by user.ID. email is sent in both cases,
	 * after the branch, as one of the contact fields rather than as a key.
	 */
	public void onUpdateUserContact( Users user, String profileId, boolean isMyData ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if( isMyData ){
			
			params.add(new BasicNameValuePair("action", "update_contact_profile"));
			params.add(new BasicNameValuePair("profile_id", profileId));
		}else{
			
			params.add(new BasicNameValuePair("action", "update_contact_contact"));
			params.add(new BasicNameValuePair("contact_id", user.ID));
		}
	
	params.add(new BasicNameValuePair("email", user.email));
	// The form names differ from the model fields: work_no goes out as phone and mobile_no as
	// mobile.
	params.add(new BasicNameValuePair("phone", user.work_no));
	params.add(new BasicNameValuePair("mobile", user.mobile_no));
	params.add(new BasicNameValuePair("home", user.home_no));
	params.add(new BasicNameValuePair("fax", user.fax));
	params.add(new BasicNameValuePair("address", user.address));
	params.add(new BasicNameValuePair("website", user.website));
	
	UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
	httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	
}

/**
 * Same branching as onUpdateUserAbout, except the contact branch sends only contact_id. The social
 * links, notes, tags and tag_id follow in both cases.
 */
public void onUpdateUserSocial( Users user, String profileId, boolean isMyData ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
	
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	if( isMyData ){
		
		params.add(new BasicNameValuePair("action", "update_social_profile"));
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("profile_id", profileId));
	}else{
		
		params.add(new BasicNameValuePair("action", "update_contact_social"));
		params.add(new BasicNameValuePair("contact_id", user.ID));
	}
	
	params.add(new BasicNameValuePair("link_linkedin", user.link_linkedin));
	params.add(new BasicNameValuePair("link_facebook", user.link_facebook));
	params.add(new BasicNameValuePair("link_twitter", user.link_twitter));
	params.add(new BasicNameValuePair("link_youtube", user.link_youtube));
	params.add(new BasicNameValuePair("link_googleplus", user.link_googleplus));
	params.add(new BasicNameValuePair("link_pinterest", user.link_pinterest));
	params.add(new BasicNameValuePair("link_instagram", user.link_instagram));
	params.add(new BasicNameValuePair("notes", user.notes));
	params.add(new BasicNameValuePair("tags", user.tags));
	params.add(new BasicNameValuePair("tag_id", user.tag_id));
	
	UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
	httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
	
}
	
	/**
	 * contactIds is passed through as one string value. Any list format it holds is built by the
	 * caller, not here.
	 */
	public void onAddEvent( UserEvents event, String email, String contactIds ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "create_event"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("contact_id", contactIds));
		
		params.add(new BasicNameValuePair("title", event.title));
		params.add(new BasicNameValuePair("description", event.description));
		params.add(new BasicNameValuePair("event_date", event.date));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Adds note text to one contact; no email or profile key is sent.
	 */
	public void onAddNotes( String contactID, String noteText ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "add_contact_notes"));
		params.add(new BasicNameValuePair("contact_id", contactID));
		params.add(new BasicNameValuePair("notes", noteText));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	
	/**
	 * syncContacts goes out whole as the single contact_array value, so the caller must serialize
	 * the device contacts into one string first.
	 */
	public void onSyncContact( String syncContacts, String email, String profile_id ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "sync_device_contact"));
		params.add(new BasicNameValuePair("contact_array", syncContacts));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("profile_id", profile_id));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Sends a global search. The results come back only as the body stored in content.
	 */
	public void onSearch( String query, String email ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "search_global"));
		params.add(new BasicNameValuePair("keyword", query));
		params.add(new BasicNameValuePair("email", email));
		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Adds a profile plan for the given name and buca id. The promotion code is optional and is
	 * controlled by codeID.
	 */
	public void onBUCAProfileBuy( String email, String mybuca_name, String bucaId, int codeID ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "add_bucaprofileplan"));
		params.add(new BasicNameValuePair("profile_name", mybuca_name));
		params.add(new BasicNameValuePair("email", email));
		
		params.add(new BasicNameValuePair("buca_id", bucaId));

		// Only positive codes are sent: codeID 42 becomes promotion_code "42", while 0 or a
		// negative value leaves the pair out entirely.
		if( codeID > 0 ){
			params.add(new BasicNameValuePair("promotion_code", codeID+""));
		};
		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Differs from onBUCAProfileBuy by also sending profile_id and by never sending a promotion
	 * code.
	 */
	public void onBUCAProfileBuyUpdate( String email, String profile_id, String profile_name, String bucaId ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "buy_and_update_bucaprofile"));
		params.add(new BasicNameValuePair("profile_name", profile_name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("buca_id", bucaId));
		
		params.add(new BasicNameValuePair("profile_id", profile_id));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * bucaIds and profileNames each go out as one string value, so combining several ids or names
	 * into one is up to the caller. The promotion code rule is the same as in onBUCAProfileBuy.
	 */
	public void onFullPurchase( String email, String bucaIds, String profileNames, int codeID  ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "full_premium_pack"));		
		params.add(new BasicNameValuePair("email", email));		
		params.add(new BasicNameValuePair("buca_id", bucaIds));		
		params.add(new BasicNameValuePair("profile_name", profileNames));
		
		// A codeID of 0 or below means no promotion_code pair is sent.
		if( codeID > 0 ){
			params.add(new BasicNameValuePair("promotion_code", codeID+""));
		};
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Latitude and longitude are passed as strings, so their formatting is decided by the caller.
	 */
	public void onUpdateLocation(String email, String latitude, String longitude) throws ClientProtocolException, UnsupportedEncodingException, IOException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "update_user_location"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add(new BasicNameValuePair("longitude", longitude));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}

	/**
	 * Of the sender and receiver values, only the two profile ids are put into the body, as
	 * sender_profile_id and receiver_profile_id. userIds goes out as one user_id value.
	 */
	public void onSharing( String email, String noteStr, String userIds, String senderBucaId, String senderPId, String receiverPId ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "share_user_details"));
		params.add(new BasicNameValuePair("email", email));		
		params.add(new BasicNameValuePair("note", noteStr));		
		params.add(new BasicNameValuePair("user_id", userIds));
		params.add(new BasicNameValuePair("sender_profile_id", senderPId));		
		params.add(new BasicNameValuePair("receiver_profile_id", receiverPId));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * edu_details and exp_details are pre-serialized strings sent as education_array and
	 * experience_array. This lets one request carry many records, where onInsertEducation and
	 * onInsertWork send one each.
	 */
	public void onUpdateEduExp( String email, String profile_id, String user_id, String edu_details, String exp_details ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "create_exp_edu_new"));	
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("profile_id", profile_id));
		
		params.add(new BasicNameValuePair("education_array", edu_details));
		params.add(new BasicNameValuePair("experience_array", exp_details));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	
	/**
	 * Adds a ticker string to a profile. onUpdateTicker later addresses it by ticker_id rather
	 * than by profile_id.
	 */
	public void onAddTickerString( String email, String profile_id, String strTicker ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "add_user_ticker"));	
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("profile_id", profile_id));
		
		params.add(new BasicNameValuePair("ticker", strTicker));		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * Replaces the text of one ticker, identified by ticker_id together with email.
	 */
	public void onUpdateTicker( String email, String ticker_id, String strTicker ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "update_user_ticker"));	
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("ticker_id", ticker_id));
		
		params.add(new BasicNameValuePair("ticker", strTicker));		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request, "http://api.contacts.example/jsonService/index.php");
		
	}
	

	/**
	 * The same isMyData split as the profile updates. The own note is keyed by email and
	 * profile_id, a contact's by contact_id only, and the note text follows in both cases.
	 */
	public void onUpdateNote(boolean isMyData, String email, String profile_id, String userid, String noteStr) throws ClientProtocolException, UnsupportedEncodingException, IOException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if( isMyData ){
			
			params.add(new BasicNameValuePair("action", "update_user_note"));	
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("profile_id", profile_id));
			
		}else{
			
			params.add(new BasicNameValuePair("action", "update_contact_note"));	
			params.add(new BasicNameValuePair("contact_id", userid));
			
		}
		
		params.add(new BasicNameValuePair("note", noteStr));		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request, "http://api.contacts.example/jsonService/index.php");
	}
	

	/**
	 * Creates a tag by name for the account identified by email.
	 */
	public void onNewTag( String email, String tag ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "add_tags"));	
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("tag_name", tag));
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request, "http://api.contacts.example/jsonService/index.php");
	}
	
	/**
	 * Only the code is sent, with no user key. Whether the code is valid is found in the body read
	 * through getContent.
	 */
	public void onPromoApply( String promo ) throws ClientProtocolException, UnsupportedEncodingException, IOException{
		
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("action", "check_promotion_code"));	
		params.add(new BasicNameValuePair("code", promo));		
		
		UrlEncodedFormEntity request = new UrlEncodedFormEntity(params);
		httpPostRequest(request,"http://api.contacts.example/jsonService/index.php");
		
	}
	
	/**
	 * The only GET path. The url must already hold any query string, since no parameters are added
	 * here. The body ends up in content, the same as for POST.
	 */
	public void httpGetRequest( String url ) throws ClientProtocolException, IOException{
		
		executeRequest(new HttpGet(url));
	}
	
	
	/**
	 * Every on… method sends through this method. It sets the form entity as the POST body and
	 * shares executeRequest with the GET path.
	 */
	private void httpPostRequest( UrlEncodedFormEntity urlEntity, String url ) throws ClientProtocolException, IOException{
		
		HttpPost request = new HttpPost(url);
		request.setEntity(urlEntity);
		
		executeRequest(request);
	}
	
	
	/**
	 * Returns the body of the most recent request that completed on this instance, or the initial
	 * empty string if none has.
	 */
	public String getContent(){
		return content;
	}
	
	/**
	 * Runs any request type and turns its whole response body into one string in content. The
	 * status code is never examined, so the body of an error response is stored the same way as a
	 * success.
	 */
	private  void executeRequest( HttpUriRequest request ) throws ClientProtocolException, IOException{
		
		// A new client is created for every call, so nothing such as connections or cookies is
		// shared between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		
		// The entity content is a stream, so the body can be read only once.
		InputStream is = response.getEntity().getContent();
		
		// No charset is passed to InputStreamReader, so the bytes are decoded with the platform
		// default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		StringBuilder sb = new StringBuilder();
		
		String line;
		// readLine drops line terminators, so the lines are joined with nothing between them: a
		// body of "a\nb" is stored as "ab".
		while( (line = br.readLine()) != null ){

			sb.append(line);
			
		}
		
		
		// Assigned only after the whole body has been read. A read failure throws before this
		// point and leaves the earlier content in place.
		content = sb.toString();
		
		// Closing the BufferedReader also closes the InputStreamReader and stream it wraps; is is
		// then closed directly as well.
		br.close();
		is.close();
	}
}
