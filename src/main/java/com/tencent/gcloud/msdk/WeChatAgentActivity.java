package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts with its answer. The answer is handed to the handler of its kind
 * waiting in mWeChatMessagesQueue (key 1 group: create or join chatroom, key 2 friend: any other),
 * and the activity finishes at once.
 */
public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {
    public static IWXAPI mWXApi = null;
    public static SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<IWXAPIEventHandler>();

    /**
     * Creates and registers the API with WECHAT_APP_ID from the config. With the id empty, or no
     * activity, mWXApi is left null.
     */
    public static void initialWXEnv(Activity activity) {
        String appId = IT.getConfig("WECHAT_APP_ID", "");
        if (IT.isEmpty(appId) || activity == null) {
            MSDKLog.e("initialWXEnv failed, WECHAT_APP_ID : " + appId + ", activity : " + activity);
            mWXApi = null;
            return;
        }
        mWXApi = WXAPIFactory.createWXAPI(activity, appId, true);
        mWXApi.registerApp(appId);
        MSDKLog.d("initialWXEnv, registerApp : " + appId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mWXApi == null || !mWXApi.handleIntent(getIntent(), this)) {
            MSDKLog.e("WeChatAgentActivity, no WeChat answer handled");
        }
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        MSDKLog.d("WeChatAgentActivity onReq, type : " + baseReq.getType());
        for (IWXAPIEventHandler handler : handlers()) {
            handler.onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        MSDKLog.d("WeChatAgentActivity onResp, type : " + baseResp.getType() + ", errCode : " + baseResp.errCode);
        IWXAPIEventHandler handler = mWeChatMessagesQueue.get(baseResp.getType() == 14 || baseResp.getType() == 15 ? 1 : 2);
        if (handler != null) {
            handler.onResp(baseResp);
        }
    }

    // A copy, since handlers remove themselves from the queue while they run.
    private static IWXAPIEventHandler[] handlers() {
        IWXAPIEventHandler[] copy = new IWXAPIEventHandler[mWeChatMessagesQueue.size()];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = mWeChatMessagesQueue.valueAt(i);
        }
        return copy;
    }
}
