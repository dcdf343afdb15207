/*
 * Runs on its own thread to write the device record if needed, append one enter record, and upload
 * the whole enter log file. The upload blocks this thread. On a success reply LogUploader deletes
 * the file; otherwise its records stay and are sent again with the next upload.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

final class EnterLogTask implements Runnable {
	private final Context context;
	private final String channelId;
	private final String userId;
	
	EnterLogTask(Context context, String channelId, String userId) {
		this.context = context;
		this.channelId = channelId;
		this.userId = userId;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		String logPath = StatClickAgent.getLogPath(context);
		// 首先记录设备信息
		LogUploader.recordDeviceInfo(context, logPath, "enter", channelId);
		
		LinkedHashMap enterLogMap = new LinkedHashMap();
		enterLogMap.put("type", "enter");

		// 记录当前的系统时间
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // After onEvent joins the values in insertion order, the line reads enter, then the time
        // in yyyy-MM-dd HH:mm:ss form, then the uid, separated by bars.
        enterLogMap.put("currentTime", sdf.format(currentDate));
		
		enterLogMap.put("uid", userId);
		StatClickAgent.onEvent(context, enterLogMap, logPath, "enter");

		String uploadUrl = LogUploader.buildUploadUrl(context, 1);
		// 同步上传数据到服务器
		LogUploader.uploadLogFile(context, uploadUrl, logPath, "enter", 1);
	}
}
