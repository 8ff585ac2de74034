/*
 * Robolectric tests of the config screen opened through a deep link. The first test checks that
 * picking the production preset or typing a URL updates the model's server base URL at once, and
 * that home still loads afterward. The second test checks that the debug-header spinner sets the
 * header value sent on requests and clears it again.
 */
package org.valrivik.platform.android;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.testing.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void presetAndTypedUrlSetTheBaseUrlOfTheNextCalls() {
        Activity config = launchUrl("valrivik://platform.valrivik.org/config");
        EditText url = config.findViewById(R.id.config_url_text);
        // Before any input, the URL field must already show standIn.server's base URL.
        assertEquals(standIn.server.baseUrl(), url.getText().toString());

        click(config, "Production");
        assertEquals("https://app.valrivik.org/v3", app().getModel().getServerBaseUrl());
        assertEquals("https://app.valrivik.org/v3", url.getText().toString());

        url.requestFocus();
        // Typing the URL must update the model right away, with no separate confirm step, so that
        // the following home launch talks to standIn.server.
        url.setText(standIn.server.baseUrl());
        assertEquals(standIn.server.baseUrl(), app().getModel().getServerBaseUrl());

        Activity home = launchHome();
        waitFor(() -> shows(home, "Campus guide"));
    }

    @Test
    public void debugHeaderSpinnerSetsTheDebugHeader() {
        Activity config = launchUrl("valrivik://platform.valrivik.org/config");
        Spinner spinner = config.findViewById(R.id.config_debug_header_spinner);
        // Spinner position 2 corresponds to header value "3", as the following wait asserts.
        spinner.setSelection(2);
        waitFor(() -> "3".equals(app().getModel().getDebugHeader()));

        launchHome();
        // The chosen value must reach outgoing requests under the header name x-pc-debug-mode,
        // checked across the requests standIn.server recorded.
        waitFor(() -> standIn.server.requests().stream().anyMatch(r -> "3".equals(r.headers.get("x-pc-debug-mode"))));

        // Position 0 clears the header, so the model returns null and the screen shows the "No
        // debug header" label.
        spinner.setSelection(0);
        waitFor(() -> app().getModel().getDebugHeader() == null);
        assertTrue(shows(config, "No debug header"));
    }
}
