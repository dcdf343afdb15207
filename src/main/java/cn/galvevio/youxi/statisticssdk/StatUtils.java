/*
 * Static helpers for the statistics code: reading, appending and deleting files, network-state
 * checks, JSON access, MD5 hashing, package info, and a persisted device identifier. appendToFile
 * concatenates directory and name, so the directory must end with a separator, as the one from
 * getLogPath does. Many helpers print failures and return empty, false or null results instead of
 * throwing. Instances also act as an upload callback with the same delete-on-success reply
 * handling as LogUploader.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StatUtils implements StatCallback {
	/**
	 * onResponse joins these two fields to locate the files to delete.
	 */
	private String logFileName;
	private String logDirectory;

	/**
	 * 读文件内容，以字符串的形式返回
	 * 
	 * @param path
	 *            给定的路径
	 * @param filename
	 *            文件名
	 */
	public static String readFileContent(String path, String filename) {
		FileReader fr = null;
		StringBuffer buffer = new StringBuffer();
		BufferedReader br;
		File f = new File(path, filename);
		// A missing or empty file skips reading and returns an empty string. Lines are joined with
		// no separator, so the records device|a and x|b come back as device|ax|b. If reading fails
		// partway, the text read so far is returned.
		if (f.exists() && f.length() > 0) {
			try {
				fr = new FileReader(f.getAbsolutePath());
				br = new BufferedReader(fr);
				String line = br.readLine();
				while (line != null) {
					buffer.append(line);
					line = br.readLine();
				}
				br.close();
				fr.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fr != null) fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * 删除给定路径下的文件或者目录
	 * 
	 * @param fileOrDirectory
	 *            待删除的文件或者目录
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// A path that does not exist also takes this branch, but listFiles then returns null and
		// the loop does nothing. Subdirectories are emptied by recursion before delete is called
		// on them, because a non-empty directory cannot be deleted.
		if (!fileOrDirectory.exists() || fileOrDirectory.isDirectory()) {
			File[] files = fileOrDirectory.listFiles();
			for (int i = 0, iSize = files != null ? files.length : 0; i < iSize; i++) {
				if (files[i].isDirectory()) {
					deleteRecursive(new File(files[i].getAbsolutePath()));
				}
				files[i].delete();
			}
		} else {
			fileOrDirectory.delete();
		}
	}

	/**
	 * 给定路径删除文件或者文件夹
	 * 
	 * @param deleteFilePath
	 *            待删除的path路径
	 */
	public static void deleteFileOrDirectory(String deleteFilePath) {
		deleteRecursive(new File(deleteFilePath));
	}

	/**
	 * 以给定的形式记录统计数据
	 * 
	 * @param str
	 *            需要追加的内容
	 * @param path
	 *            路径
	 * @param filename
	 *            文件名
	 */
	public static void appendToFile(String str, String path, String filename) {
		FileWriter fw = null;
		File f = new File(path);
		// Missing directories are created first so that the FileWriter can create the file inside
		// them.
		if (!f.exists()) {
			f.mkdirs();
		}
		try {
			// Append mode keeps earlier records and creates the file if it is absent.
			fw = new FileWriter(path + filename, true);
			fw.write(str);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FileUtils", "appendFile error:" + e.getStackTrace());
		} finally {
			try {
				if (fw != null) fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断是否能够进行网络访问
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean isNetworkAvailable(Context context) {
		// True for a connected Wi-Fi network ("2") or mobile network ("1"). getNetworkState is
		// called once for each comparison.
		return "1".equals(StatUtils.getNetworkState(context)[0]) || "2".equals(StatUtils.getNetworkState(context)[0]);
	}

	/**
	 * 安全的获取jsonObject对象的值
	 * 
	 * @param jsonObject
	 * @param variable
	 *            待值的变量名
	 */
	public static boolean getBooleanSafely(JSONObject jsonObject, String variable) {
		// Returns false for a null object, a missing key, or a value that JSONObject cannot read
		// as a boolean.
		boolean result = false;
		try {
			if (jsonObject != null && jsonObject.has(variable)) {
				result = jsonObject.getBoolean(variable);
			}
		} catch (JSONException e) {
			Log.e("JSONObject error", "get value from JSONObject error,"
					+ e.getStackTrace());
			e.printStackTrace();
		}
		return result;
	}

	public static byte[] readStreamBytes(InputStream in) throws IOException {
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies one byte per read call until end of stream. The input is left open for the caller
		// to close.
		while ((len = in.read()) != -1) {
			baos.write(len);
		}
		byte[] bytes = baos.toByteArray();
		baos.close();
		return bytes;
	}

	public static JSONObject parseJsonObject(String source) {
		JSONObject result = null;
		// Returns null for an empty source or for text that is not a JSON object; getBooleanSafely
		// then returns false for it.
		if (!StringUtil.isEmpty(source)) {
			try {
				result = new JSONObject(source);
			} catch (JSONException e1) {
				e1.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	public static void closeStreamQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	/**
	 * 获取网络的类型
	 * 
	 * @param context
	 *            上下文环境
	 * @return 网络类型结果数组（网络类别，网络类型）
	 */
	public static String[] getNetworkState(Context context) {
		// Index 0 is the category: "2" for Wi-Fi, "1" for mobile, otherwise "Unknown". Index 1 is
		// the mobile subtype name, otherwise "Unknown".
		String[] result = new String[] { "Unknown", "Unknown" };

		// The ConnectivityManager queries need ACCESS_NETWORK_STATE, so without that permission
		// the method returns Unknown before reaching them.
		int perm = context.getPackageManager()
				.checkPermission("android.permission.ACCESS_NETWORK_STATE",
						context.getPackageName());

		if (perm != PackageManager.PERMISSION_GRANTED) {
			result[0] = "Unknown";
			return result;
		}

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			result[0] = "Unknown";
			return result;
		}
		// WIFI
		NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			result[0] = "2";
			return result;
		}
		// MOBILE
		info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			result[0] = "1";
			result[1] = info.getSubtypeName();// cdma,edge,evdo_0
		}

		return result;
	}

	/**
	 * Imei 获取imei信息的封装方法，底层使用TelephonyManager
	 * 
	 * @param context
	 *            上下文
	 * @return String imei
	 * */
	public static String getOrCreateImei(Context context) {
		// The identifier is cached in private preferences under imei. Once stored, it is returned
		// without any telephony calls.
		SharedPreferences prefs = context.getSharedPreferences(
				"gamehall_imei", Context.MODE_PRIVATE);
		String imei = prefs.getString("imei", "");
		if (!prefs.contains("imei") || TextUtils.isEmpty(imei)) {
			SharedPreferences.Editor editor = prefs.edit();
			// The identifier is read twice. It is kept only if both reads are non-empty, equal,
			// and not the fixed zero string; otherwise a random UUID is used. For example, reads A
			// and A store A, while reads A and B store a UUID.
			imei = getDeviceIdentifier(context);
			String imei2 = getDeviceIdentifier(context);
			if (StringUtil.isEmpty(imei) || StringUtil.isEmpty(imei2)
					|| "000000000000000".equals(imei)
					|| "000000000000000".equals(imei2) || !imei.equals(imei2)) {
				imei = UUID.randomUUID().toString();
			}
			// 把imei写到本地共享文件
			editor.putString("imei", imei);
			// commit writes synchronously, so the stored value is on disk before this method
			// returns.
			editor.commit();
		}
		return imei;
	}

	/**
	 * 获取MD5编码值
	 * 
	 * @param plainText
	 *            待编码的字符串
	 * @return MD5加密后的字符串结果
	 */
	public static String md5Hex(String plainText) {
		String md5Str = "";
		try {
			// A null input hashes the same as the empty string.
			plainText = plainText == null ? "" : plainText;
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so negative values are shifted into 0..255, and values
				// below 16 get a leading zero. For example, -1 becomes ff and 10 becomes 0a,
				// giving 32 hex characters for the 16-byte digest.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			md5Str = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			// Without an MD5 provider the result is the empty string.
			return md5Str;
		}
		return md5Str;
	}

	/**
	 * Returns null when the package manager cannot find this app's own package name.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		PackageManager pm = context.getPackageManager();
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * 获取DeviceId
	 * 
	 * @param context
	 * @return 设备的DeviceId
	 */
	private static String getDeviceIdentifier(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the Wi-Fi MAC address when telephony gives no device id. The result can
		// still be null or empty when neither is available, and getOrCreateImei then replaces it
		// with a UUID.
		String deviceid = telMgr.getDeviceId();
		if (StringUtil.isEmpty(deviceid)) {
			// 当无法获取deviceid时，获取wifi的mac地址
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			String macAddress = info != null ? info.getMacAddress() : "";
			if (!StringUtil.isEmpty(macAddress)) {
				deviceid = macAddress;
			}
		}
		return deviceid;
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onResponse(String response) {
		// Same handling as LogUploader.onResponse, using this instance's logDirectory and
		// logFileName.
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
