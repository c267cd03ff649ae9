/*
 * Builds the side menu from the R.array.left_menu_list labels, plus three share buttons. Tapping
 * the label that equals the logout string (ignoring case) logs out through BUCAUtil. Any other
 * tap, and every share button, calls the matching method on the host, which must be a
 * LeftMenuActivity.
 */
package com.symerio.buca.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symerio.buca.LeftMenuActivity;
import com.symerio.buca.R;
import com.symerio.buca.util.BUCAUtil;

public class LeftMenuFragments extends Fragment{
	private String menuArray[];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		menuArray = getResources().getStringArray(R.array.left_menu_list);
		View root=inflater.inflate(R.layout.left_side_menu, null);
		ListView listView = (ListView) root.findViewById(R.id.listview);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_item, menuArray);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long position) {
				// Logout is found by its text, not its position, so it can sit anywhere in the
				// array. Other taps pass their array index, which counts the logout entry.
				if(menuArray[index].equalsIgnoreCase(getString(R.string.logout)))
				{
					BUCAUtil.onLogout(getActivity());
				}else{
					((LeftMenuActivity)getActivity()).onItemSelected(index);
				}
				
			}
		});
		// Each share button casts the host to LeftMenuActivity at tap time and leaves the sharing
		// itself to it.
		root.findViewById(R.id.share_with_facebook).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LeftMenuActivity)getActivity()).shareOnFacebook();
			}
		});
		root.findViewById(R.id.share_with_twitter).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LeftMenuActivity)getActivity()).shareOnTwitter();
				
			}
		});
		root.findViewById(R.id.share_with_contact).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LeftMenuActivity)getActivity()).shareWithContact();
				
			}
		});
		return root;
	}

}
