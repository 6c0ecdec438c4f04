/*
 * Collects events per dataType in a static map and posts them from a background timer. onEvent
 * adds each event under the map's lock. Once a config with a positive frequencyTime is found,
 * onEvent starts a single daemon Timer that runs ReportTask. doReport takes a snapshot of each
 * uploadable dataType's list, posts it, and on success removes only the entries it sent.
 */
package com.oppo.acs.st.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oppo.acs.st.entity.STConfigEntity;
import com.oppo.acs.st.entity.STConfigListEntity;
import com.oppo.acs.st.entity.STStrategyEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计工具类：记录事件，并由ReportTask定时上报
 */
public final class StatUtils {

	static final String TAG = "StatUtils";

	/** 待上报的事件，按dataType存放，发送成功后删除 */
	private static final Map<String, List<Map<String, String>>> pendingEvents = new HashMap<String, List<Map<String, String>>>();

	/**
	 * Created at most once, under the pendingEvents lock; StatUtils itself never cancels it.
	 */
	private static Timer reportTimer;

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Keeps the event until it is sent. The first call starts the report timer, every frequencyTime
	 * seconds of the config's strategy; with no config or no frequencyTime above 0 none is started.
	 */
	public static void onEvent(Context context, String dataType, Map<String, String> event) {
		synchronized (pendingEvents) {
			List<Map<String, String>> events = pendingEvents.get(dataType);
			if (events == null) {
				events = new ArrayList<Map<String, String>>();
				pendingEvents.put(dataType, events);
			}
			events.add(event);
			// Until a usable config turns up, every event retries the config lookup and the timer
			// start.
			if (reportTimer == null) {
				STConfigEntity config = ConfigLoader.getDefaultEntity(context);
				STStrategyEntity strategy = (config == null || config.data == null) ? null : config.data.strategy;
				if (strategy != null && strategy.frequencyTime > 0) {
					// Multiplying by 1000L keeps the product a long, so a large frequencyTime
					// can't overflow int; 3 s gives 3000 ms for both the first delay and the
					// period.
					long period = strategy.frequencyTime * 1000L;
					// A daemon timer thread doesn't keep the JVM alive at exit.
					reportTimer = new Timer("st-report", true);
					// The application context is kept instead of the caller's, which may be an
					// activity.
					reportTimer.schedule(new ReportTask(context.getApplicationContext()), period, period);
				}
			}
		}
	}

	/**
	 * Sends each uploaded dataType's pending events as one JSON array to its url. An HTTP 200 drops
	 * them; any other answer or an IOException keeps them for the next run.
	 */
	static synchronized void doReport(Context context) {
		STConfigEntity config = ConfigLoader.getDefaultEntity(context);
		if (config == null || config.data == null || config.data.metaMap == null) {
			return;
		}
		for (STConfigListEntity entity : config.data.metaMap.values()) {
			if (entity.uploadFlag != 1 || isEmpty(entity.url)) {
				continue;
			}
			List<Map<String, String>> events;
			synchronized (pendingEvents) {
				events = pendingEvents.get(entity.dataType);
				// A copy is taken so the network I/O below runs without holding the lock, and
				// onEvent can keep adding events meanwhile.
				events = events == null ? null : new ArrayList<Map<String, String>>(events);
			}
			if (events == null || events.isEmpty()) {
				continue;
			}
			JSONArray array = new JSONArray();
			for (Map<String, String> event : events) {
				array.put(new JSONObject(event));
			}
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(entity.url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(array.toString().getBytes("UTF-8"));
				out.close();
				int responseCode = connection.getResponseCode();
				connection.disconnect();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Logger.warn(TAG, "report " + entity.dataType + " failed, code=" + responseCode);
					continue;
				}
				synchronized (pendingEvents) {
					// Only the first events.size() entries are removed, which are the ones just
					// sent; events added during the POST stay. For example, if 2 are sent while 1
					// more arrives, the list holds 3, the first 2 are cleared and 1 is left.
					pendingEvents.get(entity.dataType).subList(0, events.size()).clear();
				}
			} catch (IOException e) {
				Logger.warn(TAG, "report " + entity.dataType + " failed", e);
			}
		}
	}
}
