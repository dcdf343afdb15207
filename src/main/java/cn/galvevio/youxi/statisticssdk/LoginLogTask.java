/*
 * Follows the same sequence as the enter task but for the loginsuccess file. It writes a device
 * record if needed, appends one record of loginsuccess, time and uid, then runs a blocking upload
 * of the whole file, which is deleted only on a success reply.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;

import java.util.LinkedHashMap;

final class LoginLogTask implements Runnable {
	private final Context context;
	private final String channelId;
	private final String userId;
	
	LoginLogTask(Context context, String channelId, String userId) {
		this.context = context;
		this.channelId = channelId;
		this.userId = userId;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		String logPath = StatClickAgent.getLogPath(context);
		LogUploader.recordDeviceInfo(context, logPath, "loginsuccess", channelId);
		
		LinkedHashMap loginLogMap = new LinkedHashMap();
		loginLogMap.put("type", "loginsuccess");

        loginLogMap.put("currentTime", LogUploader.getCurrentTime());
		
		loginLogMap.put("uid", userId);
		StatClickAgent.onEvent(context, loginLogMap, logPath, "loginsuccess");

		String uploadUrl = LogUploader.buildUploadUrl(context, 1);
		// 同步上传数据到服务器
		LogUploader.uploadLogFile(context, uploadUrl, logPath, "loginsuccess", 1);
	}
}
