/*
 * Validates group-operation arguments on the QQ channel and reports failures itself through
 * IT.onPluginRetCallback; no QQ request is built here. Most methods log their arguments under the
 * caller's seqID and check the fields they need. On a failed check they send an MSDKGroupRet
 * carrying the method's own ID with code 11 and return 0. When the check passes they return 1 with
 * no callback, and the log says the operation is handled in server. No state is kept between
 * calls.
 */
package com.tencent.gcloud.msdk.group;

import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class QQGroup implements IGroup {

	@Override
	public int createGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		// The null test inside the log line keeps a null unionInfo from throwing here, so the
		// validation below can report it instead.
		MSDKLog.d("[ " + seqID + " ] createGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		
		// Identifies this operation in the MSDKGroupRet sent on failure; the methods here use 311
		// to 319, one each, except getGroupList, which has none.
		int methodID = 311;
		
		// Creation needs unionID, unionName, zoneID and roleID, and any one that IT.isEmpty flags
		// fails the whole call. For example, a unionInfo with zoneID "" yields MSDKGroupRet(311,
		// 11) and a return of 0.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.unionName) 
				|| IT.isEmpty(unionInfo.zoneID) || IT.isEmpty(unionInfo.roleID)) {
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			MSDKLog.e("[ " + seqID + " ] createGroup, unionID, unionName, zoneID, roleID can not be empty");
			return 0;
		}

		MSDKLog.d("[ " + seqID + " ] createGroup, handle in server");
		// Returning 1 with no callback leaves the result to the server path named in the log; only
		// failures are answered from this class.
		return 1;
	}

	@Override
	public int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] bindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : " 
				+ (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 312;
		
		// Binding needs the union's ID, zone and role, plus a groupInfo with both groupID and
		// groupName. unionName is not required here, unlike in createGroup.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.zoneID) 
				|| IT.isEmpty(unionInfo.roleID) || null == groupInfo || IT.isEmpty(groupInfo.groupID)
				|| IT.isEmpty(groupInfo.groupName)) {
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			MSDKLog.e("[ " + seqID + " ] bindGroup, unionID, zoneID, roleID, groupID, groupName can not be empty");
			return 0;
		}
		
		MSDKLog.d("[ " + seqID + " ] bindGroup, handle in server");

		return 1;
	}

	@Override
	public int getGroupList(String seqID, String extraJson) {
		// No argument is checked, so this method never sends a callback and always returns 1.
		MSDKLog.d("[ " + seqID + " ] getGroupList, with args extra : " + extraJson);

		return 1;
	}

	@Override
	public int getGroupState(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] getGroupState, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 314;

		// Only unionID and zoneID are required; roleID may be empty for a state query.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.zoneID)) {
			MSDKLog.e("[ " + seqID + " ] getGroupState, unionID, zoneID can not be empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			return 0;
		}

		MSDKLog.d("[ " + seqID + " ] getGroupState, handle in server");
		return 1;
	}

	@Override
	public int joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] joinGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : "
				+ (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 315;
		
		// Joining needs the union's ID, zone and role and a groupID; groupName, which bindGroup
		// requires, may be empty here.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.zoneID) 
				|| IT.isEmpty(unionInfo.roleID) || null == groupInfo || IT.isEmpty(groupInfo.groupID)) {
			
			MSDKLog.e("[ " + seqID + " ] joinGroup, unionID, zoneID, roleID, groupID can not be empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			return 0;
		}
		
		MSDKLog.d("[ " + seqID + " ] joinGroup, handle in server");

		return 1;
	}

	@Override
	public int unbindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] unbindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 316;
		
		// Requires the same four fields as createGroup.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.unionName) 
				|| IT.isEmpty(unionInfo.zoneID) || IT.isEmpty(unionInfo.roleID)) {
			
			MSDKLog.e("[ " + seqID + " ] unbindGroup, unionID, unionName, zoneID, roleID can not be empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			return 0;
		}
		
		MSDKLog.d("[ " + seqID + " ] unbindGroup, handle in server");

		return 1;
	}

	@Override
	public int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] remindToBindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 317;
		// Besides union ID, zone and role, a reminder needs leaderID and leaderRoleID; unionName
		// is not checked.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.zoneID) 
				|| IT.isEmpty(unionInfo.roleID) || IT.isEmpty(unionInfo.leaderID) || IT.isEmpty(unionInfo.leaderRoleID)) {
			
			MSDKLog.e("[ " + seqID + " ] remindToBindGroup, unionID, zoneID, roleID, leaderID, leaderRoleID can not be empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			return 0;
		}
		
		MSDKLog.d("[ " + seqID + " ] remindToBindGroup, handle in server");

		return 1;
	}

	@Override
	public int sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage groupMessageInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] sendGroupMessage, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + "groupMessageInfo : " + (groupMessageInfo != null ? groupMessageInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 318;
		// Only unionID is checked; groupMessageInfo may be null and is only logged.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			// Unlike the other failures in this class, this one uses the four-argument
			// MSDKGroupRet, repeating 11 and attaching a readable message.
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}
		
		return 1;
	}
	
	@Override
	public int getGroupRelation(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] getGroupRelation, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : " + (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 319;
		// unionInfo must be non-null, but none of its fields are checked; the field requirement
		// falls on groupInfo.groupID alone.
		if (unionInfo == null || null == groupInfo || IT.isEmpty(groupInfo.groupID)) {
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			MSDKLog.e("[ " + seqID + " ] getGroupRelation, groupID can not be empty");
			return 0;
		}
		
		return 1;
	}
}
