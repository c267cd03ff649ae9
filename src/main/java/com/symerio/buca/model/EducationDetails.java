/*
 * Holds one education entry as plain strings and carries it between Android components as a
 * Parcelable.
 */
package com.symerio.buca.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable education entry, shaped like WorkDetails. The server keys are education_id,
 * school_name, degree, start_date_edu, year_of_study, field_of_study and description_edu
 * (BUCAUtil.jsonEduToEducation, HttpRequests.educationParam). Fields default to "" because
 * callers test equals("") and concatenate them.
 */
public class EducationDetails implements Parcelable {
	
	public String _ID = "";
	public String name = "";
	public String degree = "";
	public String startYear = "";
	public String endYear = "";
	public String fieldStudy = "";
	public String summary = "";
	
	public EducationDetails(){}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them. Reordering one side without
	 * the other shifts every value into the wrong field.
	 */
	public EducationDetails(Parcel in){
		_ID = in.readString();
		name = in.readString();
		degree = in.readString();
		startYear = in.readString();
		endYear = in.readString();
		fieldStudy = in.readString();
		summary = in.readString();
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the layout the Parcel constructor depends on. A null field is written as
		// null and read back as null, replacing the "" default.
		dest.writeString(_ID);
		dest.writeString(name);
		dest.writeString(degree);
		dest.writeString(startYear);
		dest.writeString(endYear);
		dest.writeString(fieldStudy);
		dest.writeString(summary);
	}

	/**
	 * Required by Parcelable: the platform looks up this static field by name to rebuild entries
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<EducationDetails> CREATOR = new Parcelable.Creator<EducationDetails>() {
        public EducationDetails createFromParcel(Parcel in) {
            return new EducationDetails(in); 
        }

        public EducationDetails[] newArray(int size) {
            return new EducationDetails[size];
        }
    };
}
