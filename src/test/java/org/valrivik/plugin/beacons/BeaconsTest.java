/*
 * Tests the beacons plugin's manage screen, reader authentication over Bluetooth LE, and push
 * message handling. Before each test, the phone reports BLE support, an enabled adapter and coarse
 * location permission; readerAcceptsTheSignedInUser reverses the last two itself. toggle searches
 * the window's views for a group's switch, and clicking it adds or removes the app's monitored
 * regions. Beacon events fed to RegionBootstrap.beaconInRange become visits recorded by the
 * server's beacons handler. pushMessages feeds RemoteMessages to the Firebase service, then checks
 * requests and posted notifications.
 */
package org.valrivik.plugin.beacons;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.firebase.messaging.RemoteMessage;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.plugin.pushnotif.android.ValriVikFirebaseMessagingService;
import org.valrivik.standin.BeaconsHandler;
import org.valrivik.standin.ElatecReader;
import org.valrivik.testing.StandIn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.pauseAndResume;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Deep link to the manage screen; pushMessages also uses it as a launchUri to reach the
     * beacons channel.
     */
    private static final String MANAGE = "valrivik://beacons.plugin.valrivik.org/manage";

    @Before
    public void bluetoothPhone() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The switch of the group, whose first line is the group's name. */
    private static CompoundButton toggle(Activity screen, String group) {
        // A one-element array lets the condition lambda store the switch it found, because waitFor
        // takes a boolean condition.
        CompoundButton[] found = new CompoundButton[1];
        // Searches the whole tree again on each poll, so a switch rebuilt after a list refresh is
        // still found. The waits below call toggle again for the same reason instead of reusing
        // the first result.
        waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), group)) != null);
        return found[0];
    }

    private static CompoundButton find(View view, String group) {
        // The name must be followed by a newline. This way "Library" does not match a switch whose
        // first line reads, for example, "Library annex".
        if (view instanceof CompoundButton && ((CompoundButton) view).getText().toString().startsWith(group + "\n")) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first search that returns the first match and null when the subtree has none.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = find(((ViewGroup) view).getChildAt(i), group);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private BeaconsHandler server() {
        return (BeaconsHandler) standIn.server.handler("beacons");
    }

    @Test
    public void monitoredGroupReportsVisits() {
        Activity manage = launchUrl(MANAGE);
        CompoundButton library = toggle(manage, "Library");
        assertFalse(library.isChecked());
        library.performClick();
        waitFor(() -> !app().getAllRegions().isEmpty());
        waitFor(() -> toggle(manage, "Library").isChecked());

        toggle(manage, "Library").performClick();
        // With the group off and no regions monitored, a beacon event must produce no visit.
        // Idling the main looper first runs any posted work before the count is checked.
        waitFor(() -> app().getAllRegions().isEmpty());
        RegionBootstrap.beaconInRange(Identifier.parse(BeaconsHandler.LIBRARY_UUID), Identifier.fromInt(1), null, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, server().visits.size());

        // On again; the server's answers to the visits are applied after them
        toggle(manage, "Library").performClick();
        waitFor(() -> toggle(manage, "Library").isChecked());
        RegionBootstrap.beaconInRange(Identifier.parse(BeaconsHandler.LIBRARY_UUID), Identifier.fromInt(1), Identifier.fromInt(7), true);
        // Each event waits for its visit before the next is sent, so the list is ordered: entry
        // (true) first, exit (false) second.
        waitFor(() -> server().visits.size() == 1);
        RegionBootstrap.beaconInRange(Identifier.parse(BeaconsHandler.LIBRARY_UUID), Identifier.fromInt(1), Identifier.fromInt(7), false);
        waitFor(() -> server().visits.size() == 2);
        String device = app().getAndroidId();
        // Each visit is recorded as the action, the device's Android id, and the group UUID,
        // separated by spaces.
        assertEquals(List.of("entered " + device + " " + BeaconsHandler.LIBRARY_UUID,
                "exited " + device + " " + BeaconsHandler.LIBRARY_UUID), server().visits);
    }

    @Test
    public void groupsNeedingPushNeedAToken() {
        Activity manage = launchUrl(MANAGE);
        toggle(manage, "Sports center").performClick();
        // No push token has been registered in this test, so a group that needs push is refused
        // with a message and its switch falls back to off.
        waitFor(() -> shows(manage, "Notifications are not available on this device"));
        waitFor(() -> !toggle(manage, "Sports center").isChecked());
    }

    @Test
    public void readerAcceptsTheSignedInUser() throws Exception {
        assertTrue(app().logIn(null, "student", "secret"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ElatecReader reader = new ElatecReader(device, BeaconsHandler.READER_MASTER_KEY);
        // With the permission denied and the adapter off, the screen must prompt for location
        // first and Bluetooth second.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        Activity screen = launchUrl("valrivik://beacons.plugin.valrivik.org/authenticate");

        // The prompts for location, then for Bluetooth
        waitFor(() -> shows(screen, "Location needed"));
        click(screen, "Allow");
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen notices the granted permission, and later the enabled adapter, only after
        // being paused and resumed.
        pauseAndResume();
        waitFor(() -> shows(screen, "Bluetooth needed"));
        click(screen, "Turn on");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        pauseAndResume();
        waitFor(() -> shows(screen, "Looking for the reader…"));

        // At -40 the app connects to the reader over GATT, and the reader's answer, signed with
        // the same master key the handler uses, authenticates the user.
        reader.advertise(adapter.getBluetoothLeScanner(), -40);
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        reader.answer();
        waitFor(() -> shows(screen, "Authenticated"));

        // Moving away and back to a reader that shares another key
        reader.advertise(adapter.getBluetoothLeScanner(), -70);
        waitFor(() -> shows(screen, "Looking for the reader…"));
        ElatecReader stranger = new ElatecReader(device, "another key");
        stranger.advertise(adapter.getBluetoothLeScanner(), -40);
        // A second GATT connection appears when the reader with another key advertises strongly.
        // Its answer does not match, so authentication fails.
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() == 2);
        stranger.answer();
        waitFor(() -> shows(screen, "Authentication failed"));
    }

    @Test
    public void pushMessages() {
        ValriVikFirebaseMessagingService service = Robolectric.setupService(ValriVikFirebaseMessagingService.class);
        // The token is given before the switch is clicked, so the registration request carries it
        // in the x-pc-pushnotif-token header.
        service.onNewToken("token-1");
        Activity manage = launchUrl(MANAGE);
        toggle(manage, "Sports center").performClick();
        waitFor(() -> toggle(manage, "Sports center").isChecked());
        assertTrue(standIn.server.requests().stream().anyMatch(r -> "token-1".equals(r.headers.get("x-pc-pushnotif-token"))));

        // A silent URI reaches the screen that listens for it, without the user
        Activity form = launchUrl("valrivik://survey.plugin.valrivik.org/form?id=campus");
        waitFor(() -> shows(form, "Your name"));
        // Survey requests are counted before the silent push; any later count above this shows the
        // open form reloaded without user action.
        long surveyCalls = standIn.server.requests().stream().filter(r -> r.path.equals("/survey")).count();
        service.onMessageReceived(new RemoteMessage(Map.of("silentUri", "valrivik://survey.plugin.valrivik.org/refreshSurvey?id=campus")));
        waitFor(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/survey")).count() > surveyCalls);

        Map<String, String> data = new HashMap<>();
        data.put("launchUri", "valrivik://events.plugin.valrivik.org/item?eventItemId=e1");
        data.put("title", "Concert tonight");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The channel here, like the "beacons" channel below, equals the first label of the
        // launchUri host. The notification's content intent opens the launchUri.
        assertEquals("events", notification.getChannelId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("valrivik://events.plugin.valrivik.org/item?eventItemId=e1", opens.getDataString());

        // The beacon groups send on their own channel
        service.onMessageReceived(new RemoteMessage(Map.of("launchUri", MANAGE, "title", "Library is open")));
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "beacons".equals(n.getChannelId())));
    }
}
