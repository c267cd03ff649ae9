/*
 * Supplies the seven quick-tour screens to a view pager, one fragment per page. The pager learns
 * the page count from getCount and asks getItem for each page, which builds a fresh screen through
 * that screen's newInstance factory. The base FragmentPagerAdapter keeps the built fragments in
 * the FragmentManager passed to the constructor.
 */
package com.symerio.buca.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.symerio.buca.fragments.QTScreenFragment1;
import com.symerio.buca.fragments.QTScreenFragment2;
import com.symerio.buca.fragments.QTScreenFragment3;
import com.symerio.buca.fragments.QTScreenFragment4;
import com.symerio.buca.fragments.QTScreenFragment5;
import com.symerio.buca.fragments.QTScreenFragment6;
import com.symerio.buca.fragments.QTScreenFragment7;

public class QuickTourPageAdapter extends FragmentPagerAdapter { 
	 
    public QuickTourPageAdapter(FragmentManager fm) {
        super(fm);
    }
 
    /**
     * Index 0 gives the first screen and 6 the seventh. Any other index matches no case and
     * returns null, so getCount and the cases must stay in step.
     */
    public Fragment getItem(int position) {
    	Fragment fragment = null;
        switch(position) {
        case 0:
        	fragment = QTScreenFragment1.newInstance();
            break;
        case 1:
        	fragment = QTScreenFragment2.newInstance();
            break;
        case 2:
        	fragment = QTScreenFragment3.newInstance();
            break;
        case 3:
        	fragment = QTScreenFragment4.newInstance();
            break;
        case 4:
        	fragment = QTScreenFragment5.newInstance() ;
            break;
        case 5:
        	fragment = QTScreenFragment6.newInstance() ;
            break;
        case 6:
        	fragment = QTScreenFragment7.newInstance() ;
            break;
        }
        return fragment;
    }
 
    public int getCount() {
        return 7;
    }
}
