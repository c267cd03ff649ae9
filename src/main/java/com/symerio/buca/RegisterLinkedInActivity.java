/*
 * Completes a LinkedIn OAuth sign-in and then registers or syncs the account with the backend.
 * onCreate takes the verifier and request token from the intent extras and starts
 * RetrieveAccessTokenTask. That task swaps them for an access token, saves the tokens in
 * preferences and maps the LinkedIn profile into the shared user field. It then downloads the
 * profile picture and sends a "register" RegisterTask, whose answer comes back through the
 * OnRegisterListener callbacks. From there the code either uploads education and work entries and
 * asks for a BUCA ID, or offers to sync an existing account, and it always ends at the main tab
 * screen. The single pDialog field is shared by every step: whichever step finishes dismisses it
 * and sets it to null.
 */
package com.symerio.buca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Address;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Connections;
import com.google.code.linkedinapi.schema.Country;
import com.google.code.linkedinapi.schema.Education;
import com.google.code.linkedinapi.schema.Educations;
import com.google.code.linkedinapi.schema.EndDate;
import com.google.code.linkedinapi.schema.Location;
import com.google.code.linkedinapi.schema.NameType;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.PhoneNumber;
import com.google.code.linkedinapi.schema.PhoneNumbers;
import com.google.code.linkedinapi.schema.Position;
import com.google.code.linkedinapi.schema.Positions;
import com.google.code.linkedinapi.schema.Skill;
import com.google.code.linkedinapi.schema.Skills;
import com.google.code.linkedinapi.schema.StartDate;
import com.symerio.buca.listeners.OnRegisterListener;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.Config;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.RegisterTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLinkedInActivity extends Activity implements OnRegisterListener
{
    private static final String tag = RegisterLinkedInActivity.class.getSimpleName();
    /**
     * Request token read from the intent extras; it must be set before RetrieveAccessTokenTask
     * runs, because the access-token exchange needs it together with the verifier.
     */
    private LinkedInRequestToken liToken;
	private LinkedInApiClient client;
	private SharedPreferences pref;
	/**
	 * One progress dialog shared by all the background steps; each step checks for null before
	 * showing or dismissing it, and sets it to null once dismissed.
	 */
	private ProgressDialog pDialog;
	/**
	 * Profile being assembled; doInBackground replaces it, and the image download, RegisterTask
	 * and updateEduExp all read it afterwards, so they only see full data once retrieval has
	 * finished.
	 */
	private Users user = new Users();
	/**
	 * Local file path where the profile picture is cached.
	 */
	private String selectedImagePath;
	private EditText profileNameEdit;
	
	/**
	 * Read-only field in the BUCA ID prompt that shows the "@" prefix put in front of the ID on
	 * submit.
	 */
	private EditText usernameDummyEdit;
	private EditText usernameEdit;
	/**
	 * Built lazily by promptBucaID on its first call and reused on later calls.
	 */
	private AlertDialog bucaPrompt;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Preferences are loaded before the task starts, because its background thread writes
		// tokens into them.
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet = CompatibilityUtil.isTablet(getContext());
	    // Phones are locked to portrait orientation
	    if(!isTablet)
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// Without extras no task is started and the activity shows nothing further.
		if (extra != null)
		{
			String oauth_verifier = extra.getString("oauth_verifier");
			liToken = (LinkedInRequestToken) extra.get("token");
			new RetrieveAccessTokenTask().execute(oauth_verifier);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() 
    {
    	super.onBackPressed();
    }
    
    protected void onRegistering()
    {
    	
    }
    
    /**
     * Returns the activity itself, so the anonymous inner classes can pass it as both Context and
     * listener.
     */
    private RegisterLinkedInActivity getContext()
    {
    	return this;
    }
    
    private boolean isTablet = false;
    /**
     * Set by onLoginWithSync before updateEduExp runs; a successful upload then goes straight to
     * the main screen instead of the BUCA ID prompt.
     */
    private boolean isSyncCompleted;
    /**
     * Exchanges the OAuth verifier for an access token and turns the current user's LinkedIn
     * profile into the user field; any failure cancels the task and closes the activity.
     */
    private class RetrieveAccessTokenTask extends AsyncTask<String, Void, Void>
	{
    	private LinkedInOAuthServiceImpl oauthservice;
		
    	public RetrieveAccessTokenTask()
    	{
    		// The constructor runs on the thread that creates the task (the UI thread, from
    		// onCreate), so the dialog is visible before the background work starts.
    		pDialog = ProgressDialog.show(getContext(), "", "Retreiving Access token...");
    		
    	}
    	@Override
		protected Void doInBackground(String... params)
		{
			String oauth_verifier = params[0];
			this.publishProgress();
			try
			{
				// The verifier is committed before the exchange, so it stays stored even if the
				// exchange fails.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("linkedin_token", oauth_verifier);
				editor.commit();
				
				final LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(Config.LINKEDIN_CONSUMER_KEY, Config.LINKEDIN_CONSUMER_SECRET);
				LinkedInApiConsumer apiConsumer = new LinkedInApiConsumer(Config.LINKEDIN_CONSUMER_KEY, Config.LINKEDIN_CONSUMER_SECRET);
				oauthservice = new LinkedInOAuthServiceImpl(apiConsumer);
				
				LinkedInAccessToken accessToken = oauthservice.getOAuthAccessToken(liToken, oauth_verifier);
				client = factory.createLinkedInApiClient(accessToken);
				
				
				// Tokens are committed and "linkedin_login" is marked valid before the profile
				// fetch, so a later failure in this block still leaves them saved.
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("oauth_token", accessToken.getToken());
				edit.putString("oauth_token_secret", accessToken.getTokenSecret());
				edit.putString("oauth_verifier", oauth_verifier);
				edit.putString("linkedin_login", "valid");
				edit.commit();
				
				// Asks for every ProfileField value in a single request.
				Person profile = client.getProfileForCurrentUser(EnumSet.allOf(ProfileField.class));
				user = new Users();
				user.linkedInID = profile.getId();
				user.fullName = profile.getFirstName() + " " + profile.getLastName();
				if (profile.getHeadline() != null)
					user.title = profile.getHeadline();
				
				if(profile.getSummary() != null)
				{
					user.summary = profile.getSummary();
				}
					
				if(profile.getIndustry() != null && profile.getPictureUrl() != null)
				{
					
					user.imagePath = profile.getPictureUrl();
				}
				
				if(profile.getEmailAddress() != null)
				{
					user.email = profile.getEmailAddress();
				}
				
				// Walks every phone entry; the last entry that has both a number and a type is the
				// one kept in user.phone and user.phoneType.
				PhoneNumbers phoneNo = profile.getPhoneNumbers();
				if(phoneNo != null)
				{
					List<PhoneNumber> pList = phoneNo.getPhoneNumberList();
					for (PhoneNumber phone : pList)
					{
						String number = phone.getPhoneNumber();
						String _phoneType = null;
						if(number != null)
						{
							_phoneType = phone.getPhoneType().name();
							if(_phoneType != null){
								user.phone = phone.getPhoneNumber();
					    		user.phoneType = _phoneType;
							}
							
						}
					}
				}
				
				// Address parts are joined with "," after street and city and "." after state and
				// country; for example, street1 "1 Main", city "Leeds" and country "gb" give "1
				// Main,Leeds,gb.". The location name is used only when there is no Address.
				Location location = profile.getLocation();
				if(location != null)
				{
					String locName = location.getName();
					Address addr = location.getAddress();
					
					if(addr != null)
					{
						StringBuilder sb = new StringBuilder();
						String street1 = addr.getStreet1();
						String street2 = addr.getStreet2();
						String city = addr.getCity();
						String state = addr.getState();
						String country = addr.getCountryCode();
						
						if(street1 != null)
							sb.append(street1).append(",");
						if(street2 != null)
							sb.append(street2).append(",");
						if(city != null)
							sb.append(city).append(",");
						if(state != null)
							sb.append(state).append(".");
						if(country != null)
							sb.append(country).append(".");
						user.address = sb.toString();
					}
					else if(locName != null)
					{
						user.address = locName;
					}
					
					Country country = location.getCountry();
					if(country != null)
					{
						String countryCode = country.getCode();
					}
					
				}
				
				// When the profile has a main address, it overwrites whatever the location block
				// produced.
				if(profile.getMainAddress() != null)
				{
					user.address = profile.getMainAddress(); 
				}
				
				Educations educations = profile.getEducations();
				if (educations != null)
				{
					List<Education> educationList = educations.getEducationList();
					StringBuilder sb = new StringBuilder();
					
					for(Education education:educationList)
					{
						// Each education entry becomes one EducationDetails added to
						// user.educationList; fields the profile lacks stay null.
						EducationDetails edu = new EducationDetails();
						String schoolName = education.getSchoolName();
						if(schoolName != null)
						{
							sb.append(schoolName);
							edu.name = schoolName;
						}
						sb.append("\n");
						String degree = education.getDegree();
						if(degree != null)
						{
							sb.append(degree);
							edu.degree = degree;
						}
						sb.append("\n");
						String fieldStudy = education.getFieldOfStudy();
						if(fieldStudy != null)
						{
							sb.append(fieldStudy);
							edu.fieldStudy = fieldStudy;
						}
						sb.append("\n");
						StartDate syear = education.getStartDate();
						String sYear = null;
						if(syear != null)
						{
							// This day/month/year string is overwritten just below; the stored
							// form is year-month-day with "0000" or "00" for missing parts, and
							// parts are not zero-padded: year 2010, month 9, no day gives
							// "2010-9-00".
							sYear = syear.getDay() + "/" + syear.getMonth() + "/" + syear.getYear();
							if(syear.getYear() != null)
					    	{
								sb.append(syear.getYear());
								sYear = "" + syear.getYear();
					    	}
							else
							{
								sYear = "0000";
							}
							sYear += "-";
					    	if(syear.getMonth() != null)
					    	{
					    		sb.append(syear.getMonth()).append(" ");
					    		sYear += syear.getMonth();
					    	}
					    	else
					    	{
					    		sYear += "00";
					    	}
					    	sYear += "-";
					    	if(syear.getDay() != null)
					    	{
					    		sb.append(syear.getDay()).append(" ");
					    		sYear += syear.getDay();
					    	}
					    	else
					    	{
					    		sYear += "00";
					    	}
					    	
					    	edu.startYear = sYear;
						}
				    	
						sb.append(" - ");
						// The end date follows the same year-month-day rule into endYear; when
						// either date object is absent, the matching field stays null.
						EndDate eyear = education.getEndDate();
						
						if(eyear != null)
						{
							sYear = eyear.getDay() + "/" + eyear.getMonth() + "/" + eyear.getYear();
							if(eyear.getYear() != null)
					    	{
								sb.append(eyear.getYear());
								sYear = "" + eyear.getYear();
					    	}
							else
							{
								sYear = "0000";
							}
					    	sYear += "-";
					    	if(eyear.getMonth() != null)
					    	{
					    		sb.append(eyear.getMonth()).append(" ");
					    		sYear += eyear.getMonth();
					    	}
					    	else
					    	{
					    		sYear += "00";
					    	}
					    	sYear += "-";
					    	if(eyear.getDay() != null)
					    	{
					    		sb.append(eyear.getDay()).append(" ");
					    		sYear += eyear.getDay();
					    	}
					    	else
					    	{
					    		sYear += "00";
					    	}
							
					    	edu.endYear = sYear;
						}
					    edu.summary = education.getNotes();
					    sb.append("\n\n");
					    
					    user.educationList.add(edu);
					}
					// The education text field is left empty; the entries travel only through
					// educationList.
					user.education = "";
				}
				
				// Skill names are joined with ", ", trailing separator included; for example, Java
				// and SQL give "Java, SQL, ".
				Skills skills = profile.getSkills();
				if(skills != null)
				{
					List<Skill> skillList = skills.getSkillList();
					StringBuilder sb = new StringBuilder();
					for(Skill skill:skillList)
					{
						NameType nameType = skill.getSkill();
						if(nameType != null)
						{
							String name = nameType.getName();
							if(name != null)
							{
								sb.append(name).append(", ");
							}
						}
					}
					user.skill = sb.toString();
				}
				
				// Each position becomes one WorkDetails in user.workList, with dates in the same
				// year-month-day form as education.
				Positions positions = profile.getPositions();
				if (positions != null)
				{
					List<Position> positionList = positions.getPositionList();
					StringBuilder sb = new StringBuilder();
					for(Position position:positionList)
					{
						WorkDetails workDetail = new WorkDetails();
						String title = null;
						if(position.getTitle() != null)
						{
							sb.append(position.getTitle());
							title = position.getTitle();
							workDetail.position = title;
						}
						sb.append("\n");
						Company company = position.getCompany();
						
						if(company != null)
						{
							if(company.getName() != null)
							{
								sb.append(company.getName()).append("\n");
								workDetail.companyName = company.getName();
								// The company of a current position becomes user.company; with
								// several current positions, the last one in the list wins.
								if(position.isIsCurrent()) 
								{
									user.company = company.getName();
								}
								
							}
						}
						
						StartDate syear = position.getStartDate();
						String year = null;
						if(syear != null)
						{
							if(syear.getYear() != null)
					    	{
								sb.append(syear.getYear());
								year = "" + syear.getYear();
					    	}
							else
							{
								year = "0000";
							}
							year += "-";
					    	if(syear.getMonth() != null)
					    	{
					    		sb.append(syear.getMonth()).append(" ");
					    		year += syear.getMonth();
					    	}
					    	else
					    	{
					    		year += "00";
					    	}
					    	year += "-";
					    	if(syear.getDay() != null)
					    	{
					    		sb.append(syear.getDay()).append(" ");
					    		year += syear.getDay();
					    	}
					    	else
					    	{
					    		year += "00";
					    	}
					    	
					    	workDetail.startYear = year;
						}
						EndDate eyear = position.getEndDate();
						sb.append(" - ");
						// A current position gets isCurrent true and endYear "0000-00-00", and its
						// end date is not read.
						if(position.isIsCurrent())
						{
							sb.append("Present,");
							workDetail.isCurrent = true;
							workDetail.endYear = "0000-00-00";
						}
						else if(eyear != null)
						{
							if(eyear.getYear() != null)
					    	{
								sb.append(eyear.getYear());
								year = "" + eyear.getYear();
					    	}
							else
							{
								year = "0000";
							}
					    	year += "-";
					    	if(eyear.getMonth() != null)
					    	{
					    		sb.append(eyear.getMonth()).append(" ");
					    		year += eyear.getMonth();
					    	}
					    	else
					    	{
					    		year += "00";
					    	}
					    	year += "-";
					    	if(eyear.getDay() != null)
					    	{
					    		sb.append(eyear.getDay()).append(" ");
					    		year += eyear.getDay();
					    	}
					    	else
					    	{
					    		year += "00";
					    	}
					    	
					    	workDetail.endYear = year;
						}
								
						sb.append("\n");
						if(position.getDescription() != null)
						{
							sb.append(position.getDescription()).append("\n");
							workDetail.description = position.getDescription();
						}
						// When both are present, the summary replaces the description in
						// workDetail; both are still written to the text builder.
						if(position.getSummary() != null)
						{
							sb.append(position.getSummary());
							workDetail.description = position.getSummary();
						}
						
						user.workList.add(workDetail);
						
					    sb.append("\n\n");
					}
					user.experience = "";
				}
				
				
				Connections connections = profile.getConnections();
				if(connections != null)
				{
					List<Person> personList = connections.getPersonList();
					
					StringBuilder sb = new StringBuilder();
					for(Person p:personList)
					{
						if(p.getFirstName().equalsIgnoreCase("jordan"))
						{
							
						}
						// Each connection is stored as "id:first last," followed by a newline, all
						// in one string.
						sb.append(p.getId())
						  .append(":")
						  .append(p.getFirstName())
						  .append(" ")
						  .append(p.getLastName())
						  .append(",\n");
					}
					user.connections = sb.toString();
					
				}
				
				if(profile.getPublicProfileUrl() != null)
				{
					user.link_linkedin = profile.getPublicProfileUrl();
				}
				// Set only when the whole block completes without an exception.
				user.isLinkedIn = true; 
				
			}
			catch (Exception e)
			{
				Log.e("Tag", "OAuth - Access Token Retrieval Error", e);
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
				// drops the dialog, shows the failure toast and finishes the activity.
				cancel(false);
			}
			
			return null;
		}
    	
    	@Override
		protected void onCancelled()
		{
			super.onCancelled();
			if(pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			Toast.makeText(getContext(), R.string.linkedin_login_failed, Toast.LENGTH_LONG).show();
			finish();
		}
    	
    	@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
		}
    	
    	
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("User id: ").append(user.ID);
			sb.append("\nName: ").append(user.fullName);
			sb.append("\nEmail: ").append(user.email);
			sb.append("\nAddress: ").append(user.address);
			sb.append("\nSummary: ").append(user.summary);
			sb.append("\nLinkedInID: ").append(user.linkedInID);
			sb.append("\nTitle: ").append(user.title);
			sb.append("\nCompany: ").append(user.company);
			sb.append("\nEducation: ").append(user.education);
			sb.append("\nExperience: ").append(user.experience);
			sb.append("\nSkill: ").append(user.skill);
			sb.append("\nConnection: ").append(user.connections);
			sb.append("\n");
			// The progress dialog stays open; the image download's onPostExecute dismisses it.
			downloadProfileImage();
		}
		
	}
    
    
    
    /**
     * Caches the profile picture in an "images" folder, naming the file from the hash of the
     * picture URL plus ".png", so the same URL always maps to the same file and later sign-ins
     * reuse it. Registration is sent afterwards whatever the result.
     */
    private void downloadProfileImage()
    {
    	new AsyncTask<Void, Void, String>()
    	{
			@Override
			protected String doInBackground(Void... params) 
			{
				String path = CompatibilityUtil.getDirectoryPath(getContext());
				File dir = new File(path, "images");
				if(!dir.exists())
					dir.mkdirs();
				
				path = dir.getAbsolutePath();
				
				File file = new File(path, user.imagePath.hashCode() + ".png");
				
				selectedImagePath = file.getAbsolutePath();
				if(file.exists())
				{
					// A cached file means no download; imagePath switches to the local path.
					user.imagePath = selectedImagePath;
				}
				else
				{
					if(user.imagePath!=null && !user.imagePath.equals(""))
					{
						try
						{
							URL url = new URL(user.imagePath);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							FileOutputStream fos = new FileOutputStream(file);
							InputStream is = urlConnection.getInputStream();
							byte[] buffer = new byte[1024];
							int downloadedSize = 0;
							int bufferLength;
							int totalSize = urlConnection.getContentLength(); 
							while ((bufferLength = is.read(buffer)) > 0) 
						    {
								fos.write(buffer, 0, bufferLength);
								downloadedSize = downloadedSize + bufferLength;
						    }
						    
						    fos.close();
						    // imagePath points at the local file only when the bytes read equal
						    // Content-Length; if the server sends no length (-1) or fewer bytes,
						    // imagePath keeps the remote URL even though the file was written.
						    if (downloadedSize == totalSize)
						    {
						    	selectedImagePath = file.getPath();
						    	user.imagePath = selectedImagePath;
						    }
						    
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
							// The "Error" result is not checked in onPostExecute, so registration
							// still goes ahead with the unchanged imagePath.
							return "Error";
						} 
						catch (IOException e)
						{
							e.printStackTrace();
							return "Error";
						}
					}
					else
					{
						user.imagePath = "";
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				
				String urlServer = "https://api.service.example/jsonService/index.php";
		    	// Sends the "register" request with this activity, which implements
		    	// OnRegisterListener, so the outcome comes back through onLoginWith,
		    	// onLoginWithSync or onFailure.
		    	RegisterTask request = new RegisterTask(getContext(), urlServer, "register", user, getContext(), 0);
		    	request.execute();
				// The shared dialog is closed right after the request is started.
				if(pDialog != null)
		    	{
		    		pDialog.dismiss();
				}
		    	pDialog = null;
			}
		}.execute();
    }
    
    /**
     * Shows the BUCA ID dialog, creating it on the first call. The OK button is given a null
     * listener at build time and its click handler is replaced in onShow, so input that fails a
     * check leaves the dialog open; it is dismissed only after onCreateBUCAID succeeds.
     */
    private void promptBucaID()
    {
    	if (bucaPrompt == null)
    	{
    		View view = getLayoutInflater().inflate(R.layout.prompt_buca_id, null);
    		usernameDummyEdit = (EditText) view.findViewById(R.id.username_dummy);
    	    usernameEdit = (EditText) view.findViewById(R.id.username);
    	    profileNameEdit = (EditText) view.findViewById(R.id.profileName);
    	    
			bucaPrompt = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.create_bucaid_dialog_title))
															 .setMessage(getString(R.string.create_bucaid_dialog_label))
															 .setView(view)
															 .setCancelable(false)
															 .setPositiveButton(android.R.string.ok, null)
															 .create();
			bucaPrompt.setOnShowListener(new DialogInterface.OnShowListener() 
			{
				@Override
				public void onShow(DialogInterface dialog) 
				{
					Button b = bucaPrompt.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Checks run in order: BUCAUtil.onBUCAIDVerify, then the pattern
							// (lowercase letter first, then lowercase letters, digits or . _ | -),
							// then a non-empty profile name. For example, "ab.c1" passes, while
							// "1abc" and "Abc" fail the pattern.
							String bucaId = usernameEdit.getText().toString().trim();
							String profileName = profileNameEdit.getText().toString().trim(); 
							if(BUCAUtil.onBUCAIDVerify(bucaId))
							{
								Pattern pattern = Pattern.compile("^[a-z][a-z0-9._|-]*$");
								pattern.matcher(bucaId);
								if(pattern.matcher(bucaId).matches())
								{
									if(!TextUtils.isEmpty(profileName))
									{
									    // The "@" shown in the dummy field is added to the ID only
									    // here, just before submission.
									    bucaId = "@" + bucaId;
										onCreateBUCAID(bucaId, profileName);
									}
									else
									{
										profileNameEdit.requestFocus();
										profileNameEdit.setError("Enter Profile Name");
									}
								}
								else
								{
									usernameEdit.requestFocus();
									usernameEdit.setError(getString(R.string.invalid_bucaid_character_msg));
								}
							}
							else
							{
								usernameEdit.requestFocus();
								usernameEdit.setError("Invalid BUCAID");
							}
						}
					});
				}
			});
    	}
    	
    	// Fields are reset on every show, so a reopened prompt never keeps earlier input.
    	usernameDummyEdit.setText("@");
    	usernameEdit.setText("");
    	profileNameEdit.setText("");
    	bucaPrompt.show();
    	usernameEdit.requestFocus();
    }
    
    @Override
	public void onFailure(String errorMessage)
    {
		showMessage(errorMessage);
	}

	/**
	 * false leads to uploading the LinkedIn education and work entries; true means the account
	 * already exists, so identifiers are loaded from preferences into user and the user is asked
	 * whether to sync.
	 */
	@Override
	public void onLoginWith(boolean isBUCAID)
	{
		if(!isBUCAID)
		{
			try
			{
				updateEduExp();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				showMessage(getString(R.string.json_parsing_error));
			}
		}
		else
		{
			// A missing user_id is read as "0".
			user.ID = pref.getString("user_id", "0");
    		user.username = pref.getString("buca_id", "");
    		user.buca_id = pref.getString("buca_id", "");
    		user.profile_id = pref.getString("MYBUCA_ID", "");
    		user.email =  pref.getString("email", "");
    		promptSync();
		}
	}
	/**
	 * Builds JSON arrays from educationList and workList and posts them with the stored email,
	 * MYBUCA_ID and user_id. An empty result string means success and leads to the main screen or
	 * the BUCA ID prompt; a non-empty one is shown as a message. With both lists empty, nothing is
	 * sent.
	 */
	private void updateEduExp() throws JSONException
	{
		// A dialog is shown only if none is open, so a dialog left by an earlier step is reused.
		if(pDialog == null)
		  pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
		
		final JSONArray eduJArr = new JSONArray();
		final JSONArray expJArr = new JSONArray();
		
    	if(user.educationList.size() > 0)
    	{
    		for(EducationDetails details:user.educationList)
    		{
    			JSONObject json = new JSONObject();
    			json.put("school_name", details.name);
    			json.put("degree", details.degree);
    			json.put("start_date_edu", details.startYear);
    			// The education end date is sent under the "year_of_study" key.
    			json.put("year_of_study", details.endYear);
    			json.put("field_of_study", details.fieldStudy);
    			json.put("description_edu", details.summary);
    			
    			eduJArr.put(json);
    		}
    	}
    	
    	if(user.workList.size() > 0)
    	{
    		for(WorkDetails details:user.workList)
			{
				JSONObject json = new JSONObject();
				json.put("company_name", details.companyName);
				json.put("position", details.position);
				json.put("start_date_exp", details.startYear);
				json.put("end_date_exp", details.endYear);
				// The flag is sent as the string "true" or "false".
				json.put("is_current", "" + details.isCurrent);
				json.put("description_exp", details.description);

				expJArr.put(json);
			}
    	}
		if(expJArr.length() > 0 || eduJArr.length() > 0)
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					HttpRequests request = new HttpRequests();
					String s = "";
					try
					{
						request.onUpdateEduExp(pref.getString("email", ""), pref.getString("MYBUCA_ID", ""), pref.getString("user_id", ""), eduJArr.toString(), expJArr.toString());
						String content = request.getContent();
						s = parseJson(content);
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
						s = getContext().getString(R.string.client_protocol_error);
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						s = "Error";
					}
					catch (IOException e)
					{
						e.printStackTrace();
						s = "Error";
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						s = getContext().getString(R.string.json_parsing_error);
					}
					
					return s;
				}
				// "create success" maps to "" (success), "failed" to the server's error text, and
				// any other status to "Invalid response"; a missing "status" key throws
				// JSONException, which doInBackground turns into the parsing-error message.
				private String parseJson(String content) throws JSONException
				{
					String string = "";
					JSONObject json = new JSONObject(content);
					if(json.getString("status").equals("create success"))
					{

					}
					else if(json.getString("status").equals("failed"))
					{
						string = json.getString("error");
					}
					else
					{
						string = "Invalid response";
					}
					return string;
				}
				
				@Override
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);
					if (pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					// An empty result string is the success signal set up by parseJson.
					if (result.equals(""))
					{
						if (isSyncCompleted)
							startMainScreen();
						else
							promptBucaID();
					}
					else
					{
						showMessage(result);
					}
					
				}
			}.execute();
		}
		else
		{
			// With nothing to upload, no request is made and the flow goes straight to the BUCA ID
			// prompt.
			pDialog.dismiss();
			promptBucaID();
		}

		
	}
	@Override
	public void onLoginWithSync(String message)
	{
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		// Only "update success" (case ignored) leads to uploading education and work entries; any
		// other message goes straight to the main screen.
		if (message.equalsIgnoreCase("update success"))
		{

			try
			{
				isSyncCompleted = true;
				updateEduExp();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				showMessage(getString(R.string.json_parsing_error));
			}
		}
		else
		{
			startMainScreen();
		}
	}
	
	/**
	 * Asks whether to sync the LinkedIn data into the existing account: "sync now" sends an
	 * "update_profile" RegisterTask whose answer comes back through onLoginWithSync, and "later"
	 * opens the main screen.
	 */
	private void promptSync()
	{
		new AlertDialog.Builder(getContext()).setTitle(getString(R.string.synchorize))
											 .setMessage(String.format(getString(R.string.synchorize_dialog_msg), "LinkedIn"))
											 .setPositiveButton(getString(R.string.sync_now), new DialogInterface.OnClickListener() 
											 {
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													String urlServer = "https://api.service.example/jsonService/index.php";
													RegisterTask request = new RegisterTask(getContext(), urlServer, "update_profile", user , getContext(), 0);
													request.execute();
												}
											})
											.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													startMainScreen();
												}
											}).create().show();
	}
	/**
	 * Posts the chosen BUCA ID and profile name. On success it saves the returned settings, closes
	 * the prompt and moves on; on failure it shows the error on the ID field and leaves the prompt
	 * open for another try.
	 */
	private void onCreateBUCAID(final String bucaId, final String profileName)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// onPreExecute runs on the UI thread, so this dialog replaces the shared one
				// before the request starts.
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.sumbitting_bucaid));
			}
			@Override
			protected String doInBackground(Void... params)
			{
				HttpRequests request = new HttpRequests();
				String s = "";
				try
				{
					request.onCreateBUCAID(pref.getString("email", ""), bucaId, pref.getString("MYBUCA_ID", ""), profileName);
					String content = request.getContent();
					s = parseJson(content);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					s = getContext().getString(R.string.client_protocol_error);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					s = "Error";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					s = "Error";
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					s = getContext().getString(R.string.json_parsing_error);
				}
				
				return s;
			}
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				if(result.equals(""))
				{
					// On success the progress dialog stays open; submitAllOtherData dismisses it.
					bucaPrompt.dismiss();
					submitAllOtherData();
				}
				else
				{
					usernameEdit.requestFocus();
					usernameEdit.setError(result);
					if(pDialog != null)
					{
						pDialog.dismiss();
					}
					pDialog = null;
				}
			}
			private String parseJson(String content) throws JSONException
			{
				String s = "";
				JSONObject json = new JSONObject(content);
				// Status is compared with case ignored here, and success is "success" rather than
				// "create success".
				if(json.getString("status").equalsIgnoreCase("failed"))
				{
					s = json.getString("error");
				}
				else if(json.getString("status").equalsIgnoreCase("success"))
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("buca_id", bucaId);
					// The entered ID, with its "@", is stored as buca_id, while the server's
					// buca_id value is stored as default_buca_id.
					editor.putString("default_buca_id", json.getString("buca_id"));
					editor.putString("MYBUCA_NAME", profileName);
					// The ticker and is_public flags are true for "1", false for any other value,
					// and true when the key is missing.
					if(json.has("ticker"))
						editor.putBoolean("IS_TICKER", json.getString("ticker").equals("1") ? true : false);
					else
						editor.putBoolean("IS_TICKER", true);
					if(json.has("is_public"))
						editor.putBoolean("IS_PUBLIC", json.getString("is_public").equals("1") ? true : false);
					else
						editor.putBoolean("IS_PUBLIC", true);
					editor.commit();
				}
				else
				{
					s = "Invalid Server response";
				}
				
				return s;
			}
		}.execute();
	}
	
	/**
	 * Closes the shared dialog and leaves for the main screen.
	 */
	protected void submitAllOtherData()
	{
		if(pDialog != null)
			pDialog.dismiss();
		pDialog = null;
		startMainScreen();
	}
	/**
	 * Plain alert with a single OK button that just closes it.
	 */
	private void showMessage(String errorMessage)
    {
    	new AlertDialog.Builder(getContext()).setMessage(errorMessage).setPositiveButton(android.R.string.ok, null).create().show();
    }
	private void startMainScreen()
	{
		Intent intent = new Intent(getContext(), BucaMainTabActivity.class);
		// CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the main screen
		// does not return to this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
