/*
 * Contract for a friend channel plugin. The share, send, add and game-center calls take a parsed
 * MSDKFriendReqInfo plus the seqID and observerID their answer goes to. queryFriends pages through
 * results by page and count. The two boolean methods answer questions about a method ID before it
 * runs.
 */
package com.tencent.gcloud.msdk.core.friend;

import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * A friend channel plugin; results reach the observer through IT.onPluginRetCallback.
 */
public interface IFriend {

    void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void queryFriends(String subChannel, int page, int count, boolean isInGame, String seqID, String extra);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    boolean isBackendSupported(int methodID, int type, String seqID);

    boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID);
}
