/*
 * Drives the app's presenters the way screens do, against a local CloudServer whose base URL is
 * installed in CloudSettings before each test and cleared after. Each test signs a user up, often
 * binds a tag through bindDevice, calls a presenter, and waits with await for callbacks delivered
 * on the main looper. Views extend TestView, which turns every toast and exception into an entry
 * in errors, so tests end by checking that list is empty. get blocks on an Rx observable for its
 * first value, and cloudDevice reads a device back from the server's list.
 */
package com.melnovan.mynt.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.dao.BatteryDao;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.iview.IAskFriendHelpView;
import com.melnovan.mynt.presenter.iview.IDeviceInfoView;
import com.melnovan.mynt.presenter.iview.ILoginRegisterView;
import com.melnovan.mynt.presenter.iview.MvpView;
import com.melnovan.mynt.util.WechatShareUtil;
import com.melnovan.stub.cloud.CloudServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.observers.TestSubscriber;

/**
 * The presenters as the screens use them, against the loopback cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterTest {

    private CloudServer server;
    private Context context;
    /**
     * Filled by TestView; it starts empty in each test because JUnit makes a new instance per test
     * method.
     */
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // start(0) is followed by reading getBaseUrl, so the address comes from the running server
        // rather than a fixed port.
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the URL stops later code from reaching this stopped server.
        CloudSettings.getInstance().setBaseUrl(null);
    }

    /** Runs the main looper until the condition holds: cloud replies arrive on it. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test once ten seconds of real time pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T> T get(rx.Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // Waits up to ten seconds; a stream that emits nothing makes get(0) throw.
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    private class TestView implements MvpView {
        @Override
        public void showToastMsg(String msg) {
            // Toasts are recorded as errors too, so a test passes only if no presenter showed one.
            errors.add(new RuntimeException(msg));
        }

        @Override
        public void onException(Throwable e) {
            errors.add(e);
        }
    }

    /** Signs a new user in and binds a tag to the account, as pairing does. */
    private DeviceState bindDevice(String sn, String name) {
        // Each call registers a new account named from the serial, so tests sharing this server
        // never share an owner.
        UserCloudApi user = new UserCloudApi(context);
        get(user.register(sn + "@example.com", "owner", "secret"));
        get(user.login(sn + "@example.com", "secret"));
        DeviceState device = new DeviceState();
        device.setSerialNumber(sn);
        device.setName(name);
        device.setPic(sn + ".jpg");
        device.initModes();
        device.initProfiles();
        DeviceDataPresenter presenter = new DeviceDataPresenter(context);
        // updateDeviceCloud binds the tag to the signed-in account and emits the bound state,
        // which is then saved locally.
        DeviceState bound = (DeviceState) get(presenter.updateDeviceCloud(device));
        presenter.saveDevice(bound);
        return bound;
    }

    private DeviceState cloudDevice(String sn) {
        for (DeviceState d : get(new DeviceApi(context).getDevices())) {
            if (sn.equals(d.getSerialNumber())) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void loginSignsInAndCallsTheViewBack() throws Exception {
        List<UserCloudApi> signedIn = new ArrayList<>();
        // Arrays and lists let the local class and lambdas, which capture only effectively final
        // variables, report results.
        boolean[] failed = {false};
        LoginRegisterPresenter presenter = new LoginRegisterPresenter(context);
        class LoginView extends TestView implements ILoginRegisterView {
            public void onLoginSuccess(UserCloudApi user) { signedIn.add(user); }
            public void onLoginFail() { failed[0] = true; }
            public void onRegisterSuccess(UserCloudApi user) { signedIn.add(user); }
            public void onRegisterFail() { failed[0] = true; }
        }
        presenter.attachView(new LoginView());

        // The login screen passes the e-mail, the name and the password in this order.
        presenter.register(MyntApplication.getCurrentUser(), "ann@example.com", "ann", "secret");
        // Waiting on success or failure lets a failed sign-up end the wait at once instead of
        // after ten seconds.
        await(() -> signedIn.size() == 1 || failed[0]);
        presenter.login(MyntApplication.getCurrentUser(), "ann@example.com", "secret");
        await(() -> signedIn.size() == 2 || failed[0]);

        assertEquals(0, errors.size());
        // Index 1 is the login callback; index 0 came from registration.
        UserCloudApi.UserPrefs prefs = signedIn.get(1).getUserPrefs();
        assertEquals("ann", prefs.getUserName());
        assertTrue(prefs.getUserId() > 0);
    }

    @Test
    public void renamingStoresTheNameNotTheAvatarAndControlModeIsSet() throws Exception {
        bindDevice("SN200001", "Keys");
        DeviceInfoPresenter2 infoPresenter = new DeviceInfoPresenter2(context);
        infoPresenter.attachView(new TestViewInfo());
        DeviceStatusPresenter statusPresenter = new DeviceStatusPresenter(context);
        statusPresenter.attachView(new TestView());

        infoPresenter.renameDevice("SN200001", "Wallet");
        statusPresenter.setControlMode("SN200001", 2);

        // The local row is read without waiting, so both presenter calls must have written it
        // before returning; only the cloud side is awaited.
        DeviceState local = new DeviceDao().findBySn("SN200001");
        assertEquals("Wallet", local.getName());
        // The avatar file name set in bindDevice stays as it was.
        assertEquals("SN200001.jpg", local.getPic());
        assertEquals(2, local.getControlMode());
        // Both changes reach the account in the cloud.
        await(() -> {
            DeviceState cloud = cloudDevice("SN200001");
            return "Wallet".equals(cloud.getName()) && cloud.getControlMode() == 2;
        });
        assertEquals(0, errors.size());
    }

    private class TestViewInfo extends TestView implements IDeviceInfoView {
        public void onRemoveSuccess() { }
        public void onAuthorizeWXSuccess() { }
    }

    @Test
    public void batteryEstimateTakesTheHighestRepeatedRecentReading() throws Exception {
        bindDevice("SN200002", "Bag");
        BatteryDao batteryDao = new BatteryDao();
        long now = System.currentTimeMillis();
        int[] readings = {71, 90, 85, 90, 72};
        for (int i = 0; i < readings.length; i++) {
            // i = 0 to 4 gives readings 5 down to 1 minutes before now: 71, 90, 85, 90, 72.
            batteryDao.recordAt("SN200002", readings[i], now - (readings.length - i) * 60000L);
        }

        int estimate = new BatteryPresenter(context).estimateBattery("SN200002");

        // 90 is the only level read twice, and it rounds to itself.
        assertEquals(90, estimate);
        // The estimate is also written to the device row.
        assertEquals(90, new DeviceDao().findBySn("SN200002").getBattery());
    }

    @Test
    public void helpPageIsSharedToWechatAsAWebPage() throws Exception {
        DeviceState device = bindDevice("SN200003", "Bike");
        List<BaseReq> sent = new ArrayList<>();
        // A dynamic proxy implements IWXAPI, keeps every request passed to sendReq and answers
        // true for it.
        IWXAPI wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    // Every other call answers false when it returns boolean, null otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        MyntApplication.ThirdPartySdk sdk = MyntApplication.getInstance().getOpenSDK();
        // The private wxApi field of the app's SDK holder is replaced by reflection so sharing
        // goes through the proxy.
        Field field = MyntApplication.ThirdPartySdk.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        field.set(sdk, wxApi);
        List<String> urls = new ArrayList<>();
        AskFriendHelpPresenter presenter = new AskFriendHelpPresenter(context);
        class ShareView extends TestView implements IAskFriendHelpView {
            public void onShareSuccess(String url) {
                // What the share screen does for a WeChat chat.
                urls.add(url);
                WechatShareUtil.shareWechat(0, "Bike", "Help me find it",
                        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), url);
            }
        }
        presenter.attachView(new ShareView());

        presenter.shareHelpRequest(device, 31.25, 121.5, AskFriendHelpPresenter.CHANNEL_WECHAT);
        await(() -> !urls.isEmpty() || !errors.isEmpty());

        assertEquals(0, errors.size());
        assertTrue(urls.get(0).startsWith(server.getBaseUrl()));
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        // shareWechat's first argument 0 must come out as the chat scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(urls.get(0), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Bike", req.message.title);
        // checkArgs is the SDK's own validation, so the title, page URL and 400 by 400 bitmap must
        // all be acceptable to it.
        assertTrue(req.checkArgs());
    }
}
