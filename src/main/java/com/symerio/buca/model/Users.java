/*
 * Plain data holder for a user or contact profile that Android can pass between components as a
 * Parcelable. Field defaults apply only to objects made with the no-argument constructor, since
 * the Parcel constructor overwrites every field. A Parcel carries values without names, so
 * writeToParcel and the Parcel constructor must handle fields in the same order: 41 strings, one
 * int, a six-element boolean array, then the education and work lists. CREATOR is what Android
 * uses to rebuild instances from that stream.
 */
package com.symerio.buca.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Users implements Parcelable {
	
	/**
	 * "-1" on a new object; latitude and longitude start at "0", tags at "No Tags" and tag_id at
	 * "1", every other string empty.
	 */
	public String ID = "-1";
	public String fullName = "";
	public String buca_id = "";
	public String profile_id = "";
	public String username= "";
	public String email = "";
	public String primaryPhone = "";
	public String imagePath = "";
	public String password = "";
	public String summary = "";
	public String experience = "";
	public String education = "";
	public String skill = "";
	public String connections = "";
	public String company = "";
	public String title = "";
	public String address = "";
	public String website = "";
	public String linkedInID = "";
	public String fax = "";
	public String latitude = "0";
	public String longitude = "0";
	public String link_linkedin = "";
	public String link_facebook = "";
	public String link_twitter = "";
	public String link_youtube = "";
	public String link_googleplus = "";
	public String link_pinterest = "";
	public String link_instagram = "";
	public String notes="";
	public String tags = "No Tags";
	public String events = "";
	public String conversation = "";
	public String front_card = "";
	public String back_card = "";
	public String phone = "";
	public String phoneType = "";
	public String mobile_no = "";
	public String home_no = "";
	public String work_no = "";
	public String tag_id = "1";
	
	public int contact_order = 0;
	public boolean isSelected;
	public boolean isFacebook = false;
	public boolean isLinkedIn = false;
	public boolean isShared = false;
	public boolean isMyContact = false;
	public boolean isUser = false;
	
	//education details
	public ArrayList<EducationDetails> educationList = new ArrayList<EducationDetails>();
		
	//work details
	public ArrayList<WorkDetails> workList = new ArrayList<WorkDetails>();

	public Users(){}
	
	/**
	 * Reads in exactly the order writeToParcel writes; the social links come as facebook,
	 * googleplus, instagram, linkedin, pinterest, twitter, youtube on both sides, not in
	 * declaration order. A read added or moved without the matching write shifts every later value
	 * into the wrong field.
	 */
	public Users(Parcel in){
		ID = in.readString();
		fullName = in.readString();
		buca_id = in.readString();
		profile_id = in.readString();
		username = in.readString();
		email = in.readString();
		primaryPhone = in.readString();
		imagePath = in.readString();
		password = in.readString();
		summary = in.readString();
		experience = in.readString();
		education = in.readString();
		skill = in.readString();
		connections = in.readString();
		company = in.readString();
		title = in.readString();
		address = in.readString();
		website = in.readString();
		linkedInID = in.readString();
		fax = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		link_facebook = in.readString();
		link_googleplus = in.readString();
		link_instagram = in.readString();
		link_linkedin = in.readString();
		link_pinterest = in.readString();
		link_twitter = in.readString();
		link_youtube = in.readString();
		notes= in.readString();
		tags = in.readString();
		events = in.readString();
		conversation = in.readString();
		front_card= in.readString();
		back_card = in.readString();
		phone = in.readString();
		phoneType = in.readString();
		mobile_no = in.readString();
		home_no = in.readString();
		work_no = in.readString();
		tag_id = in.readString();
		
		contact_order = in.readInt();
		// The six flags travel as one array whose length must match the six written: index 0 is
		// isSelected through index 5 isUser, so a Facebook-only contact arrives as
		// {false,true,false,false,false,false}.
		boolean[] arr = new boolean[6];
		in.readBooleanArray(arr);
		isSelected = arr[0];
		isFacebook = arr[1];
		isLinkedIn = arr[2];
		isShared = arr[3];
		isMyContact = arr[4];
		isUser = arr[5];
		
		// Replaces the initialized lists with lists read back through each element type's class
		// loader, so Parcelable elements can be recreated.
		educationList = in.readArrayList(EducationDetails.class.getClassLoader());
		workList = in.readArrayList(WorkDetails.class.getClassLoader());
		
	}

	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract the Parcel constructor reads by; keep both in step when
		// adding a field.
		dest.writeString(ID);
		dest.writeString(fullName);
		dest.writeString(buca_id);
		dest.writeString(profile_id);
		dest.writeString(username);
		dest.writeString(email);
		dest.writeString(primaryPhone);
		dest.writeString(imagePath);
		dest.writeString(password);
		dest.writeString(summary);
		dest.writeString(experience);
		dest.writeString(education);
		dest.writeString(skill);
		dest.writeString(connections);
		dest.writeString(company);
		dest.writeString(title);
		dest.writeString(address);
		dest.writeString(website);
		dest.writeString(linkedInID);
		dest.writeString(fax);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(link_facebook);
		dest.writeString(link_googleplus);
		dest.writeString(link_instagram);
		dest.writeString(link_linkedin);
		dest.writeString(link_pinterest);
		dest.writeString(link_twitter);
		dest.writeString(link_youtube);
		dest.writeString(notes);
		dest.writeString(tags);
		dest.writeString(events);
		dest.writeString(conversation);
		dest.writeString(front_card);
		dest.writeString(back_card);
		dest.writeString(phone);
		dest.writeString(phoneType);
		dest.writeString(mobile_no);
		dest.writeString(home_no);
		dest.writeString(work_no);
		dest.writeString(tag_id);
		
		dest.writeInt(contact_order);
		// Packs the flags in the same index order the reader unpacks them.
		boolean[] arr = new boolean[]{isSelected,isFacebook,isLinkedIn,isShared,isMyContact,isUser};
		dest.writeBooleanArray(arr);
		
		// writeList records each element with its type; WorkDetails elements go through their own
		// writeToParcel.
		dest.writeList(educationList);
		dest.writeList(workList);
	}

	/**
	 * Android calls this static CREATOR to rebuild Users from a parcel and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<Users> CREATOR = new Parcelable.Creator<Users>() {
        public Users createFromParcel(Parcel in) {
            return new Users(in); 
        }

        public Users[] newArray(int size) {
            return new Users[size];
        }
    };
	
	

}
