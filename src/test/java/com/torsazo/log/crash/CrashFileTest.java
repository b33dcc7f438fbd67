/*
 * Checks that an uncaught exception thrown on a thread, after FeedbackHelper.init, ends up in a
 * crash_ file named with digits and dashes. CrashFileHelper then finds that file on a traversal
 * and reads it back with a package header and the exception's message. The After method restores
 * the default handler that was in place when the test object was built.
 */
package com.torsazo.log.crash;

import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import speech.sdk.FeedbackHelper;

@RunWith(RobolectricTestRunner.class)
public class CrashFileTest {
    /**
     * Captured when the test object is built, before FeedbackHelper.init replaces the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /** The crash handler ends the process on a later crash: the other tests keep the JVM's. */
    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void anUncaughtExceptionIsWrittenToACrashFile() throws Exception {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // userdebug: the handler hands on to the JVM's instead of ending the process.
        ShadowBuild.setType("userdebug");
        FeedbackHelper.init((event, properties) -> { }, "Ticwatch");

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("watch link lost");
        });
        crashing.start();
        // The uncaught exception handler runs on the dying thread, so once join returns the crash
        // file has been written and the traversal can find it.
        crashing.join();

        CrashFileHelper helper = new CrashFileHelper(RuntimeEnvironment.getApplication());
        // The array lets the listener lambda hand the file back, and the latch makes the test wait
        // up to 5 s for the first read.
        final File[] found = new File[1];
        final CountDownLatch read = new CountDownLatch(1);
        helper.setOnReadListener(file -> {
            found[0] = file;
            read.countDown();
            return true;
        });
        helper.startTraversal();
        assertTrue(read.await(5, TimeUnit.SECONDS));
        // Stopped and unhooked before the assertions, so the traversal calls back into this test
        // no more.
        helper.stopTraversal();
        helper.setOnReadListener(null);
        String log = CrashFileHelper.readLog(found[0]);
        assertTrue(found[0].getName().matches("crash_[-0-9]+\\.log"));
        assertTrue(log.startsWith("Package: com.torsazo.companion\n"));
        assertTrue(log.contains("java.lang.IllegalStateException: watch link lost"));
    }
}
