/*
 * Debug screen that edits the server base URL and the debug header stored in the global model
 * obtained through GlobalContext. The URL can be typed into a text field or picked from preset
 * radio buttons, and each path writes the new value to the model and rebuilds the radio buttons so
 * the check marks follow the current URL. The field, the radio buttons and the currentBaseUrl
 * field share that one value.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Map;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.utils.StringUtils;

import timber.log.Timber;

/**
 * A debug tool to config the app at runtime.
 */
public class ConfigFragment extends ValriVikFragment {

    //region === Fields =================================================================================================

    private RadioGroup radioGroup;
    /**
     * Field holding the base URL; its watcher is attached only while it has focus.
     */
    private EditText urlEditText;
    /**
     * Preset name to URL pairs, used as radio button labels and values.
     */
    private Map<String, String> baseUrlsMap;
    /**
     * The URL shown and stored in the model, updated by typing and by preset clicks.
     */
    private String currentBaseUrl;
    private TextWatcher textWatcher;

    //endregion

    //region === Public Methods =========================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title is set only when the parent is a ValriVikActivity.
        safeCallOnParent(ValriVikActivity.class, (parent) -> {
            parent.getSupportActionBar().setTitle("Configure App");
        });

        View rootView = inflater.inflate(R.layout.sdk_config, container, false);
        View crashButton = rootView.findViewById(R.id.config_crash_button);
        crashButton.setOnClickListener((v) -> {
            throw new RuntimeException("Crash!");
        });

        View sendBugReportButton = rootView.findViewById(R.id.config_bug_report_button);
        sendBugReportButton.setOnClickListener((v) -> {
            // TODO: actually implement
            Timber.e("Send bug report!");
        });

        // The preset string resource is split on ";" into entries and on "=" into name and URL.
        baseUrlsMap = StringUtils.getMapFromString(getString(R.string.server_base_url_presets), ";", "=");

        urlEditText = rootView.findViewById(R.id.config_url_text);

        radioGroup = rootView.findViewById(R.id.config_radio_group);

        Spinner spinner = rootView.findViewById(R.id.config_debug_header_spinner);

        currentBaseUrl = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getModel).getServerBaseUrl();

        // Set before any watcher is attached, so filling the field does not write back to the
        // model.
        urlEditText.setText(currentBaseUrl);

        String debugHeader = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getModel).getDebugHeader();
        // Spinner position 0 means no header; other positions store position plus one, so a stored
        // "3" selects position 2 and null selects position 0.
        spinner.setSelection(debugHeader != null ? (Integer.parseInt(debugHeader) - 1) : 0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                safeCallOnParent(GlobalContext.class, (p) -> {
                    // Inverse of the mapping above: position 1 stores "2", position 0 stores null.
                    p.getModel().setDebugHeader(position == 0 ? null : ("" + (position + 1)));
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // TextWatcher that writes the EditText content to the global model
        this.textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke writes the full text to the model and recomputes which preset is
                // checked.
                currentBaseUrl = s.toString();
                safeCallOnParent(GlobalContext.class, (p) -> {
                    p.getModel().setCurrentBaseUrl(currentBaseUrl);
                });
                setupRadioGroup();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Attaching the watcher only while focused means text set from code while the field is
        // unfocused, as on a preset click, does not fire it.
        urlEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                urlEditText.addTextChangedListener(textWatcher);
            } else {
                urlEditText.removeTextChangedListener(textWatcher);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Radio buttons are built here rather than in onCreateView, so they reflect the URL
        // whenever the screen returns.
        setupRadioGroup();
    }

    //endregion

    //region === Private Methods ========================================================================================

    private void setupRadioGroup() {
        // Buttons are recreated from scratch each time instead of updating their checked state.
        radioGroup.removeAllViews();
        for (Map.Entry<String, String> entry : baseUrlsMap.entrySet()) {
            // Only an exact string match is checked; a typed URL matching no preset leaves every
            // button unchecked.
            boolean isChecked = currentBaseUrl.equals(entry.getValue());
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setChecked(isChecked);
            radioButton.setText(entry.getKey());
            radioButton.setOnClickListener((v) -> {
                currentBaseUrl = entry.getValue();
                urlEditText.setText(currentBaseUrl);
                safeCallOnParent(GlobalContext.class, (p) -> {
                    p.getModel().setCurrentBaseUrl(currentBaseUrl);
                });
                // Rebuilding after a click moves the check mark to the clicked preset.
                setupRadioGroup();
            });
            radioGroup.addView(radioButton);
        }
    }

    //endregion

}
