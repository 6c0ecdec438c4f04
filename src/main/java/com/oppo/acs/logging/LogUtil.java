/*
 * Appends log entries to a dump file in a hidden folder at the root of external storage. The
 * public debug, warn and error methods do nothing unless enabled is set. When it is set, they
 * prefix the tag with the upper-cased module name and the calling thread's name. They write only
 * if fileLogEnabled is also true. writeToFile checks that storage is mounted, creates the folder
 * if needed, then opens the file in append mode, writes one entry and closes it again.
 */
package com.oppo.acs.logging;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public abstract class LogUtil {

    private static final String TAG = "LogUtil";

    /**
     * Both flags must be true for an entry to reach the file; enabled is checked first on every
     * call.
     */
    public static volatile boolean enabled = false;
    public static boolean fileLogEnabled = false;

    private static final String LEVEL_DEBUG   = "D";
    private static final String LEVEL_INFO    = "I";
    private static final String LEVEL_WARN    = "W";
    private static final String LEVEL_ERROR   = "E";

    private static final String LOG_DIR_NAME  = ".acs";
    private static final String LOG_FILE_NAME = "acs_common.dump";

    private static final String MODULE_NAME   = "acs_common";

    /**
     * %tF and %tT each consume one Date argument, which is why writeToFile passes the same Date
     * twice, giving e.g. "[date time][D][ACS_COMMON main:Net]hello".
     */
    private static final String LOG_FORMAT    = "[%tF %tT][%s][%s]%s";

    private static final boolean LOG_ASYNC    = false;


    /**
     * Yields "ACS_COMMON " with a trailing space, so thread "main" and tag "Net" become
     * "ACS_COMMON main:Net".
     */
    private static String getTagPrefix() {
        return MODULE_NAME.toUpperCase() + " ";
    }

    // Writes a single log entry to the dump file when run.
    static final class LogTask implements Runnable {
        private String level;
        private String tag;
        private String message;
        private Throwable throwable;

        private LogTask(String level, String tag, String message,
                        Throwable throwable) {
            super();
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }

        /**
         * Writes straight through without checking enabled or fileLogEnabled, so the code creating
         * the task decides whether logging is on.
         */
        @Override
        public final void run() {
            LogUtil.writeToFile(level, tag, message, throwable);
        }
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    /**
     * The rebuilt tag is local only; a null throwable means no stack trace is appended.
     */
    public static void debug(String tag, String message, Throwable throwable) {
        if (enabled) {
            tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
            if(fileLogEnabled) {
                writeToFile(LEVEL_DEBUG, tag, message, throwable);
            }
        }
    }

    private static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (enabled) {
            tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
            if(fileLogEnabled) {
                writeToFile(LEVEL_ERROR, tag, message, throwable);
            }
        }
    }

    private static void info(String tag, String message) {
        if (enabled) {
            tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
            if(fileLogEnabled) {
                writeToFile(LEVEL_INFO, tag, message, null);
            }
        }
    }

    private static void logInfo(String tag, String message) {
        if (enabled) {
            tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
            if(fileLogEnabled) {
                writeToFile(LEVEL_INFO, tag, message, null);
            }
        }
    }

    private static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        if (enabled) {
            tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
            if(fileLogEnabled) {
                writeToFile(LEVEL_WARN, tag, message, throwable);
            }
        }

    }

    private static void logInternal(String level, String tag, String message,
                                    Throwable throwable) {
        writeToFile(level, tag, message, throwable);
    }

    /**
     * Returns false when storage is not mounted or any exception is thrown, and writeToFile then
     * drops the entry silently.
     */
    private static boolean ensureLogDir() {
        try {
            File logDir = getLogDir();
            if (logDir == null) {
                return false;
            }
            File destDir = new File(logDir + File.separator + LOG_DIR_NAME);

            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    private static boolean isExternalStorageMounted() {
        String sdcardStatus = Environment.getExternalStorageState();
        return sdcardStatus.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A null result means external storage is in any state other than mounted.
     */
    private static File getLogDir() {
        if (isExternalStorageMounted()) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    private static void writeToFile(String level, String tag, String message,
                                    Throwable throwable) {
        if (!ensureLogDir()) {
            return;
        }

        // Resolves to the storage root, then ".acs", then "acs_common.dump", matching the folder
        // ensureLogDir prepared.
        File logFile = new File(getLogDir() + File.separator
                + LOG_DIR_NAME, LOG_FILE_NAME);

        PrintStream ps = null;
        try {
            // Append mode keeps earlier entries, and autoflush pushes each println to disk.
            // Opening the file per entry leaves no handle open between calls.
            ps = new PrintStream(new FileOutputStream(logFile, true), true);
            Date now = new Date();
            ps.printf(LOG_FORMAT, now, now, level, tag, message);
            ps.println();
            if (throwable != null) {
                throwable.printStackTrace(ps);
                ps.println();
            }
        } catch (FileNotFoundException exception) {
            // PrintStream reports write errors through checkError instead of throwing, so only
            // opening the file can fail here; the entry is then lost.
            exception.printStackTrace();
        } finally {
            // Closing in finally releases the file even if formatting or printing the stack trace
            // throws.
            if(ps != null) {
                ps.close();
            }
        }

    }
}
