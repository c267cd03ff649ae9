/*
 * Device helpers: a tablet check based on screen size class, dp-to-pixel conversion, and a per-app
 * storage folder that vCard export writes into.
 */
package com.symerio.buca.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.symerio.buca.R;

import java.io.File;

/**
 * This class is provided to handle compatibility with all the mobile/tablet devices
 */
public class CompatibilityUtil {
	
	/**
	 * Method is used for detecting is the device a tablet or not
	 * @param context
	 * @return boolean value
	 */
	public static boolean isTablet(Context context) {
	    // The masked size class is compared numerically, so both large and xlarge screens count as
	    // tablets.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * This function converts dpi value on a given device to number of pixels
	 * @param value - Value to convert into pixels
	 * @return number of pixels whichare converted from program
	 */
	public static int dpToPx(DisplayMetrics metrics, int value) {
		// Scales by the display density and rounds: at density 1.5, 10 dp gives 15 px.
		int px = Math.round(value * metrics.density);
		return px;
	}
	
	/**
	 * This method is use for getting directory 
	 * on application storage path
	 * 
	 * @return absolute path to application storage directory
	 */
	public static String getDirectoryPath(Context context)
	{
	    String appname = context.getResources().getString(R.string.app_name);
	    
	    File file;
	    String state = Environment.getExternalStorageState();

	    // With external storage mounted, the folder is named after app_name at the storage root
	    // and created by mkdir, one level only. Otherwise a private internal directory of that
	    // name is used.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        file = new File(Environment.getExternalStorageDirectory(), appname);
	        if (!file.exists())
	        {
	            file.mkdir();
	        }
	    }
	    else
	    {
	        file = context.getDir(appname, Context.MODE_PRIVATE);
	    }

	    return file.getAbsolutePath();
	}
}
