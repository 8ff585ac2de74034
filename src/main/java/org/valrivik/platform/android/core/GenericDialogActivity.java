package org.valrivik.platform.android.core;

/**
 * GenericActivity in a dialog, e.g. for progress screens; the fragment has no toolbar.
 */
public class GenericDialogActivity extends GenericActivity {

    @Override
    protected boolean wrapsInToolbar() {
        // Dialogs show no toolbar, so the fragment goes in directly.
        return false;
    }
}
