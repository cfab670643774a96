package com.tencent.gcloud.msdk.api.group;

/**
 * A chat group of the channel.
 */
public class MSDKGroupInfo {
    public String groupID;
    public String groupName;

    @Override
    public String toString() {
        return "MSDKGroupInfo{groupID='" + groupID + "', groupName='" + groupName + "'}";
    }
}
