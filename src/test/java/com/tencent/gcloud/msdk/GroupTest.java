package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.MSDKModules;

import org.junit.Test;

public class GroupTest extends SocialTestBase {

    private IGroup group(String channel) {
        return (IGroup) MSDKModules.getInstance().getChannelInstance(IGroup.class,
                "com.tencent.gcloud.msdk.group." + channel + "Group", "seq", true);
    }

    private static MSDKUnionInfo union(String unionID, String unionName, String zoneID, String roleID,
                                       String leaderID, String leaderRoleID) {
        MSDKUnionInfo union = new MSDKUnionInfo();
        union.unionID = unionID;
        union.unionName = unionName;
        union.zoneID = zoneID;
        union.roleID = roleID;
        union.leaderID = leaderID;
        union.leaderRoleID = leaderRoleID;
        union.roleName = "r";
        return union;
    }

    private static MSDKGroupInfo info(String groupID, String groupName) {
        MSDKGroupInfo info = new MSDKGroupInfo();
        info.groupID = groupID;
        info.groupName = groupName;
        return info;
    }

    @Test
    public void qqGroupChecksFields() {
        IGroup qq = group("QQ");
        MSDKUnionInfo full = union("u", "n", "z", "r", "l", "lr");
        MSDKGroupInfo g = info("g", "gn");
        MSDKUnionInfo noName = union("u", "", "z", "r", "l", "lr");
        MSDKUnionInfo noRole = union("u", "n", "z", "", "l", "lr");
        MSDKUnionInfo noLeader = union("u", "n", "z", "r", "l", "");
        // each operation: 1 when its fields are there, then 0 for a field it needs
        assertEquals("1 0", qq.createGroup(full, "seq", "") + " " + qq.createGroup(noName, "seq", ""));
        assertEquals("1 1 0", qq.bindGroup(noName, g, "seq", "") + " " + qq.getGroupList("seq", "")
                + " " + qq.bindGroup(full, info("g", ""), "seq", ""));
        assertEquals("1 0", qq.getGroupState(noRole, "seq", "") + " " + qq.getGroupState(union("u", "n", "", "r", "l", "lr"), "seq", ""));
        assertEquals("1 0", qq.joinGroup(noName, info("g", ""), "seq", "") + " " + qq.joinGroup(noRole, g, "seq", ""));
        assertEquals("1 0", qq.unbindGroup(full, "seq", "") + " " + qq.unbindGroup(noName, "seq", ""));
        assertEquals("1 0", qq.remindToBindGroup(noName, "seq", "") + " " + qq.remindToBindGroup(noLeader, "seq", ""));
        assertEquals("1 0", qq.sendGroupMessage(union("u", "", "", "", "", ""), null, "seq", "")
                + " " + qq.sendGroupMessage(null, null, "seq", ""));
        assertEquals("1 0", qq.getGroupRelation(new MSDKUnionInfo(), g, "seq", "")
                + " " + qq.getGroupRelation(full, info("", "gn"), "seq", ""));
        for (int method = 311; method <= 319; method++) {
            if (method != 313) {
                expect("301 " + method + " 11 " + (method == 318 ? 11 : 0));
            }
        }
        expectNoMore();
    }

    private Intent sentToWeChat(int type) {
        Intent intent = started();
        assertEquals("com.tencent.mm " + type, intent.getPackage() + " " + intent.getIntExtra("wx_type", 0));
        return intent;
    }

    @Test
    public void weChatGroupReachesWeChat() throws Exception {
        install("com.tencent.mm", 700000000);
        IGroup wx = group("WeChat");
        MSDKUnionInfo union = union("u", "n", "z", "r", "", "");
        assertEquals(0, wx.createGroup(union, "seq", ""));
        Intent create = sentToWeChat(14);
        assertEquals("u n r create_room", create.getStringExtra("wx_groupId") + " " + create.getStringExtra("wx_chatroomName")
                + " " + create.getStringExtra("wx_chatroomNickName") + " " + create.getStringExtra("wx_transaction"));
        // with a share waiting too, each answer reaches only its own observer
        friend("WeChat").share(req(10000, "desc", "d"), "seq", 201);
        sentToWeChat(2);
        WeChatFriendTest.answer(14, 0, "create_room");
        expect("301 311 0 0");
        expectNoMore();
        WeChatFriendTest.answer(2, 0, "x");
        expect("201 211 0 0");

        union.extraJson = "{\"nickName\":\"nick\"}";
        int[] codes = {-2, -4, -5};
        String[] rets = {"301 315 2 0", "301 315 26 9999", "301 315 9999 -5"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(0, wx.joinGroup(union, null, "seq", ""));
            assertEquals("nick", sentToWeChat(15).getStringExtra("wx_chatroomNickName"));
            WeChatFriendTest.answer(15, codes[i], "join_room");
            expect(rets[i]);
        }

        assertEquals("0 0 0", wx.bindGroup(union, null, "seq", "") + " " + wx.getGroupList("seq", "")
                + " " + wx.remindToBindGroup(union, "seq", ""));
        expect("301 312 7 0");
        expect("301 313 7 0");
        expect("301 317 7 0");
        assertEquals("1 1 1 1", wx.getGroupState(union, "seq", "") + " " + wx.unbindGroup(union, "seq", "")
                + " " + wx.sendGroupMessage(union, null, "seq", "") + " " + wx.getGroupRelation(union, null, "seq", ""));
        assertEquals(0, wx.createGroup(union("u", "", "z", "r", "", ""), "seq", ""));
        expect("301 311 11 0");
        assertEquals(0, wx.getGroupRelation(union("", "n", "z", "r", "", ""), null, "seq", ""));
        expect("301 319 11 11");
        expectNoMore();
    }

    @Test
    public void weChatGroupWithoutWeChat() {
        assertEquals(0, group("WeChat").createGroup(union("u", "n", "z", "r", "", ""), "seq", ""));
        expect("301 311 15 0");
    }
}
