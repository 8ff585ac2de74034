/*
 * Checks how the app reacts to X-PC-* headers the server attaches to its responses.
 * addResponseHeader adds a header to later responses until clearResponseHeaders. launchHome
 * triggers the calls, and each test waits for the visible or stored effect. The cases cover a
 * maintenance error with a button, a banner shown once, a URL to open, switching on location
 * sending, analytics user properties, and a replaced session id. Header values are
 * percent-encoded; the assertions compare against their decoded text.
 */
package org.valrivik.platform.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.testing.StandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ServerHeadersTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void legitimateErrorShowsWithItsButton() {
        standIn.server.addResponseHeader("X-PC-LEGITIMATE-ERROR", "Closed%20for%20maintenance");
        standIn.server.addResponseHeader("X-PC-LEGITIMATE-ERROR-BUTTON",
                "%7B%22label%22%3A%22Details%22%2C%22url%22%3A%22https%3A%2F%2Fwww.valrivik.example%2Fstatus%22%7D");
        Activity home = launchHome();
        waitFor(() -> shows(home, "Closed for maintenance"));
        // The button's label and target URL come from the JSON in the second header. Clicking it
        // starts an activity whose data is that URL.
        click(home, "Details");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.valrivik.example/status", opened.getDataString());
    }

    @Test
    public void genericBannerShowsOnce() {
        standIn.server.addResponseHeader("X-PC-GENERIC-BANNER", "%7B%22id%22%3A%22b1%22%2C%22text%22%3A%22Library%20closes%20at%20noon%22%7D");
        Activity home = launchHome();
        waitFor(() -> shows(home, "Library closes at noon"));
        // When the banner is shown, its id "b1" is recorded in the model. The second launch still
        // receives the same header, but the record stops the banner from appearing again.
        assertTrue(app().getModel().hasMessageAppeared("b1"));

        Activity again = launchHome();
        // Waiting for the home title first makes sure the screen has loaded before the banner's
        // absence is checked.
        waitFor(() -> shows(again, "Campus guide"));
        assertTrue(!shows(again, "Library closes at noon"));
    }

    @Test
    public void openUrlHeaderOpensTheUrl() {
        standIn.server.addResponseHeader("X-PC-OPEN-URL", "https%3A%2F%2Fwww.valrivik.example%2Fnews");
        launchHome();
        waitFor(() -> {
            // Looks at the next activity started anywhere in the application without consuming it.
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && "https://www.valrivik.example/news".equals(next.getDataString());
        });
    }

    @Test
    public void requireLocationMakesTheNextCallsCarryTheLocation() throws Exception {
        // The permission, an enabled GPS provider, and a last known fix at latitude 46.5 are all
        // set before launch, so the app has a location to send.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.5);
        location.setLongitude(6.5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        standIn.server.addResponseHeader("X-PC-REQUIRE-LOCATION", "1");
        Activity home = launchHome();
        waitFor(() -> shows(home, "Campus guide"));
        assertTrue(app().getModel().getLocationSending());
        // With the headers cleared, the second launch's requests can only carry the location
        // because of the stored setting, not because of a fresh header.
        standIn.server.clearResponseHeaders();

        launchHome();
        // Recorded request headers are keyed in lower case here.
        waitFor(() -> standIn.server.requests().stream().anyMatch(r -> r.headers.containsKey("x-pc-location")));
        String sent = standIn.server.requests().stream().filter(r -> r.headers.containsKey("x-pc-location"))
                .findFirst().get().headers.get("x-pc-location");
        // The header value is JSON. The 46.5 set above must come back unchanged, hence a delta of
        // 0.
        assertEquals(46.5, new JSONObject(sent).getDouble("latitude"), 0);
    }

    @Test
    public void userPropertiesReachTheAnalyticsTracker() {
        List<String> logged = new CopyOnWriteArrayList<>();
        // The tree collects every message Timber logs. Timber's planted trees are process-wide,
        // which is why uprootAll runs at the end.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        });
        standIn.server.addResponseHeader("X-PC-GA-SET-USER-PROPERTIES", "%7B%22faculty%22%3A%22science%22%7D");
        launchHome();
        waitFor(() -> logged.contains("Analytics user property faculty=science"));
        Timber.uprootAll();
    }

    @Test
    public void sessionAndRefreshTokenAreStoredPerVariant() throws Exception {
        // Logging in with variant "staff" stores a session and a refresh token for that variant
        // only; the null variant still has no session.
        assertTrue(app().logIn("staff", "student", "secret"));
        String session = app().getSessionId("staff");
        assertTrue(session != null && app().getRefreshToken("staff") != null);
        assertNull(app().getSessionId(null));

        // This header replaces the session of the null variant only. Afterwards that variant holds
        // "renewed" with no refresh token, and the "staff" session is unchanged.
        standIn.server.addResponseHeader("X-PC-UPDATE-SESSID", "renewed");
        Activity home = launchHome();
        waitFor(() -> shows(home, "Campus guide"));
        assertEquals("renewed", app().getSessionId(null));
        assertNull(app().getRefreshToken(null));
        assertEquals(session, app().getSessionId("staff"));
    }
}
