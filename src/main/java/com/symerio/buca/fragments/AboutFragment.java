/*
 * Shows a user's profile: ID, summary, experience, education and skills, taken from a Users parcel
 * in the fragment arguments. Rows whose text is empty are hidden. Tapping experience or education
 * opens WorkEducationListActivity with the matching list. When that activity returns its result,
 * the user's list is replaced and the first entry is condensed into the text shown.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.WorkEducationListActivity;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;

import java.util.ArrayList;

public class AboutFragment extends Fragment{
	/**
	 * Stands in until onCreateView replaces it with the "user" parcel from the arguments. Its
	 * lists are changed in place when a result comes back.
	 */
	private Users user = new Users();
	private TextView educationView, experienceView;
	private SharedPreferences pref;
	private boolean isMyData;
	
	/**
	 * Matched in onActivityResult so that only results from showMoreDetails are handled.
	 */
	private static final int WORK_EDUCATION_REQUEST = 212121;
	
	/**
	 * The user travels as a Parcelable in the arguments bundle, so onCreateView can read it back
	 * under the key "user".
	 */
	public static AboutFragment getInstance(Users user){
		AboutFragment aboutFrag = new AboutFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		aboutFrag.setArguments(extra);
		
		return aboutFrag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Without arguments, the default Users instance stays in place. Its fields must be
		// non-null for the equals calls below.
		if(getArguments() != null) user = getArguments().getParcelable("user");
		
		// The layout is inflated with no parent, so its root layout parameters are not resolved
		// against the container.
		View root = inflater.inflate(R.layout.user_about_detail, null);

		View editBtn = root.findViewById(R.id.edit_details);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContactDetailsActivity)getActivity()).onEditMode(R.id.user_about);
			}
		});
		
		// True only when both the ID and the email match the values saved in preferences. The
		// defaults "-1" and "" apply when nothing has been saved.
		isMyData = user.ID.equals(pref.getString("user_id", "-1")) &&
				user.email.equals(pref.getString("email", ""));
		
		TextView bucaidView = (TextView) root.findViewById(R.id.bucaid);
		bucaidView.setText(user.buca_id);
		
		TextView bucaidLblView = (TextView) root.findViewById(R.id.bucaid_label);
		// An empty ID hides both the label and the value rather than showing a blank row. Summary
		// and skills follow the same rule.
		if(user.buca_id.equals("")){
			bucaidLblView.setVisibility(View.GONE);
			bucaidView.setVisibility(View.GONE);
		}
		
		TextView summaryView = (TextView) root.findViewById(R.id.summary);
		summaryView.setText(user.summary);
		TextView summaryLblView = (TextView) root.findViewById(R.id.summary_label);
		if(user.summary.equals("")){
			summaryLblView.setVisibility(View.GONE);
			summaryView.setVisibility(View.GONE);
		}
		
		experienceView = (TextView) root.findViewById(R.id.experience);
		// Empty text leaves whatever the layout holds, so the row stays visible and can still be
		// tapped.
		if(!user.experience.equals("")) experienceView.setText(user.experience);
		experienceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreDetails(v.getId());
			}
		});
		
		educationView = (TextView) root.findViewById(R.id.education);
		if(!user.education.equals("")) educationView.setText(user.education);
		educationView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreDetails(v.getId());
			}
		});
		
		TextView skillsView = (TextView) root.findViewById(R.id.skills);
		skillsView.setText(user.skill);
		TextView skillsLblView = (TextView) root.findViewById(R.id.skills_label);
		if(user.skill.equals("")){
			skillsView.setVisibility(View.GONE);
			skillsLblView.setVisibility(View.GONE);
		}
		
		final TextView connectionView = (TextView) root.findViewById(R.id.connection);
		connectionView.setVisibility(View.GONE);
		
		return root;
	}
	
	/**
	 * The tapped view's id decides which list and which list_type are sent. Any other id sends
	 * only the user_id and email extras.
	 */
	private void showMoreDetails(int viewId){
		Intent intent = new Intent(getActivity(), WorkEducationListActivity.class);
		intent.putExtra("user_id", user.ID);
		intent.putExtra("email", user.email);
		
		switch(viewId){
		case R.id.experience:
			intent.putExtra("list_type", "Experience");
			intent.putParcelableArrayListExtra("experience", user.workList);
			break;
		case R.id.education:
			intent.putExtra("list_type", "Education");
			intent.putParcelableArrayListExtra("education", user.educationList);
			break;
		}
		
		// Started from the fragment, so the result comes back to this fragment's onActivityResult.
		startActivityForResult(intent, WORK_EDUCATION_REQUEST);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case WORK_EDUCATION_REQUEST:
			if(resultCode == Activity.RESULT_OK && data != null){
				// experience is checked first, so a result that carries both keys only updates the
				// work list.
				if(data.getExtras().containsKey("experience")){
					// The list is cleared and refilled in place rather than replaced, so the Users
					// object keeps the same list instance.
					user.workList.clear();
					
					ArrayList<WorkDetails> _workList = data.getExtras().getParcelableArrayList("experience");
					for(WorkDetails work : _workList) user.workList.add(work);
					
					// The shown text is built only from the first entry. For example, company "A",
					// position "B" and description "C" become "A\nB\nC". An empty list leaves the
					// previous experience text unchanged.
					if(user.workList.size() > 0){
						WorkDetails workDetails = user.workList.get(0);
						StringBuilder sb = new StringBuilder();
						sb.append(workDetails.companyName).append("\n").append(workDetails.position)
						  .append("\n").append(workDetails.description);
						user.experience = sb.toString();
					}
					
					// Written back to the view held in a field, because onCreateView assigned it
					// there.
					if(!user.experience.equals("")) experienceView.setText(user.experience);
				}else if(data.getExtras().containsKey("education")){
					user.educationList.clear();
					
					ArrayList<EducationDetails> eduList = data.getExtras().getParcelableArrayList("education");
					for(EducationDetails details : eduList) user.educationList.add(details);
					
					if(user.educationList.size() > 0){
						EducationDetails details = user.educationList.get(0);
						StringBuilder sb = new StringBuilder();
						sb.append(details.name).append("\n").append(details.degree)
						  .append("\n").append(details.summary);
						// Built the same way as experience: name, degree and summary of the first
						// entry, one per line.
						user.education = sb.toString();
					}
					
					if(!user.education.equals("")) educationView.setText(user.education);
				}
			}
			
			break;
		}
	}
}
