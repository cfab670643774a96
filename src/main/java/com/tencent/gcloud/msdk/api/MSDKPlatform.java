/*
 * Static hub between the game activity and the plugins. initialize stores the activity that
 * getActivity and getActivityCur both return. The activity's results and destroy are relayed to
 * QQLifeCycleObserver, and observers sit in a map keyed by id and guarded by its own lock. Call
 * initialize first, since until then both getters return null.
 */
package com.tencent.gcloud.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * The game's entry: initialize with its activity, hand on the activity's results and destroy, and
 * register an observer per id for the plugins' results.
 */
public class MSDKPlatform {

    private static Activity mActivity = null;
    /**
     * Calling setObserver with an id that is already taken replaces the earlier observer.
     */
    private static final SparseArray<MSDKInnerCallback<MSDKRet>> mObservers = new SparseArray<MSDKInnerCallback<MSDKRet>>();

    public static void initialize(Activity activity) {
        mActivity = activity;
        MSDKLog.d("MSDKPlatform.initialize() with " + activity);
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static Activity getActivityCur() {
        return mActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        MSDKLog.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
        QQLifeCycleObserver.onActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        MSDKLog.d("onDestroy");
        QQLifeCycleObserver.onDestroy();
    }

    public static void setObserver(int observerID, MSDKInnerCallback<MSDKRet> observer) {
        synchronized (mObservers) {
            mObservers.put(observerID, observer);
        }
    }

    public static MSDKInnerCallback<MSDKRet> getObserver(int observerID) {
        synchronized (mObservers) {
            // Returns null when no observer is registered under the id.
            return mObservers.get(observerID);
        }
    }
}
