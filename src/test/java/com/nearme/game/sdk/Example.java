/*
 * Runs the library end to end under Robolectric and prints each result: the lifecycle callbacks,
 * finishGameActivities, the parsed statistics config, both file logs, and a statistics report
 * received by a local HTTP collector. Host state is set up first, because the hook reads the
 * running task and the file logs need mounted storage. The collector must be listening on the port
 * that the config's urls name before any event is recorded.
 */
package com.nearme.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.proxy.HookUtil;
import com.nearme.game.sdk.common.proxy.ProxyInstrumentation;
import com.oppo.acs.logging.LogUtil;
import com.oppo.acs.st.util.ConfigLoader;
import com.oppo.acs.st.util.Logger;
import com.oppo.acs.st.util.StatUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import statsserver.StatsCollector;

/**
 * The library used as an app would use it, on Robolectric: mvn test -Dtest=Example. Not a test:
 * it prints what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class GameActivity extends Activity {
    }

    public static class MenuActivity extends Activity {
    }

    static void print(Activity activity, String call) {
        System.out.println("callback " + call + ": " + activity.getClass().getSimpleName());
    }

    @Test
    public void run() throws Exception {
        // The host's part: the running task, mounted storage and the stand-in stats collector.
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, GameActivity.class);
        // GameActivity becomes the task's base activity. HookTest expects create and destroy
        // callbacks only for that activity, so none are printed for MenuActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StatsCollector collector = new StatsCollector();

        System.out.println("== lifecycle hook");
        // Installed before any activity is built, so the proxy sees every activity that follows.
        HookUtil.init(app, new InstrumentationCallback() {
            @Override public void onActivityCreate(Activity activity) { print(activity, "onActivityCreate"); }
            @Override public void onActivityDestroy(Activity activity) { print(activity, "onActivityDestroy"); }
            @Override public void onActivityPause(Activity activity) { print(activity, "onActivityPause"); }
            @Override public void onActivityResume(Activity activity) { print(activity, "onActivityResume"); }
            @Override public void onActivityStart(Activity activity) { print(activity, "onActivityStart"); }
            @Override public void onActivityStop(Activity activity) { print(activity, "onActivityStop"); }
        });
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).create().start().resume();

        System.out.println("== finishGameActivities, listed: " + ProxyInstrumentation.mActivities.size());
        // HookTest expects every listed activity to be marked finishing and the list to be
        // emptied, so this prints true, true and 0.
        ProxyInstrumentation.finishGameActivities();
        System.out.println("finishing: game " + game.get().isFinishing() + ", menu " + menu.get().isFinishing()
                + "; listed: " + ProxyInstrumentation.mActivities.size());
        // Finishing only marks the activities; the controllers still have to drive the remaining
        // stages.
        game.pause().stop().destroy();
        menu.pause().stop().destroy();

        System.out.println("== statistics config");
        System.out.println(ConfigLoader.getDefaultEntity(app));

        System.out.println("== file logs");
        // Each logger needs both its on switch and its file switch, plus mounted storage, before
        // FileLogTest sees its dump file written.
        LogUtil.enabled = true;
        LogUtil.fileLogEnabled = true;
        LogUtil.debug("Example", "common log line");
        LogUtil.error("Example", "common error", new IllegalStateException("example"));
        Logger.enabled = true;
        Logger.writeToFile = true;
        Logger.warn("Example", "statistics log line");
        File root = Environment.getExternalStorageDirectory();
        System.out.print(new String(Files.readAllBytes(new File(root, ".acs/acs_common.dump").toPath()), "UTF-8"));
        System.out.print(new String(Files.readAllBytes(new File(root, ".st/acs_st.dump").toPath()), "UTF-8"));

        System.out.println("== statistics report");
        for (String name : new String[] {"start_game", "level_up"}) {
            Map<String, String> event = new HashMap<>();
            event.put("event", name);
            event.put("time", String.valueOf(System.currentTimeMillis()));
            // Both events go under "game", whose shipped config uploads to the collector. The
            // first call starts the timer with the shipped frequencyTime of 3, so the first POST
            // comes about 3 s later.
            StatUtils.onEvent(app, "game", event);
        }
        // Polls every 100 ms for at most 100 tries, about 10 s in all, and stops as soon as a body
        // arrives.
        for (int i = 0; i < 100 && collector.bodies().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("collector received: " + collector.bodies());
        collector.stop();
    }
}
