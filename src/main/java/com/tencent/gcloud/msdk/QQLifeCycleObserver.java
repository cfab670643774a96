package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Hands the game activity's results and destroy on to the QQ plugins' handlers, one per slot.
 */
public class QQLifeCycleObserver {

    public static SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<IActivityEventHandler>();

    // A handler may remove itself while it runs, so the current ones are taken first.
    private static IActivityEventHandler[] handlers() {
        IActivityEventHandler[] list = new IActivityEventHandler[mQQMessageQueue.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = mQQMessageQueue.valueAt(i);
        }
        return list;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityEventHandler handler : handlers()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy() {
        for (IActivityEventHandler handler : handlers()) {
            handler.onDestroy();
        }
    }
}
