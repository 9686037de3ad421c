package com.melnovan.mynt.uix.activity.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.uix.activity.MainActivity;
import com.melnovan.stub.cloud.CloudServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rx.observers.TestSubscriber;

/**
 * A GPS tracker's SIM top-up against the cloud stand-in, reached from Main through the tracker
 * page's menu: the order placed, the WeChat payment answered unpaid, the order listed unpaid.
 */
@RunWith(FreshAppRunner.class)
public class ChargeScreensTest {

    static final String SN = "GPS0000002";

    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // start(0) is given no fixed port, so the address the app must use is read back through
        // getBaseUrl.
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        // Each call blocks through get, so the session exists before the tracker is saved under
        // it.
        UserCloudApi user = MyntApplication.getCurrentUser();
        get(user.register("eve@example.com", "Eve", "secret"));
        get(user.login("eve@example.com", "secret"));
        // The tracker's modes and profiles are filled in before the cloud update, so the state
        // sent and saved carries them.
        DeviceState tracker = new DeviceState();
        tracker.setSerialNumber(SN);
        tracker.setName("Tracker");
        tracker.setDeviceType(1);
        tracker.setAuthority(2);
        tracker.initModes();
        tracker.initProfiles();
        DeviceDataPresenter presenter = new DeviceDataPresenter(app);
        // The state saved locally is the one the cloud returned, not the one built above.
        presenter.saveDevice((DeviceState) get(presenter.updateDeviceCloud(tracker)));
        // The registry reloads from local storage, so Main's list holds the tracker when it is
        // opened.
        DeviceRegistry.getInstance().loadDevices();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the URL keeps later tests from reaching a stopped server.
        CloudSettings.getInstance().setBaseUrl(null);
    }

    /**
     * Blocks for up to 10 s and fails on any error. If nothing was emitted, get(0) throws instead
     * of returning null.
     */
    private static <T> T get(rx.Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    /** Runs the main looper's clock while the cloud answers on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each advancing the looper 50 ms and sleeping 10 ms of real time.
        // That allows 20 s of looper time and at least 4 s of real time before the assert fails
        // with "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void topUpOrderAnsweredUnpaidIsListedUnpaid() throws Exception {
        // The tracker's SIM card ran out ten days ago: the service reports it in arrears
        long expiry = System.currentTimeMillis() / 1000 - 10 * 86400;
        get(new DeviceServiceApi(app).uploadIccid(SN, "89860012345678901234"));
        // The SIM card has to be known to the service before its expiry can be set.
        server.simExpires(SN, expiry);

        // Main, the tracker's row, its page: the SIM status shown, the menu's top-up item
        Activity main = StartApp.start(new Intent(app, MainActivity.class));
        // Drains the activities Main queued at launch, so the next getNextStartedActivity returns
        // the one started by the row tap.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        RecyclerView rows = main.findViewById(R.id.rv_device_profile);
        // Row 0 is the tracker, the only device saved in setUp.
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The first opening fetches the SIM state. The wait ends only once the status text shows
        // it has come back as expired.
        Activity first = StartApp.start(open);
        TextView firstStatus = first.findViewById(R.id.tv_sub_state);
        waitFor(() -> LanguageManager.getString(R.string.SIM_CARD_EXPIRED).contentEquals(firstStatus.getText()));
        // Opened again, with the SIM known: a data SIM (type 201) under 15 days of validity asks
        // for a top-up
        Activity page = StartApp.start(open);
        // The same intent is started again, so this page reads the SIM type and expiry the first
        // page stored.
        assertEquals(LanguageManager.getString(R.string.GPS_TIPS_OVER15),
                ((TextView) page.findViewById(R.id.tv_description)).getText().toString());
        // The right button opens a dialog, and the top-up item is found in it by its text rather
        // than by an id.
        page.findViewById(R.id.btn_right).performClick();
        ArrayList<View> topUp = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(topUp,
                LanguageManager.getString(R.string.MYNT_GPS_DEPOSIT), View.FIND_VIEWS_WITH_TEXT);
        topUp.get(0).performClick();
        Intent chargeIntent = shadowOf(app).getNextStartedActivity();
        // With the cloud out of reach no plan comes in, and a tap on the button orders nothing
        CloudSettings.getInstance().setBaseUrl("http://127.0.0.1:1");
        ChargeActivity offline = (ChargeActivity) StartApp.start(chargeIntent);
        offline.findViewById(R.id.btn_charge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No confirm fragment means the tap did nothing without a plan.
        assertEquals(null, offline.getSupportFragmentManager().findFragmentByTag("ChargeConfirmFragment"));
        // The URL is restored before the second start so that this time the plans load.
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        ChargeActivity charge = (ChargeActivity) StartApp.start(chargeIntent);
        // The profile shows the stored expiry
        TextView expiryDate = charge.findViewById(R.id.tv_expiry_date);
        // expiry is in seconds, so it is multiplied by 1000 to milliseconds for DateFormat.
        // startsWith allows text after the date.
        assertTrue(expiryDate.getText().toString().startsWith(DateFormat.format("yyyy-MM-dd", expiry * 1000).toString()));
        RecyclerView plans = charge.findViewById(R.id.rv_charge_category);
        waitFor(() -> plans.getAdapter().getItemCount() > 0);
        charge.findViewById(R.id.btn_charge).performClick();
        // Both conditions are needed: the fragment can be attached before its pay button is
        // inflated.
        waitFor(() -> charge.getSupportFragmentManager().findFragmentByTag("ChargeConfirmFragment") != null
                && charge.findViewById(R.id.btn_pay) != null);

        // The WeChat SDK request goes out; WeChat's answer is that nothing was paid.
        charge.findViewById(R.id.btn_pay).performClick();
        EventBus.getInstance().post(new DeviceStateEvent("", 1017, false));
        waitFor(() -> charge.getSupportFragmentManager().findFragmentByTag("PayResultFragment") != null
                && charge.findViewById(R.id.iv_status) != null);
        // Gives the result fragment a looper second to set its status icon before the icon is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The check is only that the icon is not the success drawable.
        assertNotEquals(R.drawable.payment_successful_75dp,
                shadowOf(((android.widget.ImageView) charge.findViewById(R.id.iv_status)).getDrawable())
                        .getCreatedFromResId());

        charge.findViewById(R.id.tv_right).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), next.getComponent().getClassName());
        // The list activity is built directly from the started intent.
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, next).setup().get();
        RecyclerView orders = list.findViewById(R.id.recycler_for_refresh);
        // a month header, the order, the footer
        waitFor(() -> orders.getAdapter().getItemCount() == 3);
        // RecyclerView creates no child views until it is measured and laid out. getChildAt(1) is
        // the order row below the month header.
        orders.measure(0, 0);
        orders.layout(0, 0, 1000, 2000);
        TextView status = orders.getChildAt(1).findViewById(R.id.tv_status);
        assertEquals("\u5145\u503c\u5931\u8d25", status.getText().toString());

        // Signed in to an account with no orders, a pull-to-refresh empties the list
        UserCloudApi user = MyntApplication.getCurrentUser();
        get(user.register("max@example.com", "Max", "secret"));
        get(user.login("max@example.com", "secret"));
        // onRefresh is called directly, in place of a pull gesture, now under the new account's
        // session.
        list.onRefresh();
        // Waits for the reload to shrink the list before its exact size is checked.
        waitFor(() -> orders.getAdapter().getItemCount() < 3);
        // the footer alone
        assertEquals(1, orders.getAdapter().getItemCount());
    }
}
