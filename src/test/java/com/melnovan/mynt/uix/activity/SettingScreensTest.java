/*
 * Tests the settings screens reached from MainActivity against a CloudServer on a free local port,
 * and provides helpers that AvatarScreenTest reuses through a plain instance. setUp points
 * CloudSettings at the server, registers one account and marks it signed in; tearDown stops the
 * server and clears the base URL, so the two must be called as a pair. Navigation goes
 * openSettings, then optionally openAccountTab, then row to find a list row by its view type.
 * Actions that reach the cloud are followed by waitFor, because replies come back on another
 * thread while the main looper runs here.
 */
package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem;
import com.melnovan.stub.cloud.CloudServer;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings and account from Main against the cloud stand-in: a setting switched, the password
 * changed, signing out, a help page.
 */
@RunWith(FreshAppRunner.class)
public class SettingScreensTest {

    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and getBaseUrl then reports the one it chose.
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        UserCloudApi user = MyntApplication.getCurrentUser();
        // toBlocking().first() waits for the registration to finish, so the account exists before
        // any screen runs.
        user.register("dee@example.com", "Dee", "secret4").toBlocking().first();
        user.setSignedIn(true);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the base URL keeps the next test from reaching a stopped server.
        CloudSettings.getInstance().setBaseUrl(null);
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper while the cloud answers on its own thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep, about five seconds, idling the main looper
        // each round so posted results are handled; it never fails on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs anything posted by the final reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main, then its settings button. */
    Activity openSettings() throws Exception {
        Activity main = StartApp.start(new Intent(app, MainActivity.class));
        // Main starts other activities while launching; the loop below discards them so the next
        // one read is the settings screen.
        nextStarted();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        main.findViewById(R.id.btn_right).performClick();
        Intent next = nextStarted();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return StartApp.start(next);
    }

    Activity openAccountTab() throws Exception {
        Activity setting = openSettings();
        ((RadioGroup) setting.findViewById(R.id.rg_options)).check(R.id.rb_account_setting);
        // Idled so the account tab's content is shown before its buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return setting;
    }

    /** The settings list row of the item with this view type (its id). */
    static android.view.View row(Activity setting, int id) {
        // Looks an item up by view type rather than position and builds its view with getView so
        // listeners are attached; with no match the test fails naming the id.
        ListView list = setting.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsItem.BaseItem<?> item = (SettingsItem.BaseItem<?>) list.getAdapter().getItem(i);
            if (item.getViewType() == id) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no settings row " + id);
    }

    @Test
    public void vibrationSwitchIsSaved() throws Exception {
        Activity setting = openSettings();
        // The flag is read before and after, so the test holds whatever the stored default is.
        boolean before = PrefsManager.getInstance().getSettings().isVibratorAlarm();
        row(setting, 4).findViewById(R.id.switchView).performClick();
        assertEquals(!before, PrefsManager.getInstance().getSettings().isVibratorAlarm());
    }

    @Test
    public void passwordChangeRefusesTheOldPasswordAfterwards() throws Exception {
        Activity setting = openAccountTab();
        setting.findViewById(R.id.btn_change_password).performClick();
        Intent next = nextStarted();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity change = StartApp.start(next);
        ((EditText) change.findViewById(R.id.et_old_password)).setText("secret4");
        ((EditText) change.findViewById(R.id.et_new_password)).setText("newer5");
        ((EditText) change.findViewById(R.id.et_re_new_password)).setText("newer5");
        change.findViewById(R.id.btn_done).performClick();
        // The change screen finishing marks the cloud call as done.
        waitFor(change::isFinishing);
        assertTrue(change.isFinishing());

        // A second UserCloudApi logs in directly, outside the screens, to see what the server now
        // accepts.
        UserCloudApi other = new UserCloudApi(app);
        try {
            other.login("dee@example.com", "secret4").toBlocking().first();
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it; a refused login surfaces as a RuntimeException from toBlocking.
            throw new AssertionError("old password accepted");
        } catch (RuntimeException refused) {
            // the stand-in refuses the old password
        }
        assertNotNull(other.login("dee@example.com", "newer5").toBlocking().first());
    }

    @Test
    public void signingOutReturnsToLogin() throws Exception {
        Activity setting = openAccountTab();
        setting.findViewById(R.id.btn_logout).performClick();
        PopupWindow confirm = shadowOf(app).getLatestPopupWindow();
        // Signing out asks for confirmation in a popup first.
        confirm.getContentView().findViewById(R.id.dlg_btn_confirm).performClick();
        // peek leaves the recorded intent in place, so the next line still reads it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MyntApplication.getCurrentUser().isSignedIn());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void helpPageOpensInsideHtmlActivity() throws Exception {
        Activity setting = openSettings();
        row(setting, 101).performClick();
        Intent next = nextStarted();
        assertEquals(HtmlActivity.class.getName(), next.getComponent().getClassName());
        Activity html = StartApp.start(next);
        android.webkit.WebView web = html.findViewById(R.id.webView);
        // The shadow records the last URL loaded, here the first FAQ page.
        assertEquals("file:///android_asset/faq/faq1.html", shadowOf(web).getLastLoadedUrl());
        // The page's client keeps links inside the same WebView: it returns true and loads the
        // second FAQ page itself, and no new activity is started.
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "file:///android_asset/faq/faq2.html"));
        assertEquals("file:///android_asset/faq/faq2.html", shadowOf(web).getLastLoadedUrl());
        assertNull(nextStarted());
    }

    @Test
    public void helpPagesOpenInChineseAndJapanese() throws Exception {
        Activity setting = openSettings();
        // Each pair is a resource qualifier and the suffix that its help file names must end with.
        for (String[] lang : new String[][] {{"zh-rCN", "_cn"}, {"zh-rTW", "_tw"}, {"ja", "_ja"}}) {
            // The + prefix adds the language to the current qualifiers; the default Locale is set
            // from the new configuration too, so code reading either sees the same language.
            RuntimeEnvironment.setQualifiers("+" + lang[0]);
            Locale.setDefault(app.getResources().getConfiguration().getLocales().get(0));
            // View types 101 through 116 each must start a screen whose "path" extra ends with the
            // language suffix.
            for (int id = 101; id < 117; id++) {
                row(setting, id).performClick();
                String path = nextStarted().getStringExtra("path");
                assertTrue(path, path.endsWith(lang[1] + ".html"));
                // open throws if the asset does not exist, so this checks each path names a real
                // file.
                app.getAssets().open(path).close();
            }
        }
    }
}
