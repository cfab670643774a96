/*
 * Holds the union and role that a group call concerns, as public strings with no defaults.
 * toString prints every field, so an unset one appears as 'null' in the text.
 */
package com.tencent.gcloud.msdk.api.group;

/**
 * The game's union (guild) a group operation is about.
 */
public class MSDKUnionInfo {
    public String unionID;
    public String unionName;
    public String zoneID;
    public String roleID;
    public String roleName;
    public String leaderID;
    public String leaderRoleID;
    public String nickName;
    public String extraJson;

    @Override
    public String toString() {
        return "MSDKUnionInfo{unionID='" + unionID + "', unionName='" + unionName + "', zoneID='" + zoneID
                + "', roleID='" + roleID + "', roleName='" + roleName + "', leaderID='" + leaderID
                + "', leaderRoleID='" + leaderRoleID + "', nickName='" + nickName + "', extraJson='" + extraJson + "'}";
    }
}
