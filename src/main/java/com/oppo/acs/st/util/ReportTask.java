/*
 * Timer task that calls StatUtils.doReport with the stored context, skipping that run when
 * StatUtils.isNetworkAvailable returns false.
 */
package com.oppo.acs.st.util;

import android.content.Context;

import java.util.TimerTask;

final class ReportTask extends TimerTask {

	final Context context;

	ReportTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Logger.debug(StatUtils.TAG, "schedule report task now!!!");
		// 没有网络
		if (!StatUtils.isNetworkAvailable(context)) {
			Logger.debug(StatUtils.TAG, "schedule task no net!");
			return;
		}
		StatUtils.doReport(context);
	}
}
