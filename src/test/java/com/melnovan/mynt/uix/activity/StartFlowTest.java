/*
 * Follows the app from SplashActivity and the sign-in screens against a CloudServer on a free
 * local port, set up and torn down around each test with its base URL stored in CloudSettings.
 * Screens are started with StartApp and moved forward by clicks, and the next started Intent is
 * read after idling the main looper. Actions that reach the server are followed by waitFor, since
 * replies arrive on another thread, and toasts are read through the toast_tip view of their
 * layout. Covers first-run routing, permissions, signing up, a signed-in restart, refused
 * sign-ins, password reset and the login video's subtitles.
 */
package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovan.mynt.FreshAppRunner;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.stub.cloud.CloudServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its launcher: first-run routing, signing up and in against the cloud stand-in,
 * the signed-in restart, and the refused sign-ins.
 */
@RunWith(FreshAppRunner.class)
public class StartFlowTest {

    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        CloudSettings.getInstance().setBaseUrl(null);
    }

    private Activity launch(Class<? extends Activity> clz, Intent intent) throws Exception {
        // Sets the target class on the given intent, keeping any extras the caller already put on
        // it.
        intent.setClass(app, clz);
        return StartApp.start(intent);
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper while the cloud answers on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Same poll as SettingScreensTest.waitFor: at most 200 rounds of idling and a 25 ms sleep,
        // then one last idle, with no failure on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet, otherwise the text inside the toast's
        // toast_tip view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tip)).getText().toString();
    }

    private void grantStartPermissions() {
        // Grants location, storage and camera together, as the signed-in restart test does before
        // its second launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private static View row(ListView list, int position) {
        // Positional, unlike SettingScreensTest.row; getView builds a fresh row bound to the
        // adapter's item at that position.
        return list.getAdapter().getView(position, null, list);
    }

    /** Fills the account form and presses its button; signing up when a user name is given. */
    private static void submit(Activity account, String email, String name, String password) {
        ((EditText) account.findViewById(R.id.et_email)).setText(email);
        // The name field is only filled when a name is given; the same button serves both forms.
        if (name != null) {
            ((EditText) account.findViewById(R.id.et_username)).setText(name);
        }
        ((EditText) account.findViewById(R.id.et_password)).setText(password);
        account.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void freshInstallRoutesThroughIntroAndPermissionsToLogin() throws Exception {
        // The splash routes on its own, and the screen it lands on for a fresh install must be
        // IntroActivity.
        Activity intro = StartApp.startUntilIdle(new Intent(app, SplashActivity.class));
        assertTrue(intro instanceof IntroActivity);

        ViewGroup pager = intro.findViewById(R.id.viewPager);
        Button start = null;
        // The pager can hold several pages as children, so the start button is taken from the page
        // where it is visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button b = pager.getChildAt(i).findViewById(R.id.btn_start);
            if (b.getVisibility() == View.VISIBLE) {
                start = b;
            }
        }
        start.performClick();
        Intent next = nextStarted();
        assertEquals(PermissionCheckActivity.class.getName(), next.getComponent().getClassName());

        Activity check = StartApp.start(next);
        check.findViewById(R.id.btn_done).performClick();
        next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void permissionSwitchesAskForTheirPermissionAndTurnBluetoothOn() throws Exception {
        // Bluetooth starts off so that turning the first switch on can be observed.
        BluetoothAdapter.getDefaultAdapter().disable();
        Activity check = launch(PermissionCheckActivity.class, new Intent());
        ListView list = check.findViewById(R.id.listView);
        // Rows: a spacer, then Bluetooth, location, storage and camera.
        row(list, 1).findViewById(R.id.switchView).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        row(list, 2).findViewById(R.id.switchView).performClick();
        // For location the coarse permission is the second of the requested set, hence index 1.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(check).getLastRequestedPermission().requestedPermissions[1]);
        row(list, 4).findViewById(R.id.switchView).performClick();
        // Camera is requested alone, at index 0.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void newUserSignsUpAndReachesMainWithNoDevices() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_signup).performClick();
        // The sign-up button's screen is started from the recorded intent and idled so its form is
        // ready.
        Activity account = StartApp.start(nextStarted());
        shadowOf(Looper.getMainLooper()).idle();

        submit(account, "ann@example.com", "Ann", "secret1");
        // Waits until the successful sign-up has started another screen, expected to be Main.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MyntApplication.getCurrentUser().isSignedIn());

        Activity main = StartApp.start(next);
        RecyclerView devices = main.findViewById(R.id.rv_device_profile);
        // The footer row alone.
        assertEquals(1, devices.getAdapter().getItemCount());
    }

    @Test
    public void signedInStartGoesStraightToMain() throws Exception {
        // The first launch runs the first-run routing once, so the second launch shows what a
        // returning signed-in user sees.
        StartApp.startUntilIdle(new Intent(app, SplashActivity.class));
        grantStartPermissions();
        UserCloudApi user = MyntApplication.getCurrentUser();
        user.register("bob@example.com", "Bob", "secret2").toBlocking().first();
        user.setSignedIn(true);

        Activity shown = StartApp.startUntilIdle(new Intent(app, SplashActivity.class));
        assertTrue(shown instanceof MainActivity);
    }

    @Test
    public void emptyEmailOrWrongPasswordStaysOnLogin() throws Exception {
        MyntApplication.getCurrentUser().register("cy@example.com", "Cy", "secret3").toBlocking().first();
        // viewType 0 opens the account screen in its sign-in form, which the null name passed to
        // submit below relies on.
        Activity account = launch(MelnovanAccountActivity.class, new Intent().putExtra("viewType", 0));
        shadowOf(Looper.getMainLooper()).idle();

        // An empty email is refused on the spot: the toast is checked without waiting for the
        // server.
        submit(account, "", null, "secret3");
        assertEquals(app.getString(R.string.EMAIL_FORMART_ERROR), latestToast());
        assertNull(nextStarted());

        submit(account, "cy@example.com", null, "wrong");
        // The login button is disabled while the request runs, so its being enabled again marks
        // the server's reply as handled.
        waitFor(() -> account.findViewById(R.id.btn_login).isEnabled());
        assertEquals(app.getString(R.string.API_MESSAGE_100003), latestToast());
        assertNull(nextStarted());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailCanBeSentAgain() throws Exception {
        Activity account = launch(MelnovanAccountActivity.class, new Intent().putExtra("viewType", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // layout_switch turns the form to password reset, where btn_forget sends the request.
        account.findViewById(R.id.layout_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) account.findViewById(R.id.et_email)).setText("dan@example.com");
        View send = account.findViewById(R.id.btn_forget);
        send.performClick();
        // The button is disabled while the request is out; an unknown email gives the
        // API_MESSAGE_100002 toast and leaves it usable for a second send.
        waitFor(send::isEnabled);
        assertTrue(send.isEnabled());
        assertEquals(app.getString(R.string.API_MESSAGE_100002), latestToast());

        // Registering the email makes the same send succeed, shown by the CHECK_RESET_LINK toast.
        MyntApplication.getCurrentUser().register("dan@example.com", "Dan", "secret5").toBlocking().first();
        send.performClick();
        waitFor(() -> app.getString(R.string.CHECK_RESET_LINK).equals(latestToast()));
        assertEquals(app.getString(R.string.CHECK_RESET_LINK), latestToast());
    }

    @Test
    public void loginVideoShowsItsSubtitlesInTurn() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.iv_play_video).performClick();
        Activity video = StartApp.start(nextStarted());
        TextView subtitle = video.findViewById(R.id.tv_subtitle);
        for (String cue : new String[] {"Attach a Mynt to what matters.", "Your phone remembers where it was."}) {
            // Advances the looper clock 100 ms at a time, with a real sleep as well, for up to 100
            // rounds per cue until the subtitle shows that cue; the cues must appear in this
            // order.
            for (int i = 0; i < 100 && !cue.contentEquals(subtitle.getText()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals(cue, subtitle.getText().toString());
        }
    }
}
