/*
 * Shows either a user's work-experience list or their education list in one fragment placed in
 * detail_container. The "list_type" extra picks the mode, compared case-insensitively, and any
 * value other than "experience" means education. onCreate builds a custom action bar whose add
 * button opens the matching add screen for a result, and onActivityResult appends the returned
 * item both to the fragment and to this activity's list. The fragment can push edits back through
 * the public update methods. onBackPressed returns the list under the mode's key, so the caller
 * receives both additions and edits.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.symerio.buca.fragments.EducationListFragment;
import com.symerio.buca.fragments.WorkListFragment;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.WorkDetails;
import com.symerio.buca.util.CompatibilityUtil;

import java.util.ArrayList;

public class WorkEducationListActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other.
	 */
	private static final int ADD_EXPERIENCE = 2205, ADD_EDUCATION = 541101;
	private boolean isTablet=false;
	/**
	 * Both lists are replaced in onCreate by the list from the launching intent, and only the one
	 * matching the mode is ever filled or returned.
	 */
	public ArrayList<EducationDetails> educationList = new ArrayList<EducationDetails>();
	public ArrayList<WorkDetails> workList = new ArrayList<WorkDetails>();
	private LayoutInflater inflater;
	private ActionBar actionBar;
	/**
	 * Holds the fragment created in onCreate; onActivityResult casts it to the list fragment type
	 * that matches the mode.
	 */
	private Fragment fragment;
	/**
	 * actionTitle is both the action bar title and the mode switch tested in onCreate, the add
	 * button, onBackPressed and onActivityResult.
	 */
	private String user_id="", email="", actionTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_education);
		isTablet = CompatibilityUtil.isTablet(getContext());
		// Only non-tablets are locked to portrait; tablets keep free rotation.
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		Bundle extras = getIntent().getExtras();
		user_id = extras.getString("user_id");
		email = extras.getString("email");
		actionTitle = extras.getString("list_type");
		View actionBarView = inflater.inflate(R.layout.actionbar2, null);
		
		((TextView)actionBarView.findViewById(R.id.title)).setText(actionTitle);
		// The custom bar hides the side menus and shows only back and add, with back routed
		// through onBackPressed so the result list is always returned.
		actionBarView.findViewById(R.id.left_menu).setVisibility(View.GONE);
		View backView = actionBarView.findViewById(R.id.back) ;
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		actionBarView.findViewById(R.id.right_menu).setVisibility(View.GONE);

		actionBarView.findViewById(R.id.add).setVisibility(View.VISIBLE);
		// The add button picks its target activity and request code from the same mode test, so
		// the reply lands in the matching case of onActivityResult.
		actionBarView.findViewById(R.id.add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("user_id", user_id);
				intent.putExtra("email", email);
				if(actionTitle.equalsIgnoreCase("experience")){
					intent.setClass(getContext(), AddExperienceActivity.class);
					startActivityForResult(intent, ADD_EXPERIENCE);
				}else{
					intent.setClass(getContext(), AddEducationActivity.class);
					startActivityForResult(intent, ADD_EDUCATION);
				}
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// The fragment receives the list read from the extras, and this activity keeps its own
		// reference in workList or educationList to return it later.
		if(actionTitle.equalsIgnoreCase("experience")){
			workList = extras.getParcelableArrayList("experience");
			fragment = WorkListFragment.getInstance(workList, user_id, email);
			updateFragment(fragment);
		}else{
			educationList = extras.getParcelableArrayList("education");
			fragment = EducationListFragment.getInstance(educationList, user_id, email);
			updateFragment(fragment);
		}
	}

	@Override
	public void onBackPressed() {
		// The result is always RESULT_OK, even when nothing changed, and carries only the list for
		// the current mode under that mode's key.
		Intent intent = new Intent();
		if(actionTitle.equalsIgnoreCase("experience")){
			intent.putParcelableArrayListExtra("experience", workList);
		}else{
			intent.putParcelableArrayListExtra("education", educationList);
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed add is ignored; only RESULT_OK replies append anything.
		switch (requestCode) {
		case ADD_EXPERIENCE:
			if(resultCode==RESULT_OK){
				Bundle extras = data.getExtras();
				// The new item goes to the fragment for display and to the list that onBackPressed
				// hands back, so both stay in step.
				WorkDetails w = extras.getParcelable("experience");
				((WorkListFragment)fragment).addNew(w);
				workList.add(w);
			}
			break;
		case ADD_EDUCATION:
			if(resultCode==RESULT_OK){
				Bundle extras = data.getExtras();
				EducationDetails e = extras.getParcelable("education");
				((EducationListFragment)fragment).addNew(e);
				educationList.add(e);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * replace swaps out whatever fragment is already in detail_container, and commit schedules the
	 * transaction instead of running it immediately.
	 */
	private void updateFragment(Fragment f){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.detail_container, f);
		ft.commit();
	}
	
	private WorkEducationListActivity getContext() {
		return WorkEducationListActivity.this;
	}
	
	/**
	 * Finds the first entry whose _ID equals the edited item's _ID, copies the editable fields
	 * into it in place and stops; with no match the list is left unchanged.
	 */
	public void updateExperienceList(WorkDetails newData){
		for(WorkDetails w : workList){
			if(w._ID.equals(newData._ID)){
				w.companyName = newData.companyName;
				w.description = newData.description;
				w.endYear = newData.endYear;
				w.isCurrent = newData.isCurrent;
				w.position = newData.position;
				w.startYear = newData.startYear;
				break;
			}
		}
	}
	
	/**
	 * Same in-place update as updateExperienceList, for education entries matched by _ID.
	 */
	public void updateEducationList(EducationDetails newData){
		for(EducationDetails e : educationList){
			if(e._ID.equals(newData._ID)){
				e.degree = newData.degree;
				e.fieldStudy = newData.fieldStudy;
				e.endYear = newData.endYear;
				e.name = newData.name;
				e.startYear = newData.startYear;
				e.summary = newData.summary;
				break;
			}
		}
	}
}
