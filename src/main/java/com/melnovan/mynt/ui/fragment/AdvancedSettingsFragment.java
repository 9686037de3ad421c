/*
 * Shows five search timing settings, held as strings in shared preferences, and sends them to the
 * BLE service. onCreate saves each preference's XML summary and installs a RangeValidator, so an
 * edit is stored only if it parses and lies in its range. While the fragment is resumed, each
 * stored change refreshes the summary, which is the saved text followed by the value and "ms". The
 * Apply menu item reads the stored strings into SearchParams, and Reset writes the SearchParams
 * defaults back; both then log the values and call setParams.
 */
package com.melnovan.mynt.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.melnovan.ble.mynt.search.SearchParams;
import com.melnovan.common.CrashReporter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.DeviceManager;

import java.util.HashMap;

public class AdvancedSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Summaries from the XML, keyed by preference key and saved once, so each refresh appends the
     * value to the original text rather than to a summary that already has a value.
     */
    private HashMap<String, CharSequence> originalSummaries = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advanced_settings);

        // A fresh SearchParams supplies the value shown when nothing is stored yet; every key
        // accepts 0 to DAY milliseconds.
        SearchParams defaultParams = new SearchParams();
        setupRangePreference("searchDuration", defaultParams.searchDuration, 0, DAY);
        setupRangePreference("searchInterval", defaultParams.searchInterval, 0, DAY);
        setupRangePreference("searchMinimumInterval", defaultParams.searchMinimumInterval, 0, DAY);
        setupRangePreference("foundTimeout", defaultParams.foundTimeout, 0, DAY);
        setupRangePreference("foundTimeoutInterval", defaultParams.foundTimeoutInterval, 0, DAY);

        setHasOptionsMenu(true);
    }

    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    /**
     * DAY is 86,400,000, which still fits in an int.
     */
    private static final int DAY = 24 * HOUR;

    /**
     * Returning false from onPreferenceChange stops the new value being stored, so the previous
     * value stays.
     */
    private class RangeValidator implements Preference.OnPreferenceChangeListener {
        private int min, max;

        public RangeValidator(int min, int max) {
            // This check only runs when assertions are enabled.
            assert min <= max;
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            boolean valid = false;
            try {
                // A string that is not an integer, such as "abc" or "", throws and is rejected in
                // the catch with a toast.
                int value = Integer.parseInt((String) o);
                // Both bounds are inclusive: with [0, 86400000], -1 is rejected and 86400000 is
                // accepted.
                if (value < min) {
                    showToast("值小于了 " + min);
                } else if (value > max) {
                    showToast("值小大于了 " + max);
                } else {
                    valid = true;
                }
            } catch (NumberFormatException e) {
                showToast("值不是数字");
            }
            return valid;
        }
    }

    /**
     * The summary must be saved before updatePreferenceValue, because updatePreferenceSummary
     * reads originalSummaries to build the text. A key with no preference on screen gets no
     * validator.
     */
    private void setupRangePreference(String key, int defaultValue, int min, int max) {
        Preference preference = findPreference(key);
        if (preference != null) {
            CharSequence summary = preference.getSummary();
            originalSummaries.put(key, summary);
            if (preference instanceof EditTextPreference) {
                // The dialog shows the original summary followed by the range.
                String message = String.format("值范围: [%d, %d]", min, max);
                if (summary != null && summary.length() > 0) {
                    message = summary + message;
                }
                ((EditTextPreference) preference).setDialogMessage(message);
            }

            updatePreferenceValue(key, preference, defaultValue);
            preference.setOnPreferenceChangeListener(new RangeValidator(min, max));
        }
    }

    private void updatePreferenceValue(String key, Preference preference, Object defaultValue) {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        loadAndUpdatePreference(preferences, key, preference, defaultValue);
    }

    private void loadAndUpdatePreference(SharedPreferences preferences, String key,
            Preference preference, Object defaultValue) {
        // A missing key gives "", which updatePreferenceSummary takes to mean "use the default".
        String value = preferences.getString(key, "");
        updatePreferenceSummary(key, value, preference, defaultValue);
    }

    private void updatePreferenceSummary(String key, String value, Preference preference,
            Object defaultValue) {
        // Example: nothing stored and default 5000 gives the text "5000" and the summary original
        // + "5000ms". With a null default, an empty value stays empty and the summary is just the
        // original text.
        if (value.isEmpty() && defaultValue != null) {
            value = String.valueOf(defaultValue);
        }
        // EditTextPreference.setText also persists the text, so a default shown here becomes the
        // stored value.
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
        }
        if (!value.isEmpty()) {
            value = value + "ms";
        }
        CharSequence originalSummary = originalSummaries.get(key);
        if (originalSummary != null && originalSummary.length() != 0) {
            preference.setSummary(originalSummary + value);
        } else {
            preference.setSummary(value);
        }
    }

    private void showToast(CharSequence text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Apply and Reset are consumed; returning false lets other handlers process any other
        // item.
        switch (item.getItemId()) {
            case R.id.menu_apply: {
                applySettings();
                return true;
            }
            case R.id.menu_reset: {
                resetSettings();
                return true;
            }
        }
        return false;
    }

    private void applySettings() {
        // Each field starts at its SearchParams default and is replaced only when the stored
        // string parses.
        SearchParams arg = new SearchParams();
        arg.searchDuration = readIntPreference("searchDuration", arg.searchDuration);
        arg.searchInterval = readIntPreference("searchInterval", arg.searchInterval);
        arg.searchMinimumInterval = readIntPreference("searchMinimumInterval", arg.searchMinimumInterval);
        arg.foundTimeout = readIntPreference("foundTimeout", arg.foundTimeout);
        arg.foundTimeoutInterval = readIntPreference("foundTimeoutInterval", arg.foundTimeoutInterval);
        logAndSendParams(arg);
    }

    private void resetSettings() {
        SearchParams defaultParams = new SearchParams();

        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        putIntPreference(editor, "searchDuration", defaultParams.searchDuration);
        putIntPreference(editor, "searchInterval", defaultParams.searchInterval);
        putIntPreference(editor, "searchMinimumInterval", defaultParams.searchMinimumInterval);
        putIntPreference(editor, "foundTimeout", defaultParams.foundTimeout);
        putIntPreference(editor, "foundTimeoutInterval", defaultParams.foundTimeoutInterval);
        // commit writes synchronously, so the defaults are already stored when they are sent to
        // the service.
        editor.commit();

        logAndSendParams(defaultParams);
    }

    private void logAndSendParams(SearchParams arg) {
        if (arg != null) {
            CrashReporter.log("setParams", String.format(
                    "searchDuration: %d; searchInterval: %d; searchMinimumInterval: %d; " +
                            "foundTimeout: %d; foundTimeoutInterval: %d;",
                    arg.searchDuration, arg.searchInterval, arg.searchMinimumInterval,
                    arg.foundTimeout, arg.foundTimeoutInterval));
            // The log entry is written before the call, so it is kept even if setParams fails.
            DeviceManager.getInstance().getBleService().setParams(arg);
        }
    }

    private int readIntPreference(String key, int defaultValue) {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        Preference preference = findPreference(key);
        return readIntPreferenceValue(preferences, key, preference, defaultValue);
    }

    private int readIntPreferenceValue(SharedPreferences preferences, String key,
            Preference preference, int defaultValue) {
        // A key with no preference on screen returns the default, even if a value is stored.
        if (preference != null) {
            String text = preferences.getString(key, "");
            if (!text.isEmpty()) {
                try {
                    defaultValue = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // A parse failure only prints the stack trace and keeps the default.
                    e.printStackTrace();
                }
            }
        }
        return defaultValue;
    }

    private void putIntPreference(SharedPreferences.Editor editor, String key, int value) {
        putStringPreference(editor, key, String.valueOf(value));
    }

    private void putStringPreference(SharedPreferences.Editor editor, String key, String value) {
        Preference preference = findPreference(key);
        if (preference != null) {
            // A null default makes the summary show exactly this value plus "ms". Keys with no
            // preference on screen are neither shown nor written.
            updatePreferenceSummary(key, value, preference, null);
            editor.putString(key, value);
        }
    }

    @Override
    public void onResume() {
        // The listener is registered only while resumed, so changes made while paused do not
        // refresh summaries.
        super.onResume();
        //监听preference的变化
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        //取消对preference的监听
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            String value = preferences.getString(key, "");
            // An empty value, as for a removed key, leaves the summary unchanged.
            if (!value.isEmpty()) {
                loadAndUpdatePreference(preferences, key, preference, null);
            }
        }
    }

}
