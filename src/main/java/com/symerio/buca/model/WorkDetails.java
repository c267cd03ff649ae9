/*
 * Plain holder for one job entry that can cross component boundaries as a Parcelable: six strings,
 * then the isCurrent flag, written and read in the same order.
 */
package com.symerio.buca.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkDetails implements Parcelable {
	
	public String _ID = "";
	public String position = "";
	public String companyName = "";
	public String startYear = "";
	public String endYear = "";
	public String description = "";
	public boolean isCurrent = false;
	
	public WorkDetails(){}
	
	public WorkDetails(Parcel in){
		_ID = in.readString();
		position = in.readString();
		companyName = in.readString();
		startYear = in.readString();
		endYear = in.readString();
		description = in.readString();
		// The single flag travels as a one-element boolean array, so the read array must also hold
		// exactly one.
		boolean[] arr = new boolean[1];
		in.readBooleanArray(arr);
		isCurrent = arr[0];
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_ID);
		dest.writeString(position);
		dest.writeString(companyName);
		dest.writeString(startYear);
		dest.writeString(endYear);
		dest.writeString(description);
		boolean[] arr = new boolean[]{isCurrent};
		dest.writeBooleanArray(arr);
		
	}

	/**
	 * Static CREATOR Android calls to rebuild entries, including those inside Users.workList.
	 */
	public static final Parcelable.Creator<WorkDetails> CREATOR = new Parcelable.Creator<WorkDetails>() {
        public WorkDetails createFromParcel(Parcel in) {
            return new WorkDetails(in); 
        }

        public WorkDetails[] newArray(int size) {
            return new WorkDetails[size];
        }
    };
}
