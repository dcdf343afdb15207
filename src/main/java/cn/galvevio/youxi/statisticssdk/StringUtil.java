package cn.galvevio.youxi.statisticssdk;

public final class StringUtil {

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return null或者长度为0时返回true
	 */
	public static boolean isEmpty(String str) {
		// A null string and "" both count as empty; whitespace-only text such as " " does not.
		return str == null || str.length() == 0;
	}

	/**
	 * 去掉末尾的一个分隔符
	 * 
	 * @param strBuff
	 * @param c
	 *            分隔符
	 */
	public static void trimTrailing(StringBuffer strBuff, char c) {
		// On an empty buffer last is -1, so the check below leaves the buffer as it is.
		int last = strBuff.length() - 1;
		if (last >= 0 && strBuff.charAt(last) == c) {
			strBuff.deleteCharAt(last);
		}
	}
}
