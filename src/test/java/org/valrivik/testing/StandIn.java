package org.valrivik.testing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Observer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test and points the app at it through its base-URL setting.
 */
public class StandIn extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        // The HTTP client is a per-process singleton bound to the Application; each test has a new one.
        Field client = ValriVikHttpClient.class.getDeclaredField("client");
        // Each test starts the app anew, so these static singletons are reset before the app's
        // code runs again.
        client.setAccessible(true);
        client.set(null, null);
        // So is the local broadcast manager, which would still hold the receivers of earlier tests
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // And AppCompat's list of live activities, whose left-over activities a change of theme
        // would recreate after the main looper was reset
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        // The server starts only after the resets, and the app's base URL is set to it for each
        // test.
        server = new StandInServer().start();
        app().getModel().setCurrentBaseUrl(server.baseUrl());
    }

    @Override
    protected void after() {
        // Nothing is reset here. The singletons above are cleared in the next test's before().
        server.stop();
    }

    public static GlobalContext app() {
        return (GlobalContext) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the background calls go on. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 10 seconds of wall-clock time, not of the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The main looper's clock follows, so that delayed tasks run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked only after an idle, so even a condition that already holds
            // costs one 10 ms step.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // Real time lets the background threads reach the server. An interrupt fails the
                // test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity that the MAIN/LAUNCHER intent resolves to, as a device would. */
    public static Activity launchHome() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens an app URL on the screen that its route names. */
    public static Activity launchUrl(String url) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static Activity launch(Intent intent) {
        // The lookup is limited to the app's own package. If nothing there matches, info is null
        // and the next line throws.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent.setPackage(app().getPackageName()), 0);
        intent.setClassName(app(), info.activityInfo.name);
        try {
            // An activity-alias resolves to its alias name. The class to instantiate is its
            // targetActivity, while the intent keeps the alias as component.
            String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
            return launch(Class.forName(name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the given one started last, launched. */
    public static Activity launchNextStarted(Activity from) {
        // This takes the start off the shadow's queue. If there was none, next is null and
        // launchStarted throws.
        return launchStarted(shadowOf(from).getNextStartedActivity());
    }

    private static Activity launchStarted(Intent next) {
        // An implicit intent is resolved like launch() does, and an explicit one uses its
        // component's class.
        if (next.getComponent() == null) {
            return launch(next);
        }
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the activity that the given one started for a result until it finishes, and hands its
     * result back.
     */
    public static ShadowActivity.IntentForResult runForResult(Activity from) {
        // The pending start must have run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The same start is also among the started activities
        shadowOf(from).getNextStartedActivity();
        Activity child = launchStarted(started.intent);
        // This fails after 10 seconds if the child never finishes.
        waitFor(child::isFinishing);
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(from).receiveResult(started.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // This returns the request, whose intent and requestCode the caller can check. The result
        // has already been delivered.
        return started;
    }

    /** Whether the screen shows the text. */
    public static boolean shows(Activity activity, String text) {
        // A text must match a whole visible TextView, not a part of it.
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Clicks the view that shows the text. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    public static void click(View root, String text) {
        // Takes the first visible match, in depth-first order.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No " + text + " in " + texts(root));
        }
        // A label is often inside a clickable container, so this climbs to the nearest clickable
        // ancestor. If there is none, the topmost view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A list item, e.g. of a dialog's choices
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // A hidden view hides its whole subtree. Views that are clipped, off-screen or transparent
        // still count.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals also compares styled (Spanned) text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the options menu item with the title. */
    public static void clickMenu(Activity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // This uses the first Toolbar in the tree, visible or not, and throws if there is none.
        // Only top-level items are searched, not submenus.
        Menu menu = findToolbar(activity.getWindow().getDecorView()).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The data of a Thrift call object of a worker, once it arrives. */
    @SuppressWarnings("unchecked")
    public static <T> T reply(Object call) {
        // A null reply counts as not arrived, so it ends in the 10-second timeout.
        AtomicReference<T> reply = new AtomicReference<>();
        ((GenericObservableThriftCall<?, T>) call).subscribeToData(new Observer<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }

            @Override
            public void onNext(T value) {
                reply.set(value);
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Starts, resumes and shows the activity of the intent. */
    public static <A extends Activity> A launch(Class<A> cls, Intent intent) {
        // setup() runs create, start, postCreate and resume, then makes the activity visible.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This is static, so it outlives the test. pauseAndResume acts on the activity from
        // whichever launch ran last.
        lastLaunched = controller;
        return controller.get();
    }

    private static ActivityController<?> lastLaunched;

    /** Pauses and resumes the activity launched last, as a system dialog that comes and goes does. */
    public static void pauseAndResume() {
        lastLaunched.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts on the screen, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Texts are collected depth-first in child order, and empty ones are skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
