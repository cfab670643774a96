package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * Receives the game activity's results and destroy, handed on by MSDKPlatform.
 */
public interface IActivityEventHandler {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
