/*
 * Robolectric tests for the directory search screen, opened by URL with a dirId and an optional
 * fixed query q. open() waits for the search bar, and type() enters text into it. Requests to
 * /directory on the StandIn server are counted to check how many config loads and searches
 * happened. The DirectoryHandler's PAGE_SIZE and forgetPages drive the paging test. Recents are
 * checked per directory and across launches.
 */
package org.valrivik.plugin.directory;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.valrivik.standin.DirectoryHandler;
import org.valrivik.testing.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.clickMenu;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Rule
    public StandIn standIn = new StandIn();

    private static Activity open(String query) {
        Activity activity = launchUrl("valrivik://directory.plugin.valrivik.org/search?" + query);
        // The search bar wrapper becomes visible once the screen is ready for typing.
        waitFor(() -> activity.findViewById(R.id.sdk_search_bar_wrapper).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Only sets the text. Callers wait for the results the change triggers.
     */
    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.sdk_search_bar_input_text)).setText(text);
    }

    /**
     * Counts every /directory request, config loads included, so callers compare counts before and
     * after an action.
     */
    private static long searches(StandIn standIn) {
        return standIn.server.requests().stream().filter(r -> r.path.equals("/directory")).count();
    }

    @Test
    public void configSetsTitleHintPinnedItemsAndButtons() {
        Activity places = open("dirId=places");
        assertTrue(shows(places, "Places"));
        assertEquals("Search places", ((EditText) places.findViewById(R.id.sdk_search_bar_input_text)).getHint().toString());
        // The places config supplies pinned items under "Popular".
        assertTrue(shows(places, "Popular") && shows(places, "Library") && shows(places, "Cafeteria"));

        Activity people = open("dirId=people");
        clickMenu(people, "Help");
        assertEquals("https://www.valrivik.example/help", shadowOf(people).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchShowsResultsWithThumbnailsOrNoResults() {
        Activity people = open("dirId=people");
        type(people, "computer");
        // "computer" matches Alice Martin and Gina Moretti but not Bruno Keller. Their thumbnails
        // must then be fetched from /raw-directory.
        waitFor(() -> shows(people, "Alice Martin") && shows(people, "Gina Moretti"));
        assertFalse(shows(people, "Bruno Keller"));
        waitFor(() -> standIn.server.requests().stream().anyMatch(r -> r.path.equals("/raw-directory")));

        type(people, "nobody");
        waitFor(() -> shows(people, "No results found"));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void loadMoreAppendsTheNextPageAndAStaleCookieRestarts() {
        Activity people = open("dirId=people");
        type(people, "e");
        RecyclerView list = findList(people.getWindow().getDecorView());
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // The first page fills the list with PAGE_SIZE results plus two more items.
        assertEquals(DirectoryHandler.PAGE_SIZE + 2, list.getAdapter().getItemCount());
        long before = searches(standIn);

        ((DirectoryHandler) standIn.server.handler("directory")).forgetPages();
        // After forgetPages, scrolling to the end asks for more, and the server rejects the old
        // page cookie. The screen restarts from the first page and then loads the next, ending at
        // nine items.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> list.getAdapter().getItemCount() == 9);
        // The stale page, the first page again, then the next page
        assertEquals(before + 3, searches(standIn));
    }

    @Test
    public void openedEntriesBecomeRecentsThatCanBeRemovedOrCleared() {
        Activity people = open("dirId=people");
        type(people, "alice");
        waitFor(() -> shows(people, "Alice Martin"));
        click(people, "Alice Martin");
        assertEquals("https://people.valrivik.example/p1", shadowOf(people).getNextStartedActivity().getDataString());
        type(people, "bruno");
        waitFor(() -> shows(people, "Bruno Keller"));
        click(people, "Bruno Keller");

        type(people, "");
        waitFor(() -> shows(people, "Recent") && shows(people, "Alice Martin") && shows(people, "Bruno Keller"));
        RecyclerView list = findList(people.getWindow().getDecorView());
        // Position 1 holds Bruno Keller, the entry opened last. Removing it leaves Alice Martin,
        // and "Clear all" then removes the whole Recent section.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.directory_2_search_title_remove).performClick();
        waitFor(() -> !shows(people, "Bruno Keller") && shows(people, "Alice Martin"));
        click(people, "Clear all");
        waitFor(() -> !shows(people, "Alice Martin") && !shows(people, "Recent"));

        Activity places = open("dirId=places");
        // Recents are kept per directory, so places shows none.
        assertFalse(shows(places, "Recent"));
    }

    @Test
    public void fixedQuerySearchesOnceAndKeepsNoRecents() {
        // A fixed q searches once and disables the input. Opening a result from it must not add a
        // recent to people.
        Activity fixed = open("dirId=people&q=physics");
        waitFor(() -> shows(fixed, "Bruno Keller"));
        assertFalse(fixed.findViewById(R.id.sdk_search_bar_input_text).isEnabled());
        click(fixed, "Bruno Keller");

        Activity people = open("dirId=people");
        assertFalse(shows(people, "Bruno Keller"));
    }

    @Test
    public void refreshBroadcastReloadsTheConfig() {
        open("dirId=people");
        // Baseline count of /directory requests taken before the refresh URL is opened.
        long configs = standIn.server.requests().stream().filter(r -> r.path.equals("/directory")).count();
        app().openUrl(app(), "valrivik://directory.plugin.valrivik.org/refreshDirectory?dirId=people");
        waitFor(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/directory")).count() > configs);
        // The refresh URL reloads the config without starting any activity.
        assertTrue(shadowOf(app()).peekNextStartedActivity() == null);
    }

    /**
     * Depth-first, pre-order search that returns the first RecyclerView found, or null.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
