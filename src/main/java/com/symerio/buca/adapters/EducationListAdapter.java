package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.EducationDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows EducationDetails rows, each labelled Degree, School and Field.
 */
public class EducationListAdapter extends ArrayAdapter<EducationDetails> {

	private LayoutInflater inflater;
	private List<EducationDetails> list = new ArrayList<EducationDetails>();
	private int resourceId;

	/*************  Constructor *****************/
	public EducationListAdapter(
			Context context, 
			int textViewResourceId,   
			List<EducationDetails> objects
			) 
	{
		super( context, textViewResourceId, objects );
		// This is the same list object handed to super, so getCount and getView read the same
		// items.
		list = objects;
		resourceId = textViewResourceId;
		inflater = ( LayoutInflater )context.
				getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	/**
	 * Reuse relies on the Holder stored in the tag. A convertView must therefore come from a row
	 * inflated by this adapter.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		/********** Holder Object **********/
		Holder holder;

		//Try to recycle the old view object (no need to re-Instantiate every time!). 
		// it's a good practice to hold strong reference to the view object inside the TAG
		if( convertView == null) {

			/****** Inflate the row layout ******/
			convertView = inflater.inflate( resourceId, null);

			/****** View Holder Object to contain the row layout elements ******/
			holder = new Holder();

			holder.degreeView  = (TextView)  convertView.findViewById( R.id.degree );
			holder.nameView    = (TextView)  convertView.findViewById( R.id.institute_name );
			holder.summaryView = (TextView)  convertView.findViewById( R.id.summary );

			/************  Store holder in the view's tag ************/
			convertView.setTag( holder );
		}
		else 
			holder = (Holder) convertView.getTag();

		/************ Set Model values in Holder elements ***********/
		
		EducationDetails edu = list.get( position );
		// String concatenation turns a null field into text, for example a null degree shows
		// "Degree: null".
		holder.degreeView.setText("Degree: " + edu.degree);
		holder.nameView.setText("School: " +edu.name);
		holder.summaryView.setText("Field: " + edu.fieldStudy);

		return convertView;
	}    

	/********* Holder Class to contain inflated xml file elements *********/
	private class Holder {		
        TextView degreeView;
        TextView nameView;
        TextView summaryView;
	}

}
