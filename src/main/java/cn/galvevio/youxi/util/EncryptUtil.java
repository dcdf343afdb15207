/*
 * Keeps a fixed eight-byte key for uploaded logs and DES-encrypts data under any key it is given.
 * getDESKey hands out a clone, so a caller that changes its copy leaves DES_KEY intact.
 */
package cn.galvevio.youxi.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtil {
	private static final byte[] DES_KEY = { 0x64, 0x75, 0x0C, 0x0C, 0x43, 0x7A, 0x38, 0x2F };

	/**
	 * @return 上传日志所用的8字节DES密钥
	 */
	public static byte[] getDESKey() {
		return DES_KEY.clone();
	}

	/**
	 * DES加密
	 * 
	 * @param key
	 *            8字节密钥
	 * @param data
	 *            待加密的数据
	 */
	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}
}
