/*
 * Robolectric tests for the dashboard home screen: content order, tile clicks, dragging, hiding
 * services, banners, settings, log-in, launcher shortcuts, seasonal snow and deep links. Most
 * tests start from home(), which waits for a known tile. They then read the screen's texts in
 * order, click labels or menu items, and check started intents, dialogs or preferences. State
 * written in one launch, such as tile order, dismissed banners and click counts, is checked on a
 * later launch in the same test. Three recursive helpers search the view tree depth first for a
 * RecyclerView, a SnowfallView or EditTexts.
 */
package org.valrivik.plugin.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jetradarmobile.snowfall.SnowfallView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.testing.StandIn;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.clickMenu;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.launchNextStarted;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.runForResult;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.texts;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Waiting for the "Campus guide" tile means the dashboard content has loaded. Tests where
     * loading should fail call launchHome directly instead.
     */
    private static Activity home() {
        Activity home = launchHome();
        waitFor(() -> shows(home, "Campus guide"));
        return home;
    }

    /**
     * Returns every text in the window in view-tree order, so comparing indexOf results checks the
     * order on screen.
     */
    private static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void homeScreenShowsBannersThenTilesThenMessageAndLoadsImages() {
        Activity home = home();
        List<String> texts = screen(home);
        // The expected order is the banner, then the tiles, then the hidden-services message.
        assertTrue(texts.indexOf("Exam timetable is out.") < texts.indexOf("Configure app"));
        assertTrue(texts.indexOf("Configure app") < texts.indexOf("Campus guide"));
        assertTrue(texts.indexOf("Campus guide") < texts.indexOf("No service is hidden"));
        // At least three image requests must reach /raw-dashboard after the screen loads.
        waitFor(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/raw-dashboard")).count() >= 3);
    }

    @Test
    public void tileOpensItsPluginUrl() {
        Activity home = home();
        click(home, "Configure app");
        Activity config = launchNextStarted(home);
        assertTrue(shows(config, "Production"));
    }

    @Test
    public void interceptingTileFollowsTheRedirectAndOpensTheResolvedUrl() {
        Activity home = home();
        click(home, "Campus guide");
        runForResult(home);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The intercepting tile goes through the server's redirect first, so the opened URL is the
        // resolved page with a token appended.
        assertTrue(opened.getDataString().startsWith("https://guide.valrivik.example/start?token="));
    }

    @Test
    public void draggedOrderIsKept() throws Exception {
        Activity home = home();
        RecyclerView list = findList(home.getWindow().getDecorView());
        // ItemTouchHelper keeps its callback in the private mCallback field, and the helper is the
        // list's first item decoration. Reflection reaches the callback so a drag can be driven
        // without touch events.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder from = list.findViewHolderForAdapterPosition(2);
        // onMove followed by clearView mimics a full drag and drop of position 2 onto position 3.
        // Before the move Configure app precedes Campus guide; the relaunched screen must show the
        // reverse.
        callback.onMove(list, from, list.findViewHolderForAdapterPosition(3));
        callback.clearView(list, from);

        Activity again = home();
        List<String> after = screen(again);
        assertTrue(after.indexOf("Campus guide") < after.indexOf("Configure app"));
    }

    /**
     * Depth-first, pre-order search that returns the first RecyclerView found, or null if the tree
     * has none.
     */
    private static RecyclerView findList(android.view.View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void hiddenPluginLeavesTheHomeScreenAndComesBack() {
        Activity home = home();
        clickMenu(home, "Show or hide services");
        // The same dialog is clicked twice. The first click hides the service and the second shows
        // it again, and the home screen's hidden-count message follows each change.
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), "Campus guide");
        waitFor(() -> shows(home, "One service is hidden") && !shows(home, "Campus guide"));

        click(dialog.getWindow().getDecorView(), "Campus guide");
        waitFor(() -> shows(home, "No service is hidden") && shows(home, "Campus guide"));
    }

    @Test
    public void emergencyItemAndBannerOpenTheirLinks() {
        Activity home = home();
        // The emergency menu item and the banner each start an intent carrying their own link,
        // checked in turn.
        clickMenu(home, "Emergency");
        assertEquals("https://emergency.valrivik.example", shadowOf(home).getNextStartedActivity().getDataString());
        click(home, "Exam timetable is out.");
        assertEquals("https://www.valrivik.example/exams", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void dismissedBannerIsGoneAndSettingsShowItAgain() {
        Activity home = home();
        // Adapter position 0 holds the "What's new" banner. Its dismiss button must remove the
        // banner while the tiles stay.
        android.view.View banner = findList(home.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView;
        banner.findViewById(R.id.dashboard_banner_dismiss).performClick();
        waitFor(() -> !shows(home, "What's new") && shows(home, "Campus guide"));

        clickMenu(home, "Settings");
        Activity settings = launchNextStarted(home);
        // Settings lists the dismissed banner under its title. Clicking that row restores it, so
        // the next home launch shows it again.
        assertTrue(shows(settings, "Show this message again\nWhat's new"));
        click(settings, "Show this message again\nWhat's new");
        click(settings, "Dark theme");
        // Clicking "Dark theme" must set the model's dark-mode preference to DARK.
        assertEquals(ThemePreference.DARK, app().getModel().getDarkModePref());

        Activity again = home();
        assertTrue(shows(again, "What's new"));
    }

    @Test
    public void titleOpensTheAboutScreen() {
        Activity home = home();
        click(home, "ValriVik");
        Activity about = launchNextStarted(home);
        assertTrue(shows(about, "Version 9.1.11"));
    }

    @Test
    public void retryCardReloadsAfterAServerError() {
        // With the server unavailable, the home screen shows an error card instead of tiles.
        // home() would never return here, so launchHome is used directly.
        standIn.server.setAvailable(false);
        Activity home = launchHome();
        waitFor(() -> shows(home, "Could not load"));
        standIn.server.setAvailable(true);
        click(home, "Retry");
        waitFor(() -> shows(home, "Campus guide"));
    }

    @Test
    public void logInCardSignsInAndReloads() {
        // A launcher intent for the "staff" variant, sent to the named component. With no session
        // for that variant, the log-in card is shown.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(ValriVikActivity.EXTRA_VARIANT, "staff");
        Activity home = StandIn.launch(org.valrivik.platform.android.core.GenericActivity.class,
                main.setClassName(app(), "org.valrivik.pchesso2.Home"));
        waitFor(() -> shows(home, "Please log in to see your services."));
        click(home, "Log in");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new java.util.ArrayList<>();
        // The dialog's EditTexts are collected in tree order. The first takes the user name and
        // the second the password.
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("student");
        fields.get(1).setText("secret");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A stored session id for "staff" shows the sign-in worked. Relaunching with the same
        // intent must then load the tiles.
        waitFor(() -> app().getSessionId("staff") != null);
        Activity reloaded = StandIn.launch(org.valrivik.platform.android.core.GenericActivity.class, main);
        waitFor(() -> shows(reloaded, "Campus guide"));
    }

    /**
     * Collects every EditText depth first, without descending into the EditTexts themselves.
     */
    private static void collectEditTexts(android.view.View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((android.view.ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void mostClickedPluginsBecomeLauncherShortcuts() {
        // Presets three clicks for the plugin id "config" in the dashboard's preferences file.
        app().getSharedPreferences("org.valrivik.plugin.dashboard.android.DashboardStorage", 0).edit()
                .putLong("CLICKS_config", 3).commit();
        home();
        // Waiting for at least two cached images means the home load has finished. Even so, no
        // shortcut may exist yet.
        waitFor(() -> new java.io.File(app().getCacheDir(), "picasso-raw").list() != null
                && new java.io.File(app().getCacheDir(), "picasso-raw").list().length >= 2);
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app()).isEmpty());

        // Removing LAST_SHORTCUT_CREATION lets the next launch create shortcuts. Exactly one
        // appears, for "config", the only plugin with clicks.
        app().getSharedPreferences("org.valrivik.plugin.dashboard.android.DashboardStorage", 0).edit()
                .remove("LAST_SHORTCUT_CREATION").commit();
        home();
        waitFor(() -> ShortcutManagerCompat.getDynamicShortcuts(app()).size() == 1);
        assertEquals("config", ShortcutManagerCompat.getDynamicShortcuts(app()).get(0).getId());
    }

    @Test
    public void snowFallsOnlyInTheDarkThemeInWinter() throws Exception {
        LocalDate today = LocalDate.now();
        // The winter window runs from 10 December through 10 January, both inclusive. For example,
        // 9 December gives false and 10 January gives true.
        boolean winter = today.getMonth() == Month.DECEMBER && today.getDayOfMonth() >= 10
                || today.getMonth() == Month.JANUARY && today.getDayOfMonth() <= 10;
        app().getModel().setDarkModePref(ThemePreference.DARK);
        Field falling = SnowfallView.class.getDeclaredField("falling");
        falling.setAccessible(true);
        boolean fell = false;
        // Launches up to 60 times and stops at the first launch where the view's private falling
        // flag is set. Outside the winter window, all 60 must stay false.
        for (int i = 0; i < 60 && !fell; i++) {
            Activity home = launchHome();
            fell = falling.getBoolean(findSnow(home.getWindow().getDecorView()));
        }
        assertEquals(winter, fell);

        app().getModel().setDarkModePref(ThemePreference.LIGHT);
        // With the light theme, none of the 20 launches may show falling snow, whatever the date.
        for (int i = 0; i < 20; i++) {
            assertFalse(falling.getBoolean(findSnow(launchHome().getWindow().getDecorView())));
        }
    }

    /**
     * Same depth-first search as findList, but for the SnowfallView.
     */
    private static SnowfallView findSnow(android.view.View view) {
        if (view instanceof SnowfallView) {
            return (SnowfallView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SnowfallView found = findSnow(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deepLinksResolveThroughTheServerOrMapToAppUrls() throws Exception {
        // The percent-encoded redirectUrl is resolved through the server. The opened page is that
        // URL with a token appended.
        Activity redirect = launchUrl("valrivik://redirect?pluginId=guide&redirectUrl=https%3A%2F%2Fguide.valrivik.example%2Fmap");
        waitFor(redirect::isFinishing);
        assertTrue(shadowOf(redirect).getNextStartedActivity().getDataString().startsWith("https://guide.valrivik.example/map?token="));

        // Without a redirect URL, the plugin's own URL opens: the server's redirect leads to its page
        Activity guide = launchUrl("valrivik://redirect?pluginId=guide");
        waitFor(guide::isFinishing);
        HttpURLConnection go = (HttpURLConnection) new URL(shadowOf(guide).getNextStartedActivity().getDataString()).openConnection();
        // Turning off redirects lets the test read the Location header of the first response,
        // which must point at the plugin's start page.
        go.setInstanceFollowRedirects(false);
        assertEquals("https://guide.valrivik.example/start", go.getHeaderField("Location"));

        // A plugin without a web page opens its own screen, here the events list.
        Activity plugin = launchUrl("valrivik://redirect?pluginId=events");
        waitFor(plugin::isFinishing);
        Activity events = launchNextStarted(plugin);
        waitFor(() -> shows(events, "Jazz night"));

        Activity applink = launchUrl("https://applink.valrivik.org/valrivik/platform/config");
        // App links map to the app URL at once, so no waitFor is needed before checking that the
        // activity is finishing.
        assertTrue(applink.isFinishing());
        assertEquals("valrivik://platform.valrivik.org/config", shadowOf(applink).getNextStartedActivity().getDataString());
    }
}
