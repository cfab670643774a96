/*
 * Carries out group operations on the WeChat channel through the WeChat open SDK, turning union
 * data into chatroom create and join requests. The constructor initialises the WeChat environment
 * for the platform activity and keeps the shared IWXAPI instance. createGroup and joinGroup
 * register a one-shot IWXAPIEventHandler in WeChatAgentActivity's shared queue before calling
 * sendReq. That handler later maps the WeChat response code onto an MSDKGroupRet, sent with the
 * same seqID. bindGroup, getGroupList and remindToBindGroup answer at once with code 7, while the
 * other methods only check unionID and return 1.
 */
package com.tencent.gcloud.msdk.group;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.CreateChatroom;
import com.tencent.mm.opensdk.modelbiz.JoinChatroom;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatGroup implements IGroup {
	
	/**
	 * Copied from WeChatAgentActivity.mWXApi at construction and not refreshed in this class, so
	 * it stays null if initialisation left it null; createGroup checks for that before building a
	 * request.
	 */
	private IWXAPI mIWXApi;
	
	public WeChatGroup() {
		MSDKLog.d("WeChat Group initialize start");
		// Runs first so that mWXApi is read after initialisation rather than before it.
		WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
		mIWXApi = WeChatAgentActivity.mWXApi;
	}
	
	/**
	 * Registers the handler that turns WeChat's asynchronous reply into the plugin callback. It
	 * captures seqID and methodID so the result is tagged for the request that caused it. All
	 * group requests register under the same key 1 in the shared queue.
	 */
	private void setWXClientCallback(final String seqID, final int methodID) {
		MSDKLog.d("[ " + seqID + "] setWXClientCallback");
		WeChatAgentActivity.mWeChatMessagesQueue.put(1, new IWXAPIEventHandler() {
			
			@Override
			public void onReq(BaseReq baseReq) {
				MSDKLog.d("[ " + seqID + "] IWXAPIEventHandler onReq");
				// The entry at key 1 is removed on the first request or response, so the handler
				// fires at most once.
				WeChatAgentActivity.mWeChatMessagesQueue.delete(1);
			}
			
			@Override
			public void onResp(BaseResp baseResp) {
				MSDKLog.d("[ " + seqID + "] IWXAPIEventHandler onResp : " + baseResp.errCode);
				// The entry is removed before the result is dispatched, so a callback that starts
				// another group request can register its own handler under key 1 without it being
				// deleted here.
				WeChatAgentActivity.mWeChatMessagesQueue.delete(1);
				switch (baseResp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:   // 用户拒绝授权
					MSDKLog.d("[ " + seqID + " ] WeChat groupd methodid : " + methodID + " denied!");
					// A denial is reported with 26 and 9999 plus WeChat's errStr, not with the raw
					// errCode.
					IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 26, 9999, "wechat response error : " +  baseResp.errStr), seqID);
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:   // 用户取消
					MSDKLog.d("[ " + seqID + " ] WeChat groupd methodid : " + methodID + " cancel!");
					IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 2), seqID);
					break;
				case BaseResp.ErrCode.ERR_OK:  // 正确返回
					MSDKLog.d("[ " + seqID + " ] WeChat groupd methodid : " + methodID + " success!");
					IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 0), seqID);
					break;
				// Any other code is passed through as the third argument, with 9999 as the second.
				// For example, ERR_SENT_FAILED gives MSDKGroupRet(methodID, 9999, ERR_SENT_FAILED,
				// message).
				default:
					MSDKLog.d("[ " + seqID + " ] WeChat groupd errorcode=" + baseResp.errCode);
					IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 9999, baseResp.errCode, "WeChat response error : " +  baseResp.errStr), seqID);
					break;
				}
			}
		});
	}

	@Override
	public int createGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] createGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 311;
		
		// Creating a chatroom needs unionID, unionName and roleName, which fill groupId,
		// chatroomName and chatroomNickName below. This failure is not logged, unlike the later
		// checks.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID) || IT.isEmpty(unionInfo.unionName) 
				|| IT.isEmpty(unionInfo.roleName)) {
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11), seqID);
			return 0;
		}
		
		// Checked after the arguments, so bad arguments are reported with 11 even when WeChat is
		// unavailable.
		if (mIWXApi == null) {
			MSDKLog.e("make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 17, 13, "make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'"), seqID);
			return 0;
		}
		
		// A missing WeChat app ends the call with code 15 before any handler is registered.
		if (!mIWXApi.isWXAppInstalled()) {
			MSDKLog.e("[ " + seqID + " ] need to install wechat app");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 15), seqID);
			return 0;
		}
		
		CreateChatroom.Req req = new CreateChatroom.Req();
		req.transaction = "create_room";
		req.groupId = unionInfo.unionID;
		req.chatroomName = unionInfo.unionName;
		req.chatroomNickName = unionInfo.roleName;
		// openId is taken from MSDKTools for the WeChat login channel.
		req.openId = MSDKTools.getLoginChannelOpenID("WeChat");
		// The handler goes in before sendReq so it is already in the queue when WeChat's reply is
		// delivered.
		setWXClientCallback(seqID, methodID);
		
		if (mIWXApi != null) {
			mIWXApi.sendReq(req);
			
			// Builds the report payload, for example {"method":"sendReq","methodID":311}. If a put
			// throws, logExtra stays null and reportLog still runs with null.
			JSONObject logJson = new JSONObject();
			String logExtra = null;
			try {
				logJson.put("method", "sendReq");
				logJson.put("methodID", methodID);
				
				logExtra = logJson.toString();
			} catch (JSONException e) {
				MSDKLog.e("json parse exception, message : " + e.getMessage());
			}

			IT.reportLog("WeChatGroup", seqID, logExtra);
		} else {
			MSDKLog.e("[ " + seqID + " ] mIWXApi is null, please init");
		}
		
		// A return of 0 here is not a failure; the outcome arrives later through the handler
		// registered above.
		return 0;
	}

	@Override
	public int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] bindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : " 
				+ (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);

		int methodID = 312;
		
		// No check or request is made; every bindGroup call is answered at once with code 7.
		IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 7), seqID);

		return 0;
	}

	@Override
	public int getGroupList(String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] getGroupList, with args extra : " + extraJson);

		int methodID = 313;

		IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 7), seqID);
		return 0;
	}

	@Override
	public int getGroupState(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] getGroupState, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 314;

		// Only unionID is checked. Success returns 1 with no callback, the same pattern that
		// unbindGroup, sendGroupMessage and getGroupRelation follow.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}

		return 1;
	}

	@Override
	public int joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] joinGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : "
				+ (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 315;
		
		// Only unionID is required; the nickname is optional and may come from extraJson instead.
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}
		
		JoinChatroom.Req req = new JoinChatroom.Req();
		req.transaction = "join_room";
		req.groupId = unionInfo.unionID;
		// A non-empty unionInfo.nickName wins; otherwise the nickName field of unionInfo.extraJson
		// is used. For example, nickName "" with extraJson {"nickName":"Guest"} sends Guest.
		if (unionInfo.nickName != null && unionInfo.nickName.length() > 0) {
			req.chatroomNickName = unionInfo.nickName;
		} else {
			try {
				JSONObject jsonNode = new JSONObject(unionInfo.extraJson);
				if (jsonNode.has("nickName")) {
					req.chatroomNickName = jsonNode.getString("nickName");
				}
			} catch (JSONException e) {
				MSDKLog.e("[ " + seqID + " ] get nickName for json exception, message : " + e.getMessage());	
			}
		}
		req.openId = MSDKTools.getLoginChannelOpenID("WeChat");
		
		setWXClientCallback(seqID, methodID);
		
		if (mIWXApi != null) {
			mIWXApi.sendReq(req);
			
			JSONObject logJson = new JSONObject();
			String logExtra = null;
			try {
				logJson.put("method", "sendReq");
				logJson.put("methodID", methodID);
				
				logExtra = logJson.toString();
			} catch (JSONException e) {
				MSDKLog.e("json parse exception, message : " + e.getMessage());
			}

			IT.reportLog("WeChatGroup", seqID, logExtra);
		} else {
			MSDKLog.e("[ " + seqID + " ] mIWXApi is null, please init");
		}
		
		return 0;
	}

	@Override
	public int unbindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] unbindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		
		int methodID = 316;
		
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}
		
		return 1;
	}

	@Override
	public int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] remindToBindGroup, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 317;
		
		// Answered at once with code 7 and no argument check, as bindGroup and getGroupList are.
		IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 7), seqID);

		return 0;
	}

	@Override
	public int sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage groupMessageInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] sendGroupMessage, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + "groupMessageInfo : " + (groupMessageInfo != null ? groupMessageInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 318;
		
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}
		
		return 1;
	}

	@Override
	public int getGroupRelation(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extraJson) {
		MSDKLog.d("[ " + seqID + " ] getGroupRelation, with args unionInfo : " + (unionInfo != null ? unionInfo.toString() : "null") + ", groupInfo : " + (groupInfo != null ? groupInfo.toString() : "null") + ", extra : " + extraJson);
		int methodID = 319;
		
		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID + " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, 11, 11, "unionInfo is null or unionInfo.unionID is empty"), seqID);
			return 0;
		}
		
		return 1;
	}
}
