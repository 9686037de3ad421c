/*
 * Drives the account tab's avatar flow end to end: the gallery pick request is answered with a
 * generated 800 by 600 PNG, the crop screen it leads to is confirmed, and the edit result is fed
 * back so the upload runs. SettingScreensTest is reused as a fixture, so its setUp must run first
 * to start the local CloudServer and sign a user in, and its tearDown stops that server
 * afterwards.
 */
package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The account avatar: a gallery photo picked, cropped to a circle's square and uploaded to the
 * cloud stand-in. Native graphics, so the photo is really decoded, cropped and written.
 */
@RunWith(FreshAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarScreenTest {

    /**
     * Used as a plain object for its setup, teardown and navigation helpers; JUnit does not run
     * its own tests from here.
     */
    private final SettingScreensTest settings = new SettingScreensTest();
    private Application app;

    @Before
    public void setUp() throws Exception {
        settings.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        settings.tearDown();
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        Activity setting = settings.openAccountTab();
        setting.findViewById(R.id.ic_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The gallery answers with a photo of 800 x 600.
        Uri photo = Uri.parse("content://media.mediakey/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Without a registered stream the content URI has nothing to read, so the PNG bytes are
        // what the app gets when it opens the picked photo.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Hands the pick result to the settings screen as if the gallery had answered, which
        // should make it start the crop screen next.
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        ShadowActivity.IntentForResult edit = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(PhotoEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        Activity crop = StartApp.start(edit.intent);
        // Runs whatever the crop screen queued on the main looper before its confirm button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.btn_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result is written to the path the settings screen passed in the "output" extra,
        // so it is read back from there.
        File output = new File(edit.intent.getStringExtra("output"));
        Bitmap cropped = BitmapFactory.decodeFile(output.getPath());
        // a square, within the rounding of the crop's scaling
        assertTrue(Math.abs(cropped.getWidth() - cropped.getHeight()) <= 1);

        // Delivering RESULT_OK for the edit request is what leads to the upload; waitFor then
        // polls because the cloud reply comes back on another thread.
        shadowOf(setting).receiveResult(edit.intent, Activity.RESULT_OK, null);
        SettingScreensTest.waitFor(() -> !MyntApplication.getCurrentUser().getUserPrefs().getAvatar().isEmpty());
        assertTrue(MyntApplication.getCurrentUser().getUserPrefs().getAvatar().contains("avatar/"));
    }

}
