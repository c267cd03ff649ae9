/*
 * Shows a cover-flow strip of images from ResourceImageAdapter with three labels beneath it.
 * Selecting an item writes its adapter id into the name, title and company labels, and tapping an
 * item opens ContactDetailsActivity.
 */
package com.symerio.buca.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.adapters.ResourceImageAdapter;
import com.symerio.buca.customview.CoverFlow;

public class ContactsSliderFragment extends Fragment
{
	private TextView fullNameView, titleView, companyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.contacts_slider, null);
		fullNameView = (TextView) root.findViewById(R.id.full_name);
		titleView = (TextView)root.findViewById(R.id.title);
		companyView = (TextView)root.findViewById(R.id.company);
		CoverFlow coverFlow = (CoverFlow) root.findViewById(R.id.contact_slider);
		setupCoverFlow(coverFlow, false);
		return root;
	}
	
	private void setupCoverFlow(CoverFlow mCoverFlow, boolean reflect)
	{
		// Default set images
		ResourceImageAdapter coverImageAdapter = new ResourceImageAdapter(getActivity());
		mCoverFlow.setAdapter(coverImageAdapter);
		// Starts at the first item; the listeners are attached afterwards in setupListeners.
		mCoverFlow.setSelection(0, true);
		setupListeners(mCoverFlow);
	}
		
	private void setupListeners(CoverFlow mCoverFlow)
	{
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
				// No extras are passed, so the details screen gets no user from here.
				startActivity(intent);
			}
		});

		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Each label shows only the item's adapter id; for id 3 the first label reads
				// "Full Name : 3".
				fullNameView.setText("Full Name : "+id);
				titleView.setText("Title : "+id);
				companyView.setText("Company : "+id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}	
}
