/*
 * Forwards the six activity lifecycle calls and finish to the Instrumentation given at
 * construction, so whatever that instance does for each call still happens. Only these seven
 * methods are overridden: every other Instrumentation method runs the superclass's own code on
 * this wrapper, not on mBase.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

/**
 * Passes the calls that the host makes on the process's Instrumentation on to the wrapped one, in
 * the manner of ContextWrapper, so that the wrapped one keeps doing its work.
 */
public class InstrumentationWrapper extends Instrumentation {

    /**
     * Receives every forwarded call; a null base makes each of them throw NullPointerException.
     */
    private final Instrumentation mBase;

    public InstrumentationWrapper(Context context, Instrumentation base) {
        this.mBase = base;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle bundle) {
        mBase.callActivityOnCreate(activity, bundle);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        mBase.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        mBase.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        mBase.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        mBase.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        mBase.callActivityOnStop(activity);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        mBase.finish(resultCode, results);
    }
}
