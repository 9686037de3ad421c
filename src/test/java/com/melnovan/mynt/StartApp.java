package com.melnovan.mynt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.stub.cloud.CloudServer;
import com.melnovan.wallet.WalletUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host: the Application named in the
 * manifest, the launcher activity, the main looper run through its posted routing, and each
 * activity the app starts brought up in turn. Prints the activity that shows and writes a PNG of
 * its screen under target/. The cloud stand-in runs on loopback and the app's base-URL settings
 * point at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        WalletUtils.setBaseUrl(server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = startUntilIdle(launch);

            System.out.println("Showing: " + shown.getClass().getName());
            File png = new File("target", "start-screen.png");
            writePng(shown, png);
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
            CloudSettings.getInstance().setBaseUrl(null);
            WalletUtils.setBaseUrl(null);
        }
    }

    /**
     * Creates the activity the intent names, then runs the main looper (its clock moved on) and
     * starts whatever it asks for, until it asks for nothing more.
     */
    public static Activity startUntilIdle(Intent intent) throws ClassNotFoundException {
        Activity shown = start(intent);
        Intent next;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return shown;
            }
            shown = start(next);
        }
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clz = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(clz, intent).setup().get();
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
