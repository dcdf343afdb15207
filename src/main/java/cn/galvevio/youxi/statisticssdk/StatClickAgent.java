/*
 * Entry points that write bar-separated records to log files in the app's files directory and
 * start upload threads. The public onEvent and onError first write a device record when the target
 * file lacks one, then append the caller's record. The login and enter methods hand that work,
 * plus an upload, to a new thread. They do nothing when neither a Wi-Fi nor a mobile connection is
 * up.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatClickAgent {
	/**
	 * The file names are MD5 hex strings of fixed words, so general and error records go to two
	 * separate files beside the loginsuccess and enter files.
	 */
	private static String logFileName = StatUtils.md5Hex("log");
	private static String errorFileName = StatUtils.md5Hex("error");
	

	// 获取日志的存储路径
	public static String getLogPath(Context context) {
		StringBuffer strBuff = new StringBuffer();
		// The returned path always ends in a separator, because callers build file paths by plain
		// concatenation with it.
		strBuff.append(context.getFilesDir()).append(File.separator);
		return strBuff.toString();
	}
	
	/**
	 * 异常日志的记录
	 * 
	 * @param context
	 * @param logDatas
	 *            待记录的数据
	 */
	public static void onError(Context context, LinkedHashMap logDatas, String channelId) {
		// 记录日志前，先记录设备信息
		LogUploader.recordDeviceInfo(context, getLogPath(context), errorFileName, channelId);
		onEvent(context, logDatas, getLogPath(context), errorFileName);
	}

	/**
	 * 日志的记录
	 * 
	 * @param context
	 * @param logDatas
	 *            待记录的数据
	 */
	public static void onEvent(Context context, LinkedHashMap logDatas, String channelId) {
		// 记录日志前，先记录设备信息
		LogUploader.recordDeviceInfo(context, getLogPath(context), logFileName, channelId);
		onEvent(context, logDatas, getLogPath(context), logFileName);
	}

	/**
	 * Synchronized on the class so that concurrent task threads append their records one call at a
	 * time. Each value must be a String or the cast throws, and a null value is appended as the
	 * text null. For type, currentTime and uid, the buffer holds loginsuccess|T|42| before
	 * trimTrailing runs, and then CRLF is added.
	 */
	public static synchronized void onEvent(Context context, LinkedHashMap logDatas, String logPath, String logFileName) {
		String splitChar = "|";
		StringBuffer strBuff = new StringBuffer();
		Iterator iter = logDatas.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String value = (String) entry.getValue();
			strBuff.append(value).append(splitChar);
		}
		StringUtil.trimTrailing(strBuff, '|');
		strBuff.append("\r\n");
		StatUtils.appendToFile(strBuff.toString(), logPath, logFileName);
	}
	
	// 用户登陆成功之后，不管有没有玩过游戏，用户登陆成功了就要记录此log记录
	public static void onLoginSuccess(Context context, String userId, String channelId) {
		if (StatUtils.isNetworkAvailable(context)) {
			new Thread(new LoginLogTask(context,channelId, userId)).start();
		}
	}
	
	// 用户进入游戏之后，就要记录一条进入游戏log记录
	public static void postGameEnterLog(Context context, String userId, String channelId) {
		if (StatUtils.isNetworkAvailable(context)) {
			new Thread(new EnterLogTask(context, channelId, userId)).start();
		}
	}
}
