/*
 * Builds device records, upload URLs and the compressed, encrypted upload body for the log files,
 * and acts as the callback that removes a log once the server confirms it. Callers run
 * recordDeviceInfo, then append their own record, then call uploadLogFile. uploadLogFile deflates
 * the log into a sibling .gz file, encrypts those bytes with EncryptUtil, and posts them through
 * CustomerHttpClient. The callback is a new LogUploader bound to the same directory and file name.
 * onResponse deletes the log and the .gz copy only when the reply is JSON with success true, so
 * failed uploads keep their records for the next attempt.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.galvevio.youxi.util.EncryptUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public class LogUploader implements StatCallback {
	/**
	 * Set by the constructor from the upload call; onResponse joins them by plain concatenation to
	 * find the files to delete.
	 */
	private final String logFileName;
	private final String logDirectory;
	
	private LogUploader(String logDirectory, String logFileName) {
		this.logDirectory = logDirectory;
		this.logFileName = logFileName;
	}
	
	public static String getCurrentTime() {
        Date currentDate = Calendar.getInstance().getTime();
        // A fresh formatter on each call means the upload threads never share a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(currentDate);
	}
	
	// 根据传递过来的参数构建出上传日志所使用到的URL
	public static String buildUploadUrl(Context context, int appId) {
		// The query carries cmd from ActionLogConfig, encrypt=1, and dev set to the identifier
		// from getOrCreateImei, which is created and stored on the first call.
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("http://stats.example/appsvc/appsvc.php")
				   .append("?cmd=" + ActionLogConfig.actionLogName)
				   .append("&encrypt=1")
				   .append("&dev=").append(StatUtils.getOrCreateImei(context));
		return strBuff.toString();
	}
	
	/**
	 * 记录设备信息，首字段为"device"
	 * 记录的设备信息：imei、PhoneNumber，应用包名，android的版本，手机品牌
	 */
	@SuppressWarnings("unchecked")
	public static void recordDeviceInfo(Context context, String logPath, String logFileName, String channelId) {
		String folderStr = StatClickAgent.getLogPath(context);
		File logFile = new File(folderStr);
		// 先判断文件是否已经存在记录设备信息，有则先不写设备信息了
		if(!logFile.exists() 
		|| !StatUtils.readFileContent(logPath, logFileName).startsWith("device|")) {
			LinkedHashMap deviceMap = new LinkedHashMap();
			deviceMap.put("type", "device");
			deviceMap.put("imei", StatUtils.getOrCreateImei(context));
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = telephonyManager.getLine1Number();
	        if (!StringUtil.isEmpty(phoneNumber) 
	        && "15555215554".equals(phoneNumber)) {
	            phoneNumber = "";
	        }
			deviceMap.put("phoneNumber", StringUtil.isEmpty(phoneNumber) ? "" : phoneNumber);
			deviceMap.put("manufacturer", Build.MANUFACTURER);
			deviceMap.put("model", Build.MODEL);
			deviceMap.put("version", Build.VERSION.RELEASE);
			// 获取App的包信息
			PackageInfo pkgInfo = StatUtils.getPackageInfo(context);
			// Insertion order fixes the record layout: device, imei, phone, manufacturer, model,
			// release, versionCode, versionName, channel, package, time.
			deviceMap.put("versionCode", String.valueOf(pkgInfo.versionCode));
			deviceMap.put("versionName", pkgInfo.versionName);
			deviceMap.put("channel", channelId);
			deviceMap.put("package", context.getPackageName());
			deviceMap.put("currentTime", getCurrentTime());
			StatClickAgent.onEvent(context, deviceMap, logPath, logFileName);
		}
	}
	
	/**
	 * 上传信息到服务器
	 * 
	 * @param url
	 *            上传信息的URL
	 */
	public static void uploadLogFile(Context context, String url, String logPath, String logFileName, int appId) {
		// null means the log file is missing or compressing failed, and in that case nothing is
		// sent.
		byte[] bytes = readCompressedLog(logPath, logFileName);
		if (bytes != null) {
			try {
				// Binding the callback to logPath and logFileName makes a success reply delete
				// exactly the file that was sent.
				CustomerHttpClient.postData(context, url, EncryptUtil.encrypt(EncryptUtil.getDESKey(), bytes), new LogUploader(logPath, logFileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 读压缩文件
	 * 
	 * @param fileName
	 *            文件名
	 * @return byte[] 返回读取的数据
	 */
	private static byte[] readCompressedLog(String path, String fileName) {
		BufferedReader br = null;
		OutputStream os = null;
		InputStream is = null;
		byte[] bytes = null;
		// The compressed copy sits next to the log as path+name+.gz, so path must end with a
		// separator, as the one from getLogPath does.
		String compressedPath = getCompressedPath(path, fileName);
		try {
			File f = new File(path, fileName);
			if (!f.exists()) {
				return bytes;
			}
			// Characters are decoded as UTF-8 and re-encoded one at a time. A high surrogate is
			// paired with the next char so that a supplementary character becomes one four-byte
			// sequence rather than two separately encoded halves.
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(path + fileName), "UTF-8"));
			os = new BufferedOutputStream(new DeflaterOutputStream(
					new FileOutputStream(compressedPath)));
			while (true) {
				int c = br.read();
				if (c == -1) {// 读到结尾就退出
					break;
				} else if (Character.isHighSurrogate((char) c)) {// 代理对要一起编码
					os.write(new String(new char[] { (char) c, (char) br.read() }).getBytes("UTF-8"));
				} else {
					os.write(String.valueOf((char) c).getBytes("UTF-8"));
				}
			}
			// Closing os here finishes the deflate stream and flushes it to disk before the
			// compressed file is read back below. Reading before the close would see incomplete
			// data.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The file now holds DeflaterOutputStream output, which is zlib-format deflate data,
			// and its bytes become the upload body.
			f = new File(compressedPath);
			is = new FileInputStream(f);
			bytes = StatUtils.readStreamBytes(is);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StatUtils.closeStreamQuietly(is);
			try {
				if (br != null) br.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bytes;
	}
	
	/**
	 * Plain concatenation: directory files/ and name log1 give files/log1.gz.
	 */
	static String getCompressedPath(String path, String name) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(path).append(name).append(".gz");
		return strBuff.toString();
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onResponse(String response) {
		// An empty reply, which postData sends for any non-200 status, leaves the files in place.
		// So does a reply that is not JSON or lacks success true.
		if (!StringUtil.isEmpty(response)) {
			JSONObject json = StatUtils.parseJsonObject(response);
			boolean success = StatUtils.getBooleanSafely(json, "success");
			if (success) {
				StatUtils.deleteFileOrDirectory(logDirectory + logFileName);
				StatUtils.deleteFileOrDirectory(LogUploader.getCompressedPath(
						logDirectory, logFileName));
				Log.i("StatClickUtils", response + "，log upload success.");
			} else {
				Log.e("StatClickUtils", response);
			}
		}
	}
}
