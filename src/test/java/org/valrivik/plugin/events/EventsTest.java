/*
 * Exercises the events plugin end to end under Robolectric. Each test opens screens by app URL
 * against the StandIn rule's local server, then drives views and checks what is shown or which
 * requests the server recorded. The pool() helper opens event pool 1 and waits for its first card,
 * so later steps never act on an empty list. poolRequests() counts recorded requests whose path
 * ends with "/events", and tests compare it with an earlier snapshot to detect page loads and
 * reloads. find() walks the view tree to reach the list, the swipe layout or the search field,
 * none of which can be clicked by text.
 */
package org.valrivik.plugin.events;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valrivik.standin.EventsHandler;
import org.valrivik.testing.StandIn;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.clickMenu;
import static org.valrivik.testing.StandIn.launchNextStarted;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Waits for the "Jazz night" card before returning. The ticket test calls this a second time
     * so the pool is fetched again after the server's response header changes.
     */
    private static Activity pool() {
        Activity pool = launchUrl("valrivik://events.plugin.valrivik.org/pool?eventPoolId=1");
        waitFor(() -> shows(pool, "Jazz night"));
        return pool;
    }

    private long poolRequests() {
        // Uses endsWith rather than equals, so prefixed paths such as "/staff/events" are counted
        // along with "/events".
        return standIn.server.requests().stream().filter(r -> r.path.endsWith("/events")).count();
    }

    /**
     * Depth-first search that returns the first view of the class that is shown; isShown() is
     * false when the view or any ancestor is not visible, so hidden copies are passed over.
     * Returns null when nothing matches, for example the search field while its row is scrolled
     * away, which is why callers wait for a non-null result.
     */
    private static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view) && view.isShown()) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void poolShowsCategoriesAsTabsWithCards() {
        Activity pool = pool();
        // Both the tab titles and the section headers must be present before the Sport tab is
        // clicked and its cards load.
        assertTrue(shows(pool, "Campus events") && shows(pool, "This week") && shows(pool, "Sport"));
        click(pool, "Sport");
        waitFor(() -> shows(pool, "Football match"));

        // The https app link with categId=sport opens the same pool directly on the Sport
        // category, and the server must have received it on the "/staff/events" path.
        Activity link = launchUrl("https://app-links.example/staff/pool?eventPoolId=1&categId=sport");
        waitFor(() -> shows(link, "Football match"));
        assertTrue(standIn.server.requests().stream().anyMatch(r -> r.path.equals("/staff/events")));
    }

    /**
     * The 480dp screen height means the list has to be scrolled to reach its last item and the
     * loader there.
     */
    @Test
    @Config(qualifiers = "h480dp")
    public void pullToRefreshAndLoadMore() throws Exception {
        Activity pool = pool();
        RecyclerView list = find(pool.getWindow().getDecorView(), RecyclerView.class);
        // Snapshot taken after the first page, so the checks below count only the extra page
        // requests and the refresh.
        long before = poolRequests();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling to the last position asks for the next page; the wait ends once a later card
        // shows or two more requests have been made.
        waitFor(() -> shows(pool, "Registration desk") || poolRequests() > before + 1);
        // The second page moves the loader down; at the end of the list again, it asks for the third
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // The scroll sits inside the condition, so every check re-scrolls to the current last
            // item, which moves as pages arrive. Equality rather than > ties the check to exactly
            // pages two and three.
            return poolRequests() == before + 2;
        });

        SwipeRefreshLayout refresh = find(pool.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection and invoked directly, as a completed pull gesture would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh must add a request beyond the two paged ones counted above.
        waitFor(() -> poolRequests() > before + 2);
    }

    @Test
    public void searchFiltersTheCardsOfThePool() {
        Activity pool = pool();
        // The list scrolled to its end and back binds the search row to another field, which filters too
        RecyclerView list = find(pool.getWindow().getDecorView(), RecyclerView.class);
        // The first visible search field is kept so it can be compared with the one bound after
        // scrolling away and back.
        EditText first = find(pool.getWindow().getDecorView(), EditText.class);
        waitFor(() -> {
            // The last index is read again on every check, because the list grows while pages
            // load, until the final card shows.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return shows(pool, "Registration desk");
        });
        list.scrollToPosition(0);
        // After returning to the top, the search row is bound again; find returns null until that
        // row is shown.
        waitFor(() -> find(pool.getWindow().getDecorView(), EditText.class) != null);
        EditText field = find(pool.getWindow().getDecorView(), EditText.class);
        // assertNotSame proves the row now holds a different EditText instance, so filtering is
        // tested through a rebound field.
        assertNotSame(first, field);
        // "hall" must keep the matching card and drop one that does not match.
        field.setText("hall");
        waitFor(() -> shows(pool, "Career fair") && !shows(pool, "Jazz night"));

        ((EditText) find(pool.getWindow().getDecorView(), EditText.class)).setText("choir");
        waitFor(() -> shows(pool, "Choir rehearsal") && !shows(pool, "Jazz night"));
        ((EditText) find(pool.getWindow().getDecorView(), EditText.class)).setText("nothing like this");
        // A query that matches nothing replaces the cards with the empty-result message.
        waitFor(() -> shows(pool, "No event matches your search"));

        // The tab's view is made again while the tab is kept, and its search bar still filters
        Fragment tab = ((FragmentActivity) pool).getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .filter(f -> f instanceof org.valrivik.plugin.events.android.EventPoolTabFragment && f.isResumed())
                .findFirst().get();
        // The visible tab is the resumed EventPoolTabFragment among the child fragments of the
        // top-level fragments. Detaching and reattaching it through its own manager destroys and
        // rebuilds its view while the fragment object stays; commitNow applies each step at once
        // so the next lookup sees the new view.
        tab.requireFragmentManager().beginTransaction().detach(tab).commitNow();
        tab.requireFragmentManager().beginTransaction().attach(tab).commitNow();
        // Typing must wait until the rebuilt view shows its search field.
        waitFor(() -> find(pool.getWindow().getDecorView(), EditText.class) != null);
        ((EditText) find(pool.getWindow().getDecorView(), EditText.class)).setText("choir");
        waitFor(() -> shows(pool, "Choir rehearsal") && !shows(pool, "Jazz night"));
    }

    @Test
    public void tagFilterFromTheTreeAndItsRemoval() {
        Activity pool = pool();
        clickMenu(pool, "Filter");
        // The Filter menu opens a dialog, and "Topics" opens a second level whose tags appear
        // asynchronously, hence the wait for "Talks".
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Topics");
        Dialog level = ShadowDialog.getLatestDialog();
        waitFor(() -> StandIn.texts(level.getWindow().getDecorView()).contains("Talks"));
        click(level.getWindow().getDecorView(), "Talks");
        // Picking the tag filters the pool while the dialog is still open.
        waitFor(() -> shows(pool, "Robotics talk") && !shows(pool, "Jazz night"));
        // Dismissing the dialog keeps the filter, which is announced by a banner with a Remove
        // action.
        level.dismiss();

        assertTrue(shows(pool, "Filtering by Talks"));
        // Remove clears the filter, and the card that the filter hid comes back.
        click(pool, "Remove");
        waitFor(() -> shows(pool, "Jazz night"));
    }

    @Test
    public void cardOpensTheEventOrItsLink() {
        Activity pool = pool();
        click(pool, "Jazz night");
        // A card without a link starts the event screen, which must show the event's description.
        Activity item = launchNextStarted(pool);
        waitFor(() -> shows(item, "All are welcome."));

        click(pool, "Sport");
        waitFor(() -> shows(pool, "Climbing course"));
        click(pool, "Climbing course");
        // A card that carries a link starts an activity whose data is that link instead of the
        // event screen.
        assertEquals("https://sport.valrivik.example/climbing", shadowOf(pool).getNextStartedActivity().getDataString());
    }

    @Test
    public void reminderNeedsAPushTokenAndIsKept() {
        Activity item = launchUrl("valrivik://events.plugin.valrivik.org/item?eventItemId=e1");
        waitFor(() -> shows(item, "All are welcome."));
        click(item, "Remind me");
        // Without a push token, the reminder is refused with a message and the switch stays
        // unchecked.
        waitFor(() -> shows(item, "Notifications are not available on this device"));
        assertFalse(((android.widget.CompoundButton) item.findViewById(R.id.events_2_item_reminder)).isChecked());

        // Once a token is set, the reminder request must carry it in the x-pc-pushnotif-token
        // header.
        app().setPushNotifToken("device-token");
        click(item, "Remind me");
        waitFor(() -> standIn.server.requests().stream().filter(r -> "device-token".equals(r.headers.get("x-pc-pushnotif-token"))).count() > 0);
        // Opening the same event again shows the switch checked, so the reminder state outlives
        // the first screen.
        Activity again = launchUrl("valrivik://events.plugin.valrivik.org/item?eventItemId=e1");
        waitFor(() -> shows(again, "All are welcome."));
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.events_2_item_reminder)).isChecked());
    }

    @Test
    public void refreshBroadcastReloadsThePool() {
        pool();
        long before = poolRequests();
        // Opening the refreshEventPool URL for pool 1 must make the open pool reload, which shows
        // up as a new events request.
        app().openUrl(app(), "valrivik://events.plugin.valrivik.org/refreshEventPool?eventPoolId=1");
        waitFor(() -> poolRequests() > before);
    }

    @Test
    public void ticketFromTheServerIsSentBackAndCanBeRemoved() {
        // Opening event e6 makes the server hand out a ticket, which the app stores and returns
        // from getEventTickets.
        Activity desk = launchUrl("valrivik://events.plugin.valrivik.org/item?eventItemId=e6");
        waitFor(() -> app().getEventTickets() != null);
        assertTrue(app().getEventTickets().contains("MEMBERS-2026"));

        Activity pool = pool();
        // Every pool request after that must send the stored ticket back in the
        // x-pc-events-tickets header.
        waitFor(() -> standIn.server.requests().stream().anyMatch(r -> "MEMBERS-2026".equals(r.headers.get("x-pc-events-tickets"))));
        RecyclerView list = find(pool.getWindow().getDecorView(), RecyclerView.class);
        // The list is scrolled to its end on each check until the card tied to the ticket appears.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return shows(pool, "Members' evening");
        });

        // A response header that names the ticket makes the app drop it, so after the pool loads
        // again no tickets are stored.
        standIn.server.addResponseHeader("X-PC-REMOVE-EVENTS-TICKET", "MEMBERS-2026");
        pool();
        assertNull(app().getEventTickets());
        assertTrue(desk != null && EventsHandler.PAGE_SIZE > 0);
    }
}
