/*
 * Checks ProxyInstrumentation, installed through HookUtil.init, under Robolectric. Each test fakes
 * a task whose base activity is BaseActivity and drives activities through their lifecycle. It
 * then compares what the activities ran (stages) with what the callback heard (heard) and with the
 * static mActivities list. setUp empties both static collections because they outlive each test.
 */
package com.nearme.game.sdk.common.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lifecycle hook and finishing the game activities. */
@RunWith(RobolectricTestRunner.class)
public class HookTest {

    /** What the activities themselves ran, to show the wrapped Instrumentation still works. */
    static final List<String> stages = new ArrayList<>();

    /**
     * Records each stage after calling super, so stages shows that the wrapped Instrumentation
     * still dispatched it.
     */
    public static class BaseActivity extends Activity {
        @Override protected void onCreate(android.os.Bundle b) { super.onCreate(b); stages.add(name() + " create"); }
        @Override protected void onStart() { super.onStart(); stages.add(name() + " start"); }
        @Override protected void onResume() { super.onResume(); stages.add(name() + " resume"); }
        @Override protected void onPause() { super.onPause(); stages.add(name() + " pause"); }
        @Override protected void onStop() { super.onStop(); stages.add(name() + " stop"); }
        @Override protected void onDestroy() { super.onDestroy(); stages.add(name() + " destroy"); }
        String name() { return getClass().getSimpleName(); }
    }

    /**
     * Behaves the same, but is not the task's base activity.
     */
    public static class SecondActivity extends BaseActivity {
    }

    public static class ForeignActivity extends BaseActivity {
        /**
         * Gives a package name other than the app's; the test that uses it expects the callback to
         * hear nothing.
         */
        @Override public String getPackageName() { return "other.app"; }
    }

    /**
     * Filled by the callback; each test instance gets a fresh list.
     */
    private final List<String> heard = new ArrayList<>();

    private final InstrumentationCallback callback = new InstrumentationCallback() {
        @Override public void onActivityCreate(Activity a) { heard.add(a.getClass().getSimpleName() + " create"); }
        @Override public void onActivityDestroy(Activity a) { heard.add(a.getClass().getSimpleName() + " destroy"); }
        @Override public void onActivityPause(Activity a) { heard.add(a.getClass().getSimpleName() + " pause"); }
        @Override public void onActivityResume(Activity a) { heard.add(a.getClass().getSimpleName() + " resume"); }
        @Override public void onActivityStart(Activity a) { heard.add(a.getClass().getSimpleName() + " start"); }
        @Override public void onActivityStop(Activity a) { heard.add(a.getClass().getSimpleName() + " stop"); }
    };

    private Context context;

    @Before
    public void setUp() {
        stages.clear();
        ProxyInstrumentation.mActivities.clear();
        context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Makes BaseActivity the running task's base, the only activity for which create and
        // destroy callbacks are expected.
        task.baseActivity = new ComponentName(context, BaseActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private static void runThrough(ActivityController<?> controller) {
        // One full pass. Destroy also takes the activity off mActivities, as the first test's
        // final check expects.
        controller.create().start().resume().pause().stop().destroy();
    }

    @Test
    public void callbackHearsEveryStageButCreateAndDestroyOnlyForTheBaseActivity() {
        HookUtil.init(context, callback);
        runThrough(Robolectric.buildActivity(BaseActivity.class));
        runThrough(Robolectric.buildActivity(SecondActivity.class));

        List<String> all = Arrays.asList("create", "start", "resume", "pause", "stop", "destroy");
        List<String> expectedStages = new ArrayList<>();
        for (String activity : Arrays.asList("BaseActivity", "SecondActivity")) {
            for (String stage : all) {
                expectedStages.add(activity + " " + stage);
            }
        }
        // All twelve stages ran in order for both activities, so forwarding lost none of them.
        assertEquals(expectedStages, stages);
        // SecondActivity's create and destroy are missing from heard: only the base activity's are
        // passed on to the callback.
        assertEquals(Arrays.asList("BaseActivity create", "BaseActivity start", "BaseActivity resume",
                "BaseActivity pause", "BaseActivity stop", "BaseActivity destroy",
                "SecondActivity start", "SecondActivity resume", "SecondActivity pause", "SecondActivity stop"), heard);
        assertTrue(ProxyInstrumentation.mActivities.isEmpty());
    }

    @Test
    public void activityOfAnotherPackageIsNotReported() {
        HookUtil.init(context, callback);
        runThrough(Robolectric.buildActivity(ForeignActivity.class));
        // The activity still ran all six stages; only the reporting is withheld.
        assertEquals(6, stages.size());
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void finishGameActivitiesFinishesListedActivitiesButLeavesFinishingOnes() {
        HookUtil.init(context, callback);
        Activity first = Robolectric.buildActivity(BaseActivity.class).create().get();
        Activity second = Robolectric.buildActivity(SecondActivity.class).create().get();
        // Create alone lists an activity, in creation order, whether or not it is the base.
        assertEquals(Arrays.asList(first, second), ProxyInstrumentation.mActivities);

        ProxyInstrumentation.finishGameActivities();
        // finishGameActivities marks each listed activity as finishing and empties the list.
        assertTrue(first.isFinishing() && second.isFinishing());
        assertTrue(ProxyInstrumentation.mActivities.isEmpty());

        Activity finishing = Robolectric.buildActivity(SecondActivity.class).create().get();
        finishing.finish();
        // An activity that is already finishing is left alone and stays listed.
        ProxyInstrumentation.finishGameActivities();
        assertEquals(Collections.singletonList(finishing), ProxyInstrumentation.mActivities);
    }

    @Test
    public void activityContextGetsTheProxyInItsOwnInstrumentationField() throws Exception {
        Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        // Called with an Activity rather than the application, init puts the proxy into that
        // activity's own mInstrumentation field, which is read here by reflection.
        HookUtil.init(activity, callback);
        Field field = Activity.class.getDeclaredField("mInstrumentation");
        field.setAccessible(true);
        Instrumentation instrumentation = (Instrumentation) field.get(activity);
        assertTrue(instrumentation instanceof ProxyInstrumentation);
    }
}
