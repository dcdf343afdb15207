/*
 * Holds the command name that buildUploadUrl puts into the upload query's cmd parameter.
 */
package cn.galvevio.youxi.statisticssdk;

public final class ActionLogConfig {

	public static String actionLogName = "actionlog";

}
