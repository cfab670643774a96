// Stand-in for the QQ open SDK (the QQ app and its SDK are not rebuilt): the listener that
// Tencent.onActivityResultData answers with the QQ app's result.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
