/*
 * Checks both file loggers: LogUtil writing to .acs/acs_common.dump and Logger writing to
 * .st/acs_st.dump under external storage. Each test starts with storage mounted and all four
 * switches on.
 */
package com.oppo.acs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.oppo.acs.logging.LogUtil;
import com.oppo.acs.st.util.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The common and the statistics file logs. */
@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    private File commonDump;
    private File statDump;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        commonDump = new File(root, ".acs/acs_common.dump");
        statDump = new File(root, ".st/acs_st.dump");
        switchOn(true, true);
    }

    /**
     * Sets the on and file switches of both loggers at once, since the tests always turn them
     * together.
     */
    private static void switchOn(boolean enabled, boolean toFile) {
        LogUtil.enabled = enabled;
        LogUtil.fileLogEnabled = toFile;
        Logger.enabled = enabled;
        Logger.writeToFile = toFile;
    }

    private static void logAll() {
        LogUtil.debug("Net", "common debug");
        // warn with a null throwable must still write its line.
        LogUtil.warn("Net", "common warn", null);
        LogUtil.error("Net", "common error", new IllegalStateException("common cause"));
        Logger.debug("Rep", "stat debug");
        Logger.warn("Rep", "stat warn", new IllegalArgumentException("stat cause"));
        Logger.error("Rep", "stat error");
    }

    @Test
    public void eachCallAppendsLevelPrefixedTagMessageAndStackTrace() throws Exception {
        logAll();
        String thread = Thread.currentThread().getName();
        String common = new String(Files.readAllBytes(commonDump.toPath()), "UTF-8");
        // Lines look like [yyyy-MM-dd HH:mm:ss][D][ACS_COMMON thread:tag]message, with a space
        // between the common prefix and the thread name.
        assertTrue(common, common.contains("][D][ACS_COMMON " + thread + ":Net]common debug"));
        assertTrue(common, common.contains("][W][ACS_COMMON " + thread + ":Net]common warn"));
        assertTrue(common, common.contains("][E][ACS_COMMON " + thread + ":Net]common error"));
        assertTrue(common, common.contains("java.lang.IllegalStateException: common cause\n\tat "));
        // The whole file must begin with a timestamped D entry, which is the first call's.
        assertTrue(common, common.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[D\\].*"));
        String stat = new String(Files.readAllBytes(statDump.toPath()), "UTF-8");
        // Here the prefix runs straight into the thread name, with no space after ACS_ST.
        assertTrue(stat, stat.contains("][D][ACS_ST" + thread + ":Rep]stat debug"));
        assertTrue(stat, stat.contains("][W][ACS_ST" + thread + ":Rep]stat warn"));
        assertTrue(stat, stat.contains("][E][ACS_ST" + thread + ":Rep]stat error"));
        assertTrue(stat, stat.contains("java.lang.IllegalArgumentException: stat cause\n\tat "));

        logAll();
        String twice = new String(Files.readAllBytes(commonDump.toPath()), "UTF-8");
        // A second round appends to the file rather than rewriting it.
        assertTrue("appends", twice.length() > common.length() && twice.startsWith(common));
    }

    @Test
    public void nothingIsWrittenWithAFlagOffOrStorageUnmounted() {
        switchOn(false, true);
        logAll();
        switchOn(true, false);
        logAll();
        switchOn(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        logAll();
        assertFalse(commonDump.exists());
        assertFalse(statDump.exists());
    }
}
