/*
 * Exercises the user, device, share, wallet and sync clients against a local CloudServer; before
 * each test CloudSettings and WalletUtils are pointed at it, and after each test they are pointed
 * away. get drives each Observable to completion on the test thread through a TestSubscriber and
 * expects one value, while error expects a CloudException. Login state lives in
 * UserCloudApi.UserPrefs on the shared application context, so whichever user signed in last is
 * the one later DeviceApi calls act for. The sync test instead runs DeviceSync and pumps the main
 * looper until its listener reports success.
 */
package com.melnovan.mynt.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.cloud.business.DeviceSync;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.stub.cloud.CloudServer;
import com.melnovan.wallet.WalletUtils;
import com.melnovan.wallet.cloud.WalletApi;
import com.melnovan.wallet.model.Transaction;
import com.melnovan.wallet.model.Wallet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.observers.TestSubscriber;

/**
 * The cloud calls against the loopback stand-in, reached through the base-URL settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    private CloudServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The base URL is read back from the running server rather than built from the port
        // argument.
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        WalletUtils.setBaseUrl(server.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // The base URLs are reset from system properties so that later tests in the JVM don't keep
        // calling a stopped server; an absent property passes null.
        CloudSettings.getInstance().setBaseUrl(System.getProperty("mynt.cloud.base_url"));
        WalletUtils.setBaseUrl(System.getProperty("mynt.wallet.base_url"));
    }

    private static <T> T get(Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // The timeout does not fail by itself; if nothing arrives within 10 s, assertValueCount(1)
        // fails instead.
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        subscriber.assertValueCount(1);
        return subscriber.getOnNextEvents().get(0);
    }

    private static CloudException error(Observable<?> observable) {
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // Fails unless the terminal error is a CloudException, which makes the cast below hold.
        subscriber.assertError(CloudException.class);
        return (CloudException) subscriber.getOnErrorEvents().get(0);
    }

    private UserCloudApi signUp(String email, String name) {
        UserCloudApi user = new UserCloudApi(context);
        get(user.register(email, name, "secret"));
        // login's observable emits a UserCloudApi, which is returned so callers can act as the new
        // user; every account uses the same password.
        return get(user.login(email, "secret"));
    }

    private DeviceState addDevice(String sn, String name) {
        DeviceState device = new DeviceState();
        device.setSerialNumber(sn);
        device.setName(name);
        device.initModes();
        device.initProfiles();
        // Modes and profiles are initialised before upload, and the DeviceState returned is the
        // one the cloud sent back, with its cloud id.
        return get(new DeviceApi(context).addDevice(device));
    }

    private static DeviceState find(List<DeviceState> devices, String sn) {
        for (DeviceState d : devices) {
            if (sn.equals(d.getSerialNumber())) {
                return d;
            }
        }
        // Failing here with the serial named gives a clearer message than a later
        // NullPointerException would.
        throw new AssertionError(sn + " not listed");
    }

    @Test
    public void registerThenLoginStoresTheTokenInThePrefs() {
        UserCloudApi user = new UserCloudApi(context);
        get(user.register("ann@example.com", "ann", "secret"));
        // The id and token are captured right after register so the test can show that login
        // replaces the token.
        long userId = user.getUserPrefs().getUserId();
        String registerToken = user.getUserPrefs().getToken();

        get(user.login("ann@example.com", "secret"));

        // A fresh UserPrefs reads what the earlier calls persisted through the same context.
        UserCloudApi.UserPrefs prefs = new UserCloudApi.UserPrefs(context);
        assertTrue(userId > 0);
        assertEquals(userId, prefs.getUserId());
        assertEquals("ann", prefs.getUserName());
        assertNotEquals(registerToken, prefs.getToken());
        // The stored token is the one the cloud accepts.
        get(new DeviceApi(context).getDevices());
    }

    @Test
    public void wrongPasswordAndStaleTokenAreRefusedWithTheirCodes() {
        UserCloudApi user = signUp("bo@example.com", "bo");

        // A wrong password is refused with 100003, and after logout a device list is refused with
        // 100012.
        assertEquals(100003, error(user.login("bo@example.com", "wrong")).getErrorCode());

        get(user.logout());
        assertEquals(100012, error(new DeviceApi(context).getDevices()).getErrorCode());
    }

    @Test
    public void addedDeviceIsListed() {
        signUp("cy@example.com", "cy");
        DeviceState added = addDevice("SN0001", "keys");

        DeviceState listed = find(get(new DeviceApi(context).getDevices()), "SN0001");

        // The cloud id returned by addDevice must not be "-1" and must match the one in the later
        // listing.
        assertNotEquals("-1", added.getCloudId());
        assertEquals(added.getCloudId(), listed.getCloudId());
        assertEquals("keys", listed.getName());
        assertTrue(listed.isOwner());
    }

    @Test
    public void uploadedLocationIsReadBackAsLatest() {
        signUp("di@example.com", "di");
        DeviceApi api = new DeviceApi(context);
        get(api.uploadLocation("SN0002", 31.25, 121.5, 1000L, 20f));
        get(api.uploadLocation("SN0002", 31.5, 121.75, 2000L, 20f));

        // Two uploads at times 1000 and 2000; the latest is expected to be the second, at 31.5,
        // 121.75.
        GpsLocation latest = get(api.getLatestLocation("SN0002"));

        assertEquals(31.5, latest.latitude, 1e-9);
        assertEquals(121.75, latest.longitude, 1e-9);
        assertEquals(2000L, latest.updateTime);
        // The tracker commands reach their paths too; a network check reports the tracker's last
        // contact.
        assertEquals(0L, (long) get(new DeviceServiceApi(context).checkNetwork("SN0002")));
        // Before the server records the tracker, checkNetwork returns 0; after trackerReached it
        // returns a positive value.
        server.trackerReached("SN0002");
        assertTrue(get(new DeviceServiceApi(context).checkNetwork("SN0002")) > 0);
    }

    @Test
    public void sharedDeviceIsListedByTheFriend() {
        signUp("fay@example.com", "fay");
        // fay's id is read before eve signs in, because signing in overwrites the stored user.
        long fay = new UserCloudApi.UserPrefs(context).getUserId();
        signUp("eve@example.com", "eve");
        addDevice("SN0003", "bag");
        DeviceServiceApi service = new DeviceServiceApi(context);

        get(service.shareDevice("SN0003", new String[]{String.valueOf(fay)}, 2));
        // eve, now signed in, shares SN0003 with fay's id; each friend comes back as a SyncRecord
        // whose createTime holds the user id and whose path holds the user name, as the assertions
        // below check.
        List<SyncRecord> friends = get(service.listFriendShares("SN0003"));
        get(new UserCloudApi(context).login("fay@example.com", "secret"));
        // Logging in as fay switches the stored session, so this listing is fay's, and the shared
        // device shows with isOwner false.
        DeviceState shared = find(get(new DeviceApi(context).getDevices()), "SN0003");

        assertEquals(1, friends.size());
        assertEquals(fay, friends.get(0).createTime);
        assertEquals("fay", friends.get(0).path);
        assertEquals("bag", shared.getName());
        assertFalse(shared.isOwner());
    }

    @Test
    public void createdWalletIsBoundAndRead() {
        signUp("gil@example.com", "gil");
        UserCloudApi.UserPrefs prefs = new UserCloudApi.UserPrefs(context);
        // The wallet calls take the user id as a string; it goes in both as the caller and as the
        // last argument.
        String userId = String.valueOf(prefs.getUserId());
        WalletApi wallet = new WalletApi(context);

        Transaction<Wallet> created = get(wallet.createWallet(userId, prefs.getToken(), userId));
        // The transaction detail is fetched by the uuid that createWallet returned, and its state
        // is expected to be 1.
        Transaction detail = get(wallet.getTransactionDetail(userId, prefs.getToken(), created.getUuid()));
        get(wallet.updateWalletAddress(userId, prefs.getToken(), created.getData().getAddress(), userId));
        // After the address is bound, getWalletInfo is expected to return that address with a zero
        // balance.
        Wallet info = get(wallet.getWalletInfo(userId, prefs.getToken()));

        assertEquals(1, detail.getState());
        assertEquals(created.getData().getAddress(), info.getAddress());
        assertEquals(0.0, info.getBalance(), 0);
    }

    @Test
    public void syncBringsCloudDevicesDownAndLocalDevicesUp() throws Exception {
        UserCloudApi user = signUp("hal@example.com", "hal");
        user.setSignedIn(true);
        addDevice("SN0004", "keys");
        // local exists only on the phone and SN0004 only in the cloud, so one sync should bring
        // each across.
        DeviceState local = new DeviceState();
        local.setSerialNumber("SN0005");
        local.setName("pet");
        local.initModes();
        local.initProfiles();
        List<DeviceState> added = new ArrayList<>();
        List<String> cloudIds = new ArrayList<>();
        // A one-element array lets the anonymous listener set the flag that the loop reads.
        boolean[] done = {false};
        DeviceSync sync = new DeviceSync(context, new DeviceSync.DeviceLocalSync() {
            // Returns local whatever key is asked for.
            public DeviceState getLocalUploadDevice(String key) { return local; }
            public void onLocalAdd(DeviceState device) { added.add(device); }
            public void onLocalCloudIdUpdate(DeviceState device) { cloudIds.add(device.getCloudId()); }
            public void onLocalUpdate(DeviceState device) { }
            public void onLocalRemove(String sn) { }
            public void onRefreshLocalDevices() { }
            public void onLocalPicUpdate(String sn, String path, long dump) { }
        });
        sync.addListener(new DeviceSync.DeviceSyncListener() {
            public void onSyncSuccess() { done[0] = true; }
            // Any sync error aborts the test with the cloud's message.
            public void onSyncError(int errorCode, String errorMsg) { throw new AssertionError(errorMsg); }
        });

        List<DeviceState> phone = new ArrayList<>();
        phone.add(local);
        sync.syncDevices(phone, user, null);
        // Up to 500 rounds of draining the main looper and sleeping 20 ms, about 10 s in all,
        // waiting for onSyncSuccess.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(done[0]);
        // The cloud-only device arrives through onLocalAdd, and uploading the phone-only one
        // yields exactly one cloud id update, which matches the id the cloud now lists for SN0005.
        assertEquals("keys", added.get(0).getName());
        assertEquals(1, cloudIds.size());
        assertEquals(cloudIds.get(0), find(get(new DeviceApi(context).getDevices()), "SN0005").getCloudId());
    }
}
