/*
 * Writes tagged log lines to a dump file on external storage, but only when both the enabled flag
 * and writeToFile are set. The public debug, warn and error methods prefix the tag with ACS_ST and
 * the current thread name, then hand off to writeLog. writeLog has ensureLogDir create the .st
 * folder under the external storage root, then appends one formatted line plus any stack trace to
 * acs_st.dump.
 */
package com.oppo.acs.st.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * 日志帮助类
 * 
 */
public abstract class Logger {
	private final static String LEVEL_DEBUG = "D";

	private final static String LEVEL_INFO = "I";

	private final static String LEVEL_WARN = "W";

	private final static String LEVEL_ERROR = "E";

    /** 输出日志目录、文件名和日志格式常量  ，「[%tF %tT]」表示时间，「 %s」表示等级，「 %s」表示tag，「%s」表示输出 */
   	private static final String LOG_FILE_NAME = "acs_st.dump";

   	private static final String LOG_DIR_NAME = "acs_st";

   	/**
   	 * %tF prints the date and %tT the time, each consuming one argument, which is why writeLog
   	 * passes the same Date twice before level, tag and message.
   	 */
   	private static final String LOG_FORMAT = "[%tF %tT][%s][%s]%s";

   	private final static String CLASS_NAME = "com.oppo.acs.st.c.f";

    private static final boolean forceThrow = false;

	/**
	 * 是否启用日志输出
	 */
	public static volatile boolean enabled;

	
	/**
	 * 是否写入日志文件
	 */
	public static boolean writeToFile = false;
	
	private static String getTagPrefix() {
		return "ACS_ST";
	}

	/**
	 * 写入到文件
	 */
	private static void writeLog(final String level, final String tag, final String msg, final Throwable tr) {

				// 首先检查目录，如果不存在新建之
				if (ensureLogDir()) {
					PrintStream ps = null;
					// The file lives in the .st folder directly under the external storage root,
					// the same folder ensureLogDir creates.
					File logFile = new File(getSdCardDir() + File.separator
							+ ".st", LOG_FILE_NAME);
					try {
						// Opens in append mode with autoflush, so each call adds to earlier
						// output, and the stream is closed in finally after every entry.
						ps = new PrintStream(new FileOutputStream(logFile, true), true);
						Date date = new Date();
						ps.printf(LOG_FORMAT, date, date, level, tag, msg);
						ps.println();
						// With a throwable, its stack trace follows the message line.
						if (null != tr) {// error
							tr.printStackTrace(ps);
							ps.println();
						}
					} catch (FileNotFoundException e) {
						// A file that cannot be opened only prints the exception; the log call
						// itself does not throw it.
						e.printStackTrace();
					} finally {
						if (null != ps) {
							ps.close();
						}
					}
				}
	}

	/**
	 * 确保目录存在
	 * 
	 * @return
	 */
	private static boolean ensureLogDir() {
		// Returns true whenever external storage is mounted, even if mkdirs does not create the
		// folder; any exception gives false and no write.
		try {
			// 获取SD卡路径
			File rootDir = getSdCardDir();

			if (rootDir != null) {
				File logDir = new File(rootDir + File.separator + ".st");

				if (!logDir.exists()) {
					logDir.mkdirs();// 创建文件夹
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	

	/**
	 * 是否挂载SD卡
	 * 
	 * @return
	 */
	private static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();

		// 如果SD卡的状态为:mounted，则返回true；否则返回false
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取SD卡的根目录
	 * 
	 * @return
	 */
	private static File getSdCardDir() {
		// 获取SD卡的状态
		String state = Environment.getExternalStorageState();

		// 如果SD卡的状态为:mounted，则返回SD卡的路径；否则返回null
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Returns null when storage is not mounted, which ensureLogDir turns into false.
			return Environment.getExternalStorageDirectory();
		} else {
			return null;
		}
	}

	/**
	 * 输出调试日志的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 */
	public static void debug(String tag, String msg) {
		debug(tag, msg, null);
	}

	/**
	 * 输出调试日志的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 * @param tr
	 *            异常
	 */
	public static void debug(String tag, String msg, Throwable tr) {
		if (enabled) {
			// Example: a call from thread main with tag ConfigLoader uses the tag
			// ACS_STmain:ConfigLoader, since prefix and thread name are joined with no separator.
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_DEBUG, tag, msg, tr);
		}
	}

	/**
	 * 输出警告的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 */
	public static void warn(String tag, String msg) {
		warn(tag, msg, null);
	}

	/**
	 * 输出警告的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 * @param tr
	 *            异常
	 */
	public static void warn(String tag, String msg, Throwable tr) {
		if (enabled) {
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_WARN, tag, msg, tr);
		}
	}

	/**
	 * 输出错误的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 */
	public static void error(String tag, String msg) {
		if (enabled) {
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_ERROR, tag, msg, null);
		}
	}

	/**
	 * 输出一般信息的内容
	 * 
	 * @param tag
	 *            调试的类型标记
	 * @param msg
	 *            要输出的日志信息
	 */
	private static void info(String tag, String msg) {
		if (enabled) {
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_INFO, tag, msg, null);
		}
	}

	/**
	 * Unlike the public methods, writes without checking enabled or writeToFile.
	 */
	private static void dispatch(String level, String tag, String msg, Throwable tr) {
		writeLog(level, tag, msg, tr);

	}

	private static void info2(String tag, String msg) {
		if (enabled) {
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_INFO, tag, msg, null);
		}
	}


	private static void logError(String tag, String msg) {
		if (enabled) {
			tag = getTagPrefix() + Thread.currentThread().getName() + ":" + tag;
			if(writeToFile)
			writeLog(LEVEL_ERROR, tag, msg, null);
		}
	}

	/**
	 * 写日志任务
	 * 
	 */
	static final class LogWriteTask implements Runnable {
		private String level;

		private String tag;

		private String msg;

		private Throwable tr;

		private LogWriteTask(String level, String tag, String msg, Throwable tr) {
			this.level = level;
			this.tag = tag;
			this.msg = msg;
			this.tr = tr;
		}

		@Override
		public final void run() {
			// Runs the same file write as the public methods, on whatever thread executes this
			// Runnable, without checking the flags.
			Logger.writeLog(this.level, this.tag, this.msg, this.tr);
		}
	}
}
