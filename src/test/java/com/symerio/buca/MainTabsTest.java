/*
 * Robolectric tests of the main tab screens and the cover-flow slider, each seeding the backend
 * through Backend.call before starting the activity. contacts() syncs named contacts into the
 * signed-in profile, page() finds the root view of a tab's fragment, names() reads the contact
 * rows of an adapter, and touch() presses a view. When a test must see a screen before its data
 * arrives, it holds the background work with holdBackground, checks the adapter is still empty
 * after backgroundDone, and only then polls with waitUntil for the loaded rows.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.symerio.buca.backend.Backend;
import com.symerio.buca.customview.CoverFlow;
import com.symerio.buca.fragments.BucadexFragment;
import com.symerio.buca.fragments.ContactsCollectionFragment;
import com.symerio.buca.fragments.ContactsListFragment;
import com.symerio.buca.model.Users;

import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The contacts list, the contacts collection, the directory and the cover-flow slider. */
public class MainTabsTest extends BucaTestBase {

	/** Puts contacts with these names into the signed-in profile on the backend, in this order. */
	void contacts(String... names) throws Exception {
		JSONArray arr = new JSONArray();
		for (String n : names)
			arr.put(new JSONObject().put("name", n));
		// Depends on me, so it must run after signedIn. The email and the JSON array go through
		// URLEncoder because characters such as @, quotes and braces would break the query string;
		// the profile id is sent as is.
		Backend.call("action=sync_device_contact&email=" + URLEncoder.encode(me.getString("email"), "UTF-8") + "&profile_id=" + me.getString("profile_id")
				+ "&contact_array=" + URLEncoder.encode(arr.toString(), "UTF-8"));
	}

	/**
	 * Searches only the fragments already added to the support FragmentManager, so the tests for
	 * later tabs select the pager item first; the AssertionError names the missing fragment type
	 * rather than failing later on a null view.
	 */
	static View page(BucaMainTabActivity tabs, Class<? extends Fragment> type) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f.getView();
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	static String names(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		// Starts at position 1, skipping the row the adapter keeps at position 0 (13 contacts give
		// a count of 14), and puts a comma after every name but the last: a count of 3 gives items
		// 1 and 2 as "A,B", and a count of 0 or 1 gives an empty string.
		for (int i = 1; i < adapter.getCount(); i++)
			sb.append(((Users) adapter.getItem(i)).fullName).append(i + 1 < adapter.getCount() ? "," : "");
		return sb.toString();
	}

	/**
	 * Callers pass either a dialog title or a message text.
	 */
	static AlertDialog dialog(String text) {
		return CaptureTest.dialog(text);
	}

	static void touch(View v, float y) {
		long t = SystemClock.uptimeMillis();
		// Sends only an ACTION_DOWN at x = 1 and the given y, with equal down and event times and
		// no meta state; no ACTION_UP follows, so the view must act on the press itself.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
	}

	@Test
	public void contactsListSortsByNameRecentOrTagAndOpensAContact() throws Exception {
		signedIn("Eve Hart");
		// Thirteen names in alphabetical order, so the alphabetical and the most-recent sorts come
		// out as exact reverses of each other.
		contacts("Adam", "Bob", "Cora", "Dina", "Elle", "Finn", "Gus", "Hana", "Ivo", "Jon", "Kim", "Mia", "Zoe");
		String tag = new JSONObject(Backend.call("action=add_tags&email=" + me.getString("email") + "&tag_name=Aaa")).getString("tag_id");
		JSONArray all = approved().getJSONArray("contact_list");
		// Tags the contact at index 11, the twelfth name passed above, which the tag sort later
		// lists ahead of all the others.
		Backend.call("action=assign_contact_tags&contact_id=" + all.getJSONObject(11).getString("contact_id") + "&tag_id=" + tag);

		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		StickyListHeadersListView list = page(tabs, ContactsListFragment.class).findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 14);
		assertEquals("Adam,Bob,Cora,Dina,Elle,Finn,Gus,Hana,Ivo,Jon,Kim,Mia,Zoe", names(list.getAdapter()));
		View sideBar = page(tabs, ContactsListFragment.class).findViewById(R.id.sideBar);
		assertEquals(View.VISIBLE, sideBar.getVisibility());
		// Pressing the bottom edge of the side bar must scroll the list away from its first row.
		touch(sideBar, sideBar.getHeight() - 1);
		waitUntil(() -> list.getFirstVisiblePosition() > 0);

		list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.sortbyview).performClick();
		// Held across the menu choice so the check below sees the adapter already emptied by the
		// new sort while its re-sorted rows are not yet delivered.
		CompletableFuture<Void> hold = holdBackground();
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.by_most_recently_menu));
		backgroundDone(hold); // the shown list changes only on the UI thread
		assertEquals(0, list.getAdapter().getCount());
		waitUntil(() -> names(list.getAdapter()).startsWith("Zoe,"));
		// The most-recent order is the reverse of the order the contacts were synced in.
		assertEquals("Zoe,Mia,Kim,Jon,Ivo,Hana,Gus,Finn,Elle,Dina,Cora,Bob,Adam", names(list.getAdapter()));
		assertEquals(View.GONE, sideBar.getVisibility());

		list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.sortbyview).performClick();
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.by_hash_menu));
		// The tag sort lists the tagged contact first and the rest alphabetically.
		waitUntil(() -> names(list.getAdapter()).startsWith("Mia,"));
		assertEquals("Mia,Adam,Bob,Cora,Dina,Elle,Finn,Gus,Hana,Ivo,Jon,Kim,Zoe", names(list.getAdapter()));

		// Position 1 is the first contact, since position 0 is the extra row; the contact opened
		// must be the one the tag sort put first.
		list.getWrappedList().performItemClick(null, 1, 0);
		Intent opened = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Mia", ((Users) opened.getParcelableExtra("user")).fullName);
	}

	@Test
	public void sideBarPassesOverAContactWithoutAName() throws Exception {
		signedIn("Ina Blank");
		contacts("Adam", "Bob", "Cora", "Dina", "Elle", "Finn", "Gus", "Hana", "Ivo", "Jon", "Kim", "Zoe");
		String adam = approved().getJSONArray("contact_list").getJSONObject(0).getString("contact_id");
		// Clears the first contact's name, so the side bar must get past a contact with an empty
		// name when it jumps.
		Backend.call("action=update_contact_generic_profile&contact_id=" + adam + "&name=");
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		StickyListHeadersListView list = page(tabs, ContactsListFragment.class).findViewById(R.id.listview);
		// Twelve contacts plus the extra row at position 0.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 13);
		View sideBar = page(tabs, ContactsListFragment.class).findViewById(R.id.sideBar);
		touch(sideBar, sideBar.getHeight() - 1);
		waitUntil(() -> list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void collectionTagsAndNotesTheSelectedContacts() throws Exception {
		signedInWithAmpersand("Fay Lin");
		contacts("Ann", "Ben", "Cid");
		CompletableFuture<Void> hold = holdBackground();
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		// Shows tab 2 so that page() below finds the collection fragment.
		BucaMainTabActivity.mViewPager.setCurrentItem(2);
		View page = page(tabs, ContactsCollectionFragment.class);
		ViewGroup grid = page.findViewById(R.id.gridview);
		backgroundDone(hold);
		assertEquals(0, ((AdapterView<?>) grid).getAdapter().getCount());
		waitUntil(() -> grid.getChildCount() == 3);
		// Presses the check boxes of the first and third contacts, selecting them for the tag.
		touch(grid.getChildAt(0).findViewById(R.id.sel_checkbox), 1);
		touch(grid.getChildAt(2).findViewById(R.id.sel_checkbox), 1);

		page.findViewById(R.id.assign_tag).performClick();
		// The positive button of the tag picker opens the create-tag dialog; once the tag exists,
		// the picker opens again with the new tag at item 1.
		dialog(context.getString(R.string.select_tag_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog create = dialog(context.getString(R.string.create_tag_dialog_title));
		((EditText) shadowOf(create).getView()).setText("Clients");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "New tag created".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(dialog(context.getString(R.string.select_tag_dialog_title))).clickOnItem(1);
		dialog("Tag assigned successfully.");
		// the collection reloads, and the selection with it
		waitUntil(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE && grid.getChildCount() == 3);
		// The reload has cleared the selection, so this press selects only the third contact and
		// the note below goes to it alone, as the final checks on notes show.
		touch(grid.getChildAt(2).findViewById(R.id.sel_checkbox), 1);

		page.findViewById(R.id.notes_btn).performClick();
		AlertDialog note = dialog("Add note");
		((EditText) ((ViewGroup) shadowOf(note).getView()).getChildAt(0)).setText("Met at the fair");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("Note added successfully.");

		// another selection (Ben): the create-tag dialog opened again and cancelled, then "No Tags" picked
		dialog("Tag assigned successfully.").dismiss();
		// Pressing the third box again deselects it, leaving only the second contact selected;
		// cancelling the create-tag dialog returns to the picker, where item 0 assigns no tag.
		touch(grid.getChildAt(2).findViewById(R.id.sel_checkbox), 1);
		touch(grid.getChildAt(1).findViewById(R.id.sel_checkbox), 1);
		page.findViewById(R.id.assign_tag).performClick();
		dialog(context.getString(R.string.select_tag_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(context.getString(R.string.create_tag_dialog_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(dialog(context.getString(R.string.select_tag_dialog_title))).clickOnItem(0);
		dialog("Tag assigned successfully.");

		String email = URLEncoder.encode(me.getString("email"), "UTF-8");
		// The test takes the tag at index 1 of the account's tags as the one created above.
		JSONArray tagged = new JSONArray(Backend.call("action=get_tags&email=" + email));
		JSONArray clients = new JSONArray(Backend.call("action=get_contact_tagwise&email=" + email + "&tag_id="
				+ tagged.getJSONObject(1).getString("tag_id")));
		// Only the first and third contacts carry the tag, so the second pick left the second
		// contact out.
		assertEquals(2, clients.length());
		assertEquals("Ann", clients.getJSONObject(0).getString("name"));
		assertEquals("Cid", clients.getJSONObject(1).getString("name"));
		assertEquals("", clients.getJSONObject(0).getString("notes"));
		assertEquals("Met at the fair", clients.getJSONObject(1).getString("notes"));
	}

	/**
	 * Runs with the hdpi qualifier, so the text size check below compares against the dimension
	 * resolved for that density.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void directoryListsSearchesAndAddsAFoundUser() throws Exception {
		JSONObject other = account("Gil Moss");
		signedIn("Hal Pike");
		CompletableFuture<Void> hold = holdBackground();
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		BucaMainTabActivity.mViewPager.setCurrentItem(3);
		View page = page(tabs, BucadexFragment.class);
		AdapterView<?> grid = page.findViewById(R.id.gridview);
		backgroundDone(hold);
		assertEquals(0, grid.getAdapter().getCount());
		String id = other.getString("user_id");
		// Polls until the other account's user id appears among the directory items; the grid may
		// hold other accounts as well.
		waitUntil(() -> {
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (id.equals(((Users) grid.getAdapter().getItem(i)).ID))
					return true;
			return false;
		});

		EditText search = page.findViewById(R.id.search);
		// A term made unique with System.nanoTime, so the search finds nobody and leaves the grid
		// empty.
		search.setText("nobody-" + System.nanoTime());
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> "No results found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid.getAdapter().getCount());

		search.setText(other.getString("buca_id"));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Gil Moss", ((Users) grid.getAdapter().getItem(0)).fullName);
		waitUntil(() -> grid.getChildCount() == 1);
		// On hdpi, the single result's name uses grid_card_default_text_size_3, compared within
		// 0.01 pixels.
		assertEquals(context.getResources().getDimension(R.dimen.grid_card_default_text_size_3),
				((TextView) grid.getChildAt(0).findViewById(R.id.name)).getTextSize(), 0.01f);
		grid.getChildAt(0).findViewById(R.id.add).performClick();
		dialog("Contact added successfully.");
		assertTrue(Backend.lastOverHttps("get_bucaprofileplan") && Backend.lastOverHttps("add_usercontact_search"));

		JSONArray mine = approved().getJSONArray("contact_list");
		assertEquals(1, mine.length());
		assertEquals("Gil Moss", mine.getJSONObject(0).getString("name"));
	}

	@Test
	public void sliderShowsTheCoverFlowAndOpensTheDetails() {
		// Runs without signing in or seeding the backend, yet the cover flow holds four items.
		ContactListActivity slider = start(ContactListActivity.class, new Intent(context, ContactListActivity.class)
				.putExtra("list_type", "slider"));
		CoverFlow flow = slider.findViewById(R.id.contact_slider);
		assertEquals(4, flow.getAdapter().getCount());
		TextView name = slider.findViewById(R.id.full_name);
		flow.setSelection(2);
		waitUntil(() -> "Full Name : 2".equals(name.getText().toString()));
		flow.performItemClick(flow.getSelectedView(), 2, 2);
		assertEquals(ContactDetailsActivity.class.getName(), shadowOf(slider).getNextStartedActivity().getComponent().getClassName());
		// a list type without a fragment of its own opens an empty screen
		assertEquals(0, ((ViewGroup) start(ContactListActivity.class, new Intent(context, ContactListActivity.class)
				.putExtra("list_type", "list")).findViewById(R.id.list_container)).getChildCount());
	}
}
