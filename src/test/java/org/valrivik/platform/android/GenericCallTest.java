/*
 * Runs a generic call from the home activity and checks what comes back in three cases: a response
 * object, a server exception, and a cancel. startCall registers a handler under the "CALL" key,
 * then asks the activity to run a dashboard plugin-URL request through a worker, with the dialog
 * text in the extras. Each test launches the dialog activity that was started for a result and
 * waits for it to finish. It then reads the result code and extras. Two tests hand that result
 * back to the home activity with receiveResult, and only then do the handler or the error display
 * react.
 */
package org.valrivik.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.platform.android.core.GenericCallFragment;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.dashboard.android.DashboardMainWorker;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.testing.StandIn;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.launchNextStarted;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class GenericCallTest {

    @Rule
    public StandIn standIn = new StandIn();

    private ValriVikActivity startCall(String pluginId, AtomicReference<DashboardPluginUrlResponse> response) {
        ValriVikActivity activity = (ValriVikActivity) launchHome();
        // The key given here must equal the one passed to performGenericCall below for the
        // response to reach this handler. The handler only stores the response so the tests can
        // read it afterwards.
        activity.setupGenericCallHandler("CALL", new ValriVikFragment.GenericCallHandler<DashboardPluginUrlResponse>() {
            @Override
            public void onResponse(Bundle requestExtras, DashboardPluginUrlResponse r) {
                response.set(r);
            }
        });
        Bundle extras = new Bundle();
        extras.putString("DISPLAYED_MESSAGE", "Resolving");
        activity.performGenericCall(DashboardMainWorker.class, DashboardServiceClient.GetPluginUrlCall.class,
                new DashboardPluginUrlRequest.Builder().pluginId(pluginId).redirectUrl("https://x.valrivik.example/a").build(),
                "CALL", extras);
        return activity;
    }

    @Test
    public void callFinishesWithTheResponseObject() {
        AtomicReference<DashboardPluginUrlResponse> response = new AtomicReference<>();
        ValriVikActivity activity = startCall("guide", response);
        // Robolectric records the activity started for a result without running it, so the test
        // launches the dialog itself.
        Activity dialog = launchNextStarted(activity);
        assertTrue(shows(dialog, "Resolving"));
        waitFor(dialog::isFinishing);
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertNotNull(result.getParcelableExtra(GenericCallFragment.EXTRA_RESPONSE_OBJECT_KEY));

        // Delivers the dialog's result as the answer to the request the home activity started. The
        // handler has not been called before this step.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        // The returned URL keeps the redirect URL given in startCall and adds a token query
        // parameter.
        assertTrue(response.get().pluginUrl.startsWith("https://x.valrivik.example/a?token="));
    }

    @Test
    public void serverErrorFinishesWithTheException() {
        AtomicReference<DashboardPluginUrlResponse> response = new AtomicReference<>();
        // The server does not know this plugin id, so the dialog returns an exception under its
        // own extra key instead of a response object.
        ValriVikActivity activity = startCall("no-such-plugin", response);
        Activity dialog = launchNextStarted(activity);
        waitFor(dialog::isFinishing);
        Intent result = shadowOf(dialog).getResultIntent();
        assertNotNull(result.getSerializableExtra(GenericCallFragment.EXTRA_RESPONSE_EXCEPTION_KEY));

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        // On failure the handler is never called; the activity shows a generic error message
        // instead.
        assertNull(response.get());
        waitFor(() -> shows(activity, "Something went wrong"));
    }

    @Test
    public void backCancelsTheCall() {
        ValriVikActivity activity = startCall("guide", new AtomicReference<>());
        Activity dialog = launchNextStarted(activity);
        // Pressing back while the call runs finishes the dialog with RESULT_CANCELED and no
        // extras, so there is nothing for the home activity to route to a handler.
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getResultIntent().getExtras());
    }
}
