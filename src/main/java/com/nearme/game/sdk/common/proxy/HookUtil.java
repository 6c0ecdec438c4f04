/*
 * Uses reflection to swap the Instrumentation held by the process's ActivityThread for a
 * ProxyInstrumentation that wraps the old one and reports to the given callback. When the context
 * is an Activity, it swaps that Activity's own Instrumentation field the same way. Each swap runs
 * in its own try block, so if the first fails the second still runs. Errors are only printed.
 */
package com.nearme.game.sdk.common.proxy;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HookUtil {
    public static void init(Context context, InstrumentationCallback callback) {
        try {
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClazz.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver and returns
            // the process's thread object.
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            Field mInstrumentationField = activityThreadClazz.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            Instrumentation mInstrumentation = (Instrumentation) mInstrumentationField.get(currentActivityThread);
            // The old instance goes to the proxy's constructor as its base. Calling init a second
            // time would read the current proxy and wrap it in another one.
            mInstrumentationField.set(currentActivityThread, new ProxyInstrumentation(context, mInstrumentation, callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An Activity that already exists keeps its own reference in its mInstrumentation
            // field, so replacing the thread's field alone would not reach it.
            if (context instanceof Activity) {
                Field mInstrumentationField = Class.forName("android.app.Activity").getDeclaredField("mInstrumentation");
                mInstrumentationField.setAccessible(true);
                Instrumentation mInstrumentation = (Instrumentation) mInstrumentationField.get(context);
                mInstrumentationField.set(context, new ProxyInstrumentation(context, mInstrumentation, callback));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
