/*
 * Inflates qt_screen1 and fills its three text views from the welcome strings, underlining in each
 * the part before the first hyphen. The same steps repeat for each view: read the string, find the
 * prefix length, then set a SpannableString with an UnderlineSpan over that prefix. The fragment
 * keeps no state, so newInstance only constructs it.
 */
package com.symerio.buca.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerio.buca.R;

public class QTScreenFragment1 extends Fragment {
    /**
     * Takes no arguments and sets no Bundle, so every instance shows the same content.
     */
    public static QTScreenFragment1 newInstance() {
        QTScreenFragment1 fragmentFirst = new QTScreenFragment1();

        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qt_screen1, container, false);

        // Contact View 1
        TextView content1View = (TextView) view.findViewById(R.id.content1);

        String content1 = getString(R.string.qt_screen_welcome_content1);
        // Only the length is used. For "Title - rest", indexOf gives 6, the trimmed prefix "Title"
        // has length 5, and characters 0 to 4 are underlined. A string without "-" makes indexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        String content1Len = content1.substring(0, content1.indexOf("-")).trim();

        // Create a SpannableString from the string above
        SpannableString content1ss = new SpannableString(content1);

        //  Add available underline
        content1ss.setSpan(new UnderlineSpan(), 0, content1Len.length(), 0);   // Span to add underline
        content1View.setText(content1ss);

        // Contact View 2
        TextView content2View = (TextView) view.findViewById(R.id.content2);

        String content2 = getString(R.string.qt_screen_welcome_content2);
        // Same rule as the first view: this resource must contain a hyphen.
        String content2Len = content2.substring(0, content2.indexOf("-")).trim();

        // Create a SpannableString from the string above
        SpannableString content2ss = new SpannableString(content2);

        //  Add available underline
        content2ss.setSpan(new UnderlineSpan(), 0, content2Len.length(), 0);   // Span to add underline
        content2View.setText(content2ss);

        // Contact View 3
        TextView content3View = (TextView) view.findViewById(R.id.content3);

        String content3 = getString(R.string.qt_screen_welcome_content3);
        // The third string needs a hyphen as well, or the screen fails to build.
        String content3Len = content3.substring(0, content3.indexOf("-")).trim();

        // Create a SpannableString from the string above
        SpannableString content3ss = new SpannableString(content3);

        //  Add available underline
        content3ss.setSpan(new UnderlineSpan(), 0, content3Len.length(), 0);   // Span to add underline
        content3View.setText(content3ss);

        return view;
    }
}
