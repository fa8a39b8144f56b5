/*
 * Checks the search screen and the feeds it opens. A typed term and each category or post-type
 * tile open PostFeed_Activity, whose heading shows what was searched. Results arrive in pages of
 * ten as the list scrolls, a refresh fetches the first page of the same search again, and the up
 * and search items step back through the stack. openSearch reaches the search screen from the
 * feed, searchFor types a term and taps the Search button, and tap waits until the opened feed's
 * first posts have been answered; heading and messages then read that feed.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.Search_Activity;

import diystub.AppDriver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Search by a typed term, a category tile or a post type tile, with paging, refresh and back. */
public class SearchTest extends AppTestBase {

    @Test
    public void typedTermShowsMatchingPostsThatPageRefreshAndGoBack() throws Exception {
        int ann = addUser("Ann", "secret1");
        int bob = addUser("Bob", "secret2");
        // Fifteen messages contain "paint" in some case (fourteen jobs plus "Painted my cupboard
        // doors"), enough for a first page of 10 and a second of 5.
        for (int i = 0; i < 14; i++) {
            addPost(bob, "Paint job " + i, 1);
        }
        addPost(ann, "Painted my cupboard doors", 1);
        addPost(bob, "Garden bench", 1);

        Activity search = openSearch(ann);
        Activity results = searchFor(search, "paint");
        assertEquals("paint", heading(results));
        // The results screen shows an up arrow.
        assertTrue((((AppCompatActivity) results).getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        List<String> first = messages(results);
        assertEquals(10, first.size());
        assertTrue(first.contains("Painted my cupboard doors"));
        assertFalse(first.contains("Garden bench"));

        // scrolled to the end, the next page comes from the server at the offset of the posts held
        NestedScrollView scroll = results.findViewById(R.id.pf_scroll_view);
        // Scrolls so the bottom of the content meets the bottom of the view; 10 held plus 5
        // fetched gives 15.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(AppDriver.waitFor(() -> list(results).getAdapter().getItemCount() == 15));
        List<String> paged = messages(results);
        // Fifteen distinct messages show that the second page did not repeat any of the first.
        assertEquals(15, new HashSet<>(paged).size());
        assertTrue(paged.contains("Paint job 0"));
        assertFalse(paged.contains("Garden bench"));

        // a refresh asks for the first page of the same search again
        addPost(bob, "Paint spray", 1);
        addPost(bob, "Fresh wood", 1);
        shadowOf(results).clickMenuItem(R.id.action_refresh);
        assertTrue(AppDriver.waitFor(() -> messages(results).contains("Paint spray")));
        // The refresh replaces the list with a first page of 10, not the 15 held before it; "Fresh
        // wood" does not match.
        assertEquals(10, list(results).getAdapter().getItemCount());
        assertFalse(messages(results).contains("Fresh wood"));
        assertEquals("paint", heading(results));

        // the up arrow goes back to the search screen, whose up arrow goes back to the feed
        shadowOf(results).setIsTaskRoot(false); // started over the feed and the search screen
        shadowOf(results).clickMenuItem(android.R.id.home);
        assertTrue(results.isFinishing());
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertTrue(search.isFinishing());
    }

    @Test
    public void eachTileOpensItsFeedUnderItsHeading() throws Exception {
        int ann = addUser("Ann", "secret1");
        addPost(ann, "Kitchen worktop from pallets", 1);
        addPost(ann, "A new fridge door", 1);
        addPost(ann, "Garden bench", 1);
        addPost(ann, "Which saw?", 2);
        addPost(ann, "Sofa before and after", 3);
        addPost(ann, "Best lamp?", 4);
        addPost(ann, "Shed doors", 4);

        Activity search = openSearch(ann);
        // tile and caption give the same search; a category matches any of its keywords
        Activity kitchen = tap(search, R.id.s_kitchen_btn);
        assertEquals("searchCat, Kitchen,  cupboard,  worktop,  dining,  cook,  cooker,  fridge,  freezer",
                kitchen.getIntent().getStringExtra("search"));
        assertEquals("Category: Kitchen", heading(kitchen));
        assertEquals(2, list(kitchen).getAdapter().getItemCount());
        Activity garden = tap(search, R.id.s_garden_txt);
        assertEquals("Category: Garden", heading(garden));
        assertEquals(2, list(garden).getAdapter().getItemCount());

        // Type tiles match by post type: one post of type 2, one of type 3 and two of type 4.
        Activity questions = tap(search, R.id.s_question_txt);
        assertEquals("Questions", heading(questions));
        assertEquals(1, list(questions).getAdapter().getItemCount());
        assertTrue(AppDriver.visibleTexts(questions).contains("Which saw?"));
        Activity tips = tap(search, R.id.s_tips_btn);
        assertEquals("Before and After", heading(tips));
        assertEquals(1, list(tips).getAdapter().getItemCount());
        Activity polls = tap(search, R.id.s_polls_btn);
        assertEquals("Poll", heading(polls));
        assertEquals(2, list(polls).getAdapter().getItemCount());

        // a type feed's refresh keeps to its type
        addPost(ann, "Paint or paper?", 4);
        addPost(ann, "Paint job", 1);
        shadowOf(polls).clickMenuItem(R.id.action_refresh);
        assertTrue(AppDriver.waitFor(() -> list(polls).getAdapter().getItemCount() == 3));
        assertEquals("Poll", heading(polls));
    }

    @Test
    public void aTermMatchingNothingGivesAnEmptyFeedAndNoTermTheMainFeed() throws Exception {
        int ann = addUser("Ann", "secret1");
        addPost(ann, "Kitchen worktop", 1);
        addPost(ann, "Garden bench", 1);

        Activity search = openSearch(ann);
        // The latest dialog before the search; assertSame below shows that the empty result opened
        // no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        Activity none = searchFor(search, "zzz");
        assertEquals("zzz", heading(none));
        assertEquals(0, list(none).getAdapter().getItemCount());
        // An empty result is not a failure, so the retry text stays hidden.
        assertEquals(View.GONE, none.findViewById(R.id.failed_retry_txt).getVisibility());
        assertSame(shown, ShadowDialog.getLatestDialog());

        // the search item on a result list goes back instead of stacking another search screen
        shadowOf(none).setIsTaskRoot(false);
        shadowOf(none).clickMenuItem(R.id.search);
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());

        // an empty term is no search: the main feed with every post and no heading
        Activity all = searchFor(search, "");
        assertEquals(View.GONE, all.findViewById(R.id.pf_searched_txt).getVisibility());
        assertEquals(2, list(all).getAdapter().getItemCount());
    }

    private Activity openSearch(int userId) {
        Activity feed = startAs(userId);
        shadowOf(feed).clickMenuItem(R.id.search);
        Intent next = AppDriver.nextStarted();
        assertEquals(Search_Activity.class.getName(), next.getComponent().getClassName());
        return AppDriver.start(next);
    }

    /** Types the term and presses the Search button. */
    private Activity searchFor(Activity search, String term) {
        ((EditText) search.findViewById(R.id.s_search_txt)).setText(term);
        for (View view : search.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && "Search".contentEquals(((TextView) view).getText())) {
                return tap(search, view.getId() == View.NO_ID ? view : null);
            }
        }
        throw new AssertionError("no Search button");
    }

    private Activity tap(Activity search, int id) {
        return tap(search, search.findViewById(id));
    }

    /** Taps the view and shows the feed it opens once the server has answered for its first posts. */
    private Activity tap(Activity search, View view) {
        view.performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(PostFeed_Activity.class.getName(), next.getComponent().getClassName());
        Activity feed = AppDriver.start(next);
        assertTrue(AppDriver.waitForBackgroundWork());
        return feed;
    }

    private static RecyclerView list(Activity feed) {
        return feed.findViewById(R.id.post_feed_list);
    }

    /**
     * Asserts that the heading is visible and returns its text trimmed.
     */
    private static String heading(Activity feed) {
        TextView heading = feed.findViewById(R.id.pf_searched_txt);
        assertEquals(View.VISIBLE, heading.getVisibility());
        return heading.getText().toString().trim();
    }

    /**
     * Reads only the cards attached to the list, not every adapter item.
     */
    private static List<String> messages(Activity feed) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(feed);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.post_message)).getText().toString());
        }
        return texts;
    }
}
