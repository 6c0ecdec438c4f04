/*
 * Wraps an existing Instrumentation and passes every lifecycle call through super first, then
 * reports events for activities in the app's own package to an InstrumentationCallback. Create and
 * destroy are reported only for the activity whose class matches the base activity of the top
 * running task, which is looked up again on each of those events. Start, stop, pause and resume
 * are reported for every same-package activity. The static mActivities list, shared by all
 * instances, records created same-package activities so that finishGameActivities can finish them
 * together.
 */
package com.nearme.game.sdk.common.proxy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.nearme.game.sdk.InstrumentationWrapper;
import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ProxyInstrumentation
        extends InstrumentationWrapper {

    // Set when the "super_key_debug" marker file exists on external storage
    private static boolean debugEnabled = false;
    // Set when the "temp_key_file" marker file exists on external storage
    private static boolean packageDebugEnabled = false;
    /**
     * Static, so every proxy instance adds to and removes from this one list. Entries are added on
     * create for same-package activities and removed on destroy, for any package, or by
     * finishGameActivities.
     */
    public static List<Activity> mActivities = new ArrayList();
    /**
     * Null when the task lookup yields nothing, in which case isBaseActivity is false for any
     * activity with a class name.
     */
    private String baseActivityClassName;

    private Context appContext;

    private final InstrumentationCallback callback;

    public ProxyInstrumentation(Context context, Instrumentation baseInstrumentation, InstrumentationCallback callback) {
        super(context, baseInstrumentation);
        // An exception while checking storage is ignored and the flags keep their values. Because
        // the flags are static, once any instance sets one it stays set.
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            if (new File(path + File.separator + "super_key_debug").exists()) {
                debugEnabled = true;
            }
            if (new File(path + File.separator + "temp_key_file").exists()) {
                packageDebugEnabled = true;
            }
        } catch (Exception e) {
        }
        this.callback = callback;
        // The application context is kept so that package comparisons and ActivityManager lookups
        // don't depend on the passed context, which may be an Activity.
        this.appContext = context.getApplicationContext();
        updateBaseActivityName(this.appContext);
    }

    private boolean isBaseActivity(Activity activity) {
        if (TextUtils.equals(activity.getComponentName().getClassName(), this.baseActivityClassName)) {
            return true;
        }
        return false;
    }

    public static void finishGameActivities() {
        try {
            // Iterate over a copy so entries can be removed from the list inside the loop
            for (Activity activity : new ArrayList<Activity>(mActivities)) {
                // Activities already finishing are skipped and stay in the list until
                // callActivityOnDestroy removes them.
                if (!activity.isFinishing()) {
                    mActivities.remove(activity);
                    activity.getLocalClassName();
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the loop ends the whole process with status 0.
            System.exit(0);
        }
    }

    private void updateBaseActivityName(Context context) {
        // Cleared first so a failed lookup leaves null rather than the previous task's name.
        this.baseActivityClassName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Asks for at most one task, the most recent, whose baseActivity is the first activity
            // of that task.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
                if (runningTaskInfo != null) {
                    ComponentName baseActivity = runningTaskInfo.baseActivity;
                    if (baseActivity != null) {
                        this.baseActivityClassName = baseActivity.getClassName();
                    }
                }
            }
        }
    }

    private static boolean isOwnPackage(Activity activity, Context context) {
        if (isSamePackage(activity, context)) {
            return true;
        }
        return false;
    }

    private static boolean isSamePackage(Activity activity, Context context) {
        if (TextUtils.equals(activity.getPackageName(), context.getPackageName())) {
            return true;
        }
        return false;
    }

    @Override
    public final void callActivityOnCreate(Activity activity, Bundle bundle) {
        // Super runs first, so the activity's own onCreate has completed before the callback sees
        // it.
        super.callActivityOnCreate(activity, bundle);
        if (isSamePackage(activity, this.appContext)) {
            mActivities.add(activity);
            // Refreshed after the activity is added. For example, if the first activity of a new
            // task is com.x.MainActivity, the base name becomes com.x.MainActivity and it matches
            // itself; a second activity started in that task does not match.
            updateBaseActivityName(this.appContext);
            if (isBaseActivity(activity)) {
                this.callback.onActivityCreate(activity);
                if (debugEnabled) {
                    activity.getLocalClassName();
                }
            }
        }
    }

    @Override
    public final void callActivityOnDestroy(Activity activity) {
        super.callActivityOnDestroy(activity);
        // Removed before the package check, so activities from any package are dropped from the
        // list.
        mActivities.remove(activity);
        if (isSamePackage(activity, this.appContext)) {
            // Refreshed again so the destroyed activity is compared with the task's current base,
            // not the one cached at create.
            updateBaseActivityName(this.appContext);
            if (isBaseActivity(activity)) {
                this.callback.onActivityDestroy(activity);
                if (debugEnabled) {
                    activity.getLocalClassName();
                }
            }
        }
    }

    @Override
    public final void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        if (packageDebugEnabled) {
            activity.getPackageName();
            this.appContext.getPackageName();
        }
        // Unlike create and destroy, there is no base-activity check here, so every same-package
        // activity reaches onActivityPause; the same holds for resume, start and stop.
        if (isOwnPackage(activity, this.appContext)) {
            this.callback.onActivityPause(activity);
            if (debugEnabled) {
                activity.getLocalClassName();
            }
        }
    }

    @Override
    public final void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        if (packageDebugEnabled) {
            activity.getPackageName();
            this.appContext.getPackageName();
        }
        if (isOwnPackage(activity, this.appContext)) {
            this.callback.onActivityResume(activity);
            if (debugEnabled) {
                activity.getLocalClassName();
            }
        }
    }

    @Override
    public final void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        if (isOwnPackage(activity, this.appContext)) {
            this.callback.onActivityStart(activity);
            if (debugEnabled) {
                activity.getLocalClassName();
            }
        }
    }

    @Override
    public final void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        if (isOwnPackage(activity, this.appContext)) {
            this.callback.onActivityStop(activity);
            if (debugEnabled) {
                activity.getLocalClassName();
            }
        }
    }
}
