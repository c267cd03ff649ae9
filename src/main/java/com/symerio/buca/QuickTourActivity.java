/*
 * Runs a paged walkthrough: a ViewPager filled by QuickTourPageAdapter, with back and continue
 * buttons that move one page either way and a third button that closes the activity. A
 * CirclePageIndicator is bound to the pager, and the listener set on it shows or hides the back
 * and continue buttons as pages are selected. The pager is held in a public static field, so it
 * always points at the pager of the most recently created instance.
 */
package com.symerio.buca;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;

import com.symerio.buca.adapters.QuickTourPageAdapter;
import com.symerio.buca.customview.CirclePageIndicator;
import com.symerio.buca.util.CompatibilityUtil;

public class QuickTourActivity extends FragmentActivity {
	private View backBtn;
	private View contBtn;
	private View letsBucaBtn;
    /**
     * Static, so it outlives this instance and is overwritten by each onCreate; the click
     * listeners read it at click time.
     */
    public static ViewPager vpPager;
    private FragmentPagerAdapter adapterViewPager;
    private boolean isTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_tour);
        isTablet = CompatibilityUtil.isTablet(this);
		// Phones are locked to portrait; tablets may rotate.
		if (!isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ViewPager clamps indexes below 0 to 0, so a stray click on the first page stays
				// there.
				int index = vpPager.getCurrentItem()-1;
				vpPager.setCurrentItem(index);				
			}
		});
		// Hidden from the start because the pager opens on page 0, and onPageSelected is not
		// called for that first page.
		backBtn.setVisibility(View.INVISIBLE);
		
		contBtn = findViewById(R.id.continue_btn);
		contBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Past the last page ViewPager clamps to count-1; the button is hidden there
				// anyway.
				int index = vpPager.getCurrentItem()+1;
				vpPager.setCurrentItem(index);
			}
		});
		
		letsBucaBtn = findViewById(R.id.letsBuca_btn);
		letsBucaBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
				
		vpPager = (ViewPager) findViewById(R.id.pager);
		adapterViewPager = new QuickTourPageAdapter(getSupportFragmentManager());
		vpPager.setAdapter(adapterViewPager);
		
		CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
		circleIndicator.setFillColor(Color.DKGRAY);
		circleIndicator.setRadius(getResources().getDimension(R.dimen.quick_tour_circle_radius));
        circleIndicator.setStrokeColor(Color.DKGRAY);
        circleIndicator.setStrokeWidth(2f);
        // The indicator must be bound to the pager before it can track pages and draw its circles.
        circleIndicator.setViewPager(vpPager);
        circleIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// With a four-page adapter, index 0 hides back, index 3 hides continue, and
				// indexes 1 and 2 make both visible again.
				if(index == 0){
					backBtn.setVisibility(View.INVISIBLE);
				} else if(index == adapterViewPager.getCount()-1){
					contBtn.setVisibility(View.INVISIBLE);
				} else {
					// Visibility is only changed when the button is hidden, so middle pages leave
					// a visible button untouched.
					if(backBtn.getVisibility() == View.INVISIBLE){
						backBtn.setVisibility(View.VISIBLE);
					}
					if(contBtn.getVisibility() == View.INVISIBLE){
						contBtn.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {			
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}
		});	
    }

  
    
}
