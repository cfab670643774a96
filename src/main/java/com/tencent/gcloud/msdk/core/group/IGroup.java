/*
 * Contract for a group channel plugin. Every call takes the seqID that tags its answer and an
 * extraJson string. All calls but the list call also take the MSDKUnionInfo, and binding, joining
 * and relation lookups add the MSDKGroupInfo. Each call returns an int on its own, separate from
 * the result that reaches the observer.
 */
package com.tencent.gcloud.msdk.core.group;

import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;

/**
 * A group channel plugin; results reach observer 301 through IT.onPluginRetCallback.
 */
public interface IGroup {

    int createGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson);

    int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson);

    /**
     * The only call with neither a union nor a group argument.
     */
    int getGroupList(String seqID, String extraJson);

    int getGroupState(MSDKUnionInfo unionInfo, String seqID, String extraJson);

    int joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson);

    int unbindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson);

    int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson);

    int sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage groupMessageInfo, String seqID, String extraJson);

    int getGroupRelation(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson);
}
