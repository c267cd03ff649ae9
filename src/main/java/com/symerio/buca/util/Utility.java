/*
 * Stateless static helpers: each method works only on its arguments or on platform services and
 * shares no fields with the others.
 */
package com.symerio.buca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Static helpers shared by the screens: device name, bitmap rotation, keyboard, units and input
 * checks.
 */
public class Utility {

	/**
	 * Returns the manufacturer, capitalised, and the model, e.g. "Samsung GT-I9505"; the camera
	 * code compares against that form. A model that already starts with the manufacturer is
	 * returned alone, capitalised.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The test is case-sensitive. Manufacturer "Google" with model "Pixel 7" gives "Google
		// Pixel 7"; a model "Google Pixel 7" gives "Google Pixel 7" alone.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		if (s.isEmpty()) {
			return s;
		}
		// Only the first character changes. The empty check comes first because charAt(0) would
		// throw on "".
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Returns a copy of the bitmap turned clockwise by the given degrees.
	 */
	public static Bitmap rotateBitmap(int degrees, Bitmap bmp) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The whole source area is rotated and filtering smooths the result. For 90 or 270 degrees
		// the output has width and height swapped.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Uses the view's window token, so the view must still be attached.
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int dpToPx(Context context, int dp) {
		// applyDimension multiplies by the display density and the cast truncates: 3 dp at density
		// 1.5 is 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A name may hold letters and spaces only.
	 */
	public static boolean Is_Valid_Person_Name(String name) {
		// The whole text must match one or more Unicode letters or spaces, so "ab cd" passes and
		// "ab 2", "" and "ab-cd" fail.
		return name.matches("[\\p{L} ]+");
	}

	public static boolean Is_Valid_Person_Name(EditText editText) {
		return Is_Valid_Person_Name(editText.getText().toString().trim());
	}
}
