package org.valrivik.platform.android.errors;

import java.io.Serializable;

/**
 * An error that the server explains to the user (X-PC-LEGITIMATE-ERROR), with an optional button
 * (X-PC-LEGITIMATE-ERROR-BUTTON).
 */
public class LegitimateError extends RuntimeException {

    private final LegitimateErrorButton button;

    public LegitimateError(String message, LegitimateErrorButton button) {
        super(message);
        // The button may be null; the screen then offers only OK.
        this.button = button;
    }

    public LegitimateErrorButton getButton() {
        return button;
    }

    /**
     * Parsed from the JSON of X-PC-LEGITIMATE-ERROR-BUTTON: the button's label and the URL it opens.
     */
    public static class LegitimateErrorButton implements Serializable {
        /**
         * With no label no button is shown, even when a URL is set.
         */
        public String label;
        public String url;
    }
}
