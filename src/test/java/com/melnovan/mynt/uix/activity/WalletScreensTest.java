/*
 * Tests the wallet tab of MainActivity against a CloudServer on a free local port that both
 * CloudSettings and WalletUtils point at, and that tearDown clears again. One account is
 * registered and signed in first. The test activates the wallet through a confirmation popup, has
 * the server reward the new address, switches tabs so the balance reloads, then opens the bills
 * screen and checks its rows. Its own waitFor advances the looper clock and fails on timeout.
 */
package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.stub.cloud.CloudServer;
import com.melnovan.wallet.WalletUtils;
import com.melnovan.wallet.storage.WalletStorage;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallet tab of Main against the cloud stand-in: activating the wallet, its balance and bills.
 */
@RunWith(FreshAppRunner.class)
public class WalletScreensTest {

    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        // The wallet code keeps its own base URL, separate from CloudSettings, so both must point
        // at the server.
        WalletUtils.setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        UserCloudApi user = MyntApplication.getCurrentUser();
        user.register("fay@example.com", "Fay", "secret").toBlocking().first();
        user.setSignedIn(true);
    }

    @After
    public void tearDown() {
        server.stop();
        CloudSettings.getInstance().setBaseUrl(null);
        WalletUtils.setBaseUrl(null);
    }

    /** Runs the main looper's clock while the cloud answers on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each moving the main looper clock 100 ms and sleeping 10 ms so delayed
        // posts run; unlike the helper in the other tests it asserts at the end.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void walletIsActivatedAndShowsBalanceAndBills() throws Exception {
        MainActivity main = (MainActivity) StartApp.start(new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.rb_wallet)).performClick();
        // The activation panel is looked up each round, since it may not be in the layout yet.
        waitFor(() -> main.findViewById(R.id.cl_activate) != null
                && main.findViewById(R.id.cl_activate).isShown());

        main.findViewById(R.id.cl_activate).performClick();
        PopupWindow confirm = shadowOf(app).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.dlg_btn_confirm).performClick();
        WalletStorage storage = new WalletStorage(app);
        // Activation is done once an address is stored and the activation panel is gone from the
        // layout.
        waitFor(() -> storage.getWalletAddress() != null && main.findViewById(R.id.cl_activate) == null);

        // The server credits 12.5 to the new address, which the balance check below looks for.
        server.reward(storage.getWalletAddress(), 202, 12.5);
        ((RadioButton) main.findViewById(R.id.rb_list)).performClick();
        ((RadioButton) main.findViewById(R.id.rb_wallet)).performClick();
        TextView balance = main.findViewById(R.id.tv_balance);
        // Only "12" is checked, so the balance's number formatting is free to vary.
        waitFor(() -> balance.getText().toString().contains("12"));

        ListView options = main.findViewById(R.id.lv_options);
        View bills = options.getAdapter().getView(0, null, options);
        // performItemClick goes through the list's item click listener, which should start
        // WalletRecordActivity.
        options.performItemClick(bills, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WalletRecordActivity.class.getName(), next.getComponent().getClassName());
        WalletRecordActivity record = (WalletRecordActivity) StartApp.start(next);
        RecyclerView list = record.findViewById(R.id.recycler_for_refresh);
        // Waits until both bills have arrived from the server.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView only creates child views on layout, so it is measured and laid out before
        // getChildAt is used.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The first row shown must be the reward bill.
        assertEquals(app.getString(R.string.WLLTBILL_REWARD_NEW),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }
}
