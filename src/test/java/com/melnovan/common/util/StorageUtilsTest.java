/*
 * Checks, in Robolectric's default process, that the process name equals the package name, and
 * that CrashHandler writes one crash report file under the package folder's "crash" folder and
 * then passes the throwable on to the default handler installed before it was built.
 */
package com.melnovan.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melnovan.common.CrashHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void theMainProcessGetsAWritablePackageDirThatKeepsCrashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getPackageName(), ProcessUtils.getProcessName(app));

        File crashDir = new File(StorageUtils.getPackageDir(app), "crash");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // Installed before CrashHandler is constructed, so this lambda is the handler the crash
        // gets passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            CrashHandler handler = new CrashHandler(app, crashDir);
            RuntimeException crash = new IllegalStateException("tag lost");
            // Called directly on the test thread rather than by letting a thread die.
            handler.uncaughtException(Thread.currentThread(), crash);

            File[] files = crashDir.listFiles();
            // Exactly one report file, whose text holds the exception type and its message.
            assertEquals(1, files.length);
            String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("IllegalStateException: tag lost"));
            assertSame(crash, passedOn[0]);
        } finally {
            // Restores the original default handler so later tests in the same JVM are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
