/*
 * Hosts the app's four main pages in a ViewPager under a custom action bar, whose left and right
 * buttons open the slide-out menu and the local BUCAs panel. The pager adapter creates the pages
 * and records each live fragment in pages; onNewIntent, setFocus and onActivityResult use that
 * array to reach them. A left-menu result arrives as an item index and starts the matching screen,
 * and a contact-view result goes to the list or collection page on show. The pager is held in a
 * public static field, so other classes can reach it, for example to set isSwipe.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.fragments.BucadexFragment;
import com.symerio.buca.fragments.CaptureFragment;
import com.symerio.buca.fragments.ContactsCollectionFragment;
import com.symerio.buca.fragments.ContactsListFragment;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;

/**
 * The main tabs: capture a card, the contacts as a list and as a collection, and the BUCAdex.
 */
@SuppressWarnings("deprecation")
public class BucaMainTabActivity extends FragmentActivity {

	/**
	 * Page positions. Position 3 falls to getItem's default branch and is the BUCAdex page.
	 */
	private static final int CAPTURE_TAB = 0;
	private static final int CONTACTS_LIST_TAB = 1;
	private static final int CONTACTS_COLLECTION_TAB = 2;
	/**
	 * Request code for LeftMenuActivity. ContactsListFragment.USER_VIEW must have another value,
	 * or the switch in onActivityResult would not compile.
	 */
	private static final int LEFT_PANEL_MENU = 0;

	/**
	 * Static, so it holds the pager of the most recently created activity.
	 */
	public static BucaViewPager mViewPager;

	private SharedPreferences pref;
	private LayoutInflater inflater;
	private TextView actionTitle;
	private ActionBar actionBar;
	/**
	 * Its length of 4 sets getCount. An entry stays null until instantiateItem has run for that
	 * page, which is why callers check it first.
	 */
	private Fragment[] pages = new Fragment[4];

	/** A ViewPager whose paging by swipe is off while isSwipe is false. */
	public static class BucaViewPager extends ViewPager {

		public boolean isSwipe = true;

		public BucaViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// Returning false while isSwipe is false keeps the pager from taking touches, so child
			// views get them and no swipe changes the page.
			return isSwipe && super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return isSwipe && super.onTouchEvent(event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (!CompatibilityUtil.isTablet(getContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.actionbar2, null);
		actionTitle = (TextView) v.findViewById(R.id.title);
		actionTitle.setText(R.string.app_name);
		v.findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prepares the slide-out with 50 dp and direction 1 before the menu starts for a
				// result. overridePendingTransition(0, 0) turns off the default window animation.
				slideoutPrepare(50, 1);
				Intent intent = new Intent(getContext(), LeftMenuActivity.class);
				startActivityForResult(intent, LEFT_PANEL_MENU);
				overridePendingTransition(0, 0);
			}
		});

		v.findViewById(R.id.right_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same preparation with direction 2 for the local BUCAs panel, which is
				// started without expecting a result.
				slideoutPrepare(50, 2);
				Intent intent = new Intent(getContext(), LocalBucasActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		mViewPager = (BucaViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet.
		// instantiateItem runs every time a page is attached, so pages also picks up fragments the
		// manager restored.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case CAPTURE_TAB:
					return new CaptureFragment();
				case CONTACTS_LIST_TAB:
					return new ContactsListFragment();
				case CONTACTS_COLLECTION_TAB:
					return new ContactsCollectionFragment();
				default:
					return new BucadexFragment();
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				pages[position] = (Fragment) super.instantiateItem(container, position);
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Titles come from the start_main_tabs array, which needs at least four entries.
				return getResources().getStringArray(R.array.start_main_tabs)[position];
			}
		});
		// The screen opens on the contacts list, not on the first page.
		mViewPager.setCurrentItem(CONTACTS_LIST_TAB);
	}

	/** A new MyBUCA profile was chosen (extra "change_profile"): the contacts reload for it. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		if (intent.getBooleanExtra("change_profile", false)) {
			// Only pages that exist and already have a view are reloaded; the others are left
			// alone.
			if (pages[CONTACTS_LIST_TAB] != null && pages[CONTACTS_LIST_TAB].getView() != null) {
				((ContactsListFragment) pages[CONTACTS_LIST_TAB]).getContactList();
			}
			if (pages[CONTACTS_COLLECTION_TAB] != null && pages[CONTACTS_COLLECTION_TAB].getView() != null) {
				((ContactsCollectionFragment) pages[CONTACTS_COLLECTION_TAB]).getContactCollection();
			}
		}
	}

	/** CameraPreview of the capture tab asks to focus on a touched area. */
	public void setFocus(Rect tfocusRect, MotionEvent event, Camera.Parameters para) {
		((CaptureFragment) pages[CAPTURE_TAB]).setFocus(tfocusRect, event, para);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ContactsListFragment.USER_VIEW:
			// the contact was opened from the tab on show
			if (resultCode == RESULT_OK && data != null) {
				// The result goes to the fragment that pages holds for the current position. For
				// the capture or BUCAdex page nothing happens.
				Fragment fragment = pages[mViewPager.getCurrentItem()];
				Users user = data.getExtras().getParcelable("user");
				if (fragment instanceof ContactsListFragment) {
					// A "delete" extra removes the contact by ID. Otherwise the list fragment
					// handles the result itself, and the collection fragment is updated with the
					// returned user.
					if (data.getBooleanExtra("delete", false)) {
						((ContactsListFragment) fragment).removeUserViewData(user.ID);
					} else {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				} else if (fragment instanceof ContactsCollectionFragment) {
					if (data.getBooleanExtra("delete", false)) {
						((ContactsCollectionFragment) fragment).removeUserViewData(user.ID);
					} else {
						((ContactsCollectionFragment) fragment).onUpdateContact(user);
					}
				}
			}
			break;
		case LEFT_PANEL_MENU:
			if (resultCode == RESULT_OK) {
				// LeftMenuActivity.onItemSelected always attaches item_index together with
				// RESULT_OK.
				int index = data.getExtras().getInt("item_index");
				Intent intent = new Intent();
				// These flags bring an existing instance of the target screen to the front instead
				// of starting another.
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				switch (index) {
				case 0: // SETTINGS
					intent.setClass(getContext(), SettingsActivity.class);
					startActivity(intent);
					break;
				case 1: // GO PREMIUM
					intent.setClass(getContext(), PremiumFeaturesActivity.class);
					startActivity(intent);
					break;
				case 2: // MY BUCA PROFILE
					// With one profile, which is also the default when nothing is stored, the list
					// is not opened and item 2 does nothing.
					if (pref.getInt("mybuca_length", 1) != 1) { // more mybuca profile
						intent.setClass(getContext(), MyBucaProfileListActivity.class);
						startActivity(intent);
					}
					break;
				case 3: // TICKER BOARD
					intent.setClass(getContext(), TickerBoardActivity.class);
					startActivity(intent);
					break;
				case 4: // TAGS
					intent.setClass(getContext(), TagsActivity.class);
					startActivity(intent);
					break;
				case 5: // PENDING
					intent.setClass(getContext(), PendingActivity.class);
					startActivity(intent);
					break;
				case 6: // INVITED
					intent.setClass(getContext(), InvitedListActivity.class);
					startActivity(intent);
					break;
				}
			}
			break;
		}
	}

	/** prepare the slide-out of the side menu */
	protected void slideoutPrepare(int dp, int direction) {
		// Converts dp to pixels for this screen, e.g. 50 dp at density 2.0 gives 100 px, cut to an
		// int.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_main_tab_container, (int) px, direction);
	}

	private BucaMainTabActivity getContext() {
		return this;
	}
}
