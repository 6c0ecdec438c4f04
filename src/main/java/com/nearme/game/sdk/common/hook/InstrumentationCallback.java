/*
 * Six hooks, one per activity lifecycle stage; HookTest expects create and destroy to be heard
 * only for the task's base activity, and nothing at all for an activity of another package.
 */
package com.nearme.game.sdk.common.hook;

import android.app.Activity;

/**
 * Hears the lifecycle of the app's activities from ProxyInstrumentation. The library's caller
 * implements it and hands it to HookUtil.init.
 */
public interface InstrumentationCallback {

    void onActivityCreate(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);
}
