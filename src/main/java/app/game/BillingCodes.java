/*
 * Builds the SMS billing details for a purchase from the caller's IDs and fee and from key-value
 * lines in the /dcn.bin resource. createPayInfo checks the inputs with checkParams. fetchSmsCode
 * then reads the config, picks one of two code sets and one entry within it, and fills a
 * prefix|suffix template. When the chosen destination starts with X, fetchFreeCode adds a second
 * template-built code. Config values pass through findValue and then shiftChars. List-valued
 * entries are split on ';', and the same time-based index is applied to each parallel list.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 计费代码生成工具
 * 
 */
public final class BillingCodes {
	
	/**
	 * 生成计费代码信息。
	 * 
	 * @param cpId
	 *            商家ID,三位数字
	 * @param gameId
	 *            游戏ID，三位数字
	 * @param actionId
	 *            动作ID，两位数字，可为空,默认00
	 * @param modelId
	 *            手机机型标识符，三位数字，可为空,默认000
	 * @param fee
	 *            计费金额，最多两位数字，须为偶数
	 * @throws IllegalArgumentException
	 *             在数据有效性检查失败时抛出，可当做提示消费者信息的消息。
	 */
	public static ItemInfo createPayInfo(String cpId, String gameId, String actionId, String modelId, String fee)
			throws IllegalArgumentException {

		// Validation runs before the defaults below are applied, so a null actionId or modelId is
		// accepted here and only replaced afterwards.
		checkParams(cpId, gameId, actionId, modelId, fee);

		ItemInfo info = new ItemInfo();

		if (modelId == null)
			modelId = "000";
		if (actionId == null)
			actionId = "00";

		int iFee = Integer.parseInt(fee);// 计费信息

		// 初始化短信收费代码信息：收费号码、收费代码、计费代码编号、短信正文、是否使用免费代码
		
		String[] smsCode = fetchSmsCode(cpId, gameId, actionId, modelId);
		
		// Element 2 is always "1" or "2" from fetchSmsCode, so the division below never divides by
		// zero; e.g. fee "10" with set 2 gives index 5, and with set 1 gives 10.
		int cRate = Integer.parseInt(smsCode[2]);// 收费费率
		
		info.text = smsCode[0];// 短信接收号码
		info.imagePath = smsCode[1];
		info.amount = cRate;// 1为计费代码1，2为计费代码2
		info.soundPath = smsCode[3];
		info.index = iFee / cRate; // 使用的计费要求费率

		// fetchSmsCode returns "true" only when the chosen destination began with X or x; then
		// name and title come from the free-code template.
		if (smsCode[4].equals("true")) {// 使用免费计费提示
			// 初始化免费计费代码
			String[] freeCode = fetchFreeCode(cpId, gameId, actionId, modelId, fee);

			info.name = freeCode[0]; // 免费计费代码发往接口
			
			info.title = freeCode[1];// 代码后加“-”及计费金额
		}
		return info;
	}

	/**
	 * Anything Integer.parseInt accepts counts as numeric, so a leading sign passes this test.
	 */
	private static boolean isNumeric(String indentify) {
		try {
			Integer.parseInt(indentify);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void checkParams(String cpId, String gameId, String actionId, String modelId, String fee)
			throws IllegalArgumentException {
		if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId)
				|| !isNumeric(gameId)) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}

		if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
			throw new IllegalArgumentException("无效动作ID！");
		}
		if (modelId != null && (modelId.length() != 3 || !isNumeric(modelId))) {
			throw new IllegalArgumentException("无效机型ID！");
		}

		// A fee of "0" or "00" passes both this check and the even check below, since zero is
		// even.
		if (fee == null || fee.length() > 2 || !isNumeric(fee)) {
			throw new IllegalArgumentException("无效计费金额！");
		}

		int iFee = Integer.parseInt(fee);// 计费信息
		if (iFee % 2 != 0) {
			throw new IllegalArgumentException("无效计费金额！");
		}
	}

	/**
	 * Reads the whole /dcn.bin classpath resource in 512-byte chunks and turns each '\r' into a
	 * space, so CRLF lines lose it after the trim in findValue.
	 */
	private static String readConfig() throws IOException {
		final StringBuffer sb = new StringBuffer();
		InputStream in = null;
		try {
			Object o = new Object();
			in = o.getClass().getResourceAsStream("/dcn.bin");
			byte[] b = new byte[512];
			int len;
			while ((len = in.read(b)) > 0) {
				sb.append(new String(b, 0, len, "UTF-8"));
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return sb.toString().replace('\r', ' ');
	}

	/**
	 * Returns the text after the first ':' of the first trimmed line that starts with the given
	 * prefix, or the whole line if it has no ':'. Only lines ended by '\n' are searched, and null
	 * means no match.
	 */
	private static String findValue(String config, String protery) {
		String key = null;
		int start = 0;
		int end = config.indexOf("\n");
		while (end > 0) {
			key = config.substring(start, end).trim();
			if (key.startsWith(protery)) {
				return key.substring(key.indexOf(':') + 1);
			}
			start = end + 1;
			end = config.indexOf("\n", start);
		}
		return null;
	}

	/**
	 * 将src按照sep分割成多个部分。
	 */
	private static String[] split(String src, String sep) {
		// Unlike String.split, empty pieces are kept, including a trailing one: "a;;b;" yields a,
		// empty, b, empty, and an empty src yields one empty string.
		Vector v = new Vector();
		int sepLen = sep.length();
		int offset = 0;

		while (src.indexOf(sep, offset) >= offset) {
			int index = src.indexOf(sep, offset);

			if (index == offset) {
				v.addElement("");
			} else {
				v.addElement(src.substring(offset, index));
			}

			offset = index + sepLen;
		}
		if (offset < src.length()) {
			v.addElement(src.substring(offset));
		} else {
			v.addElement("");
		}

		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Drops the last character, then rotates each ASCII digit and capital letter back by three
	 * within its range ('3' to '0', '0' to '7', 'D' to 'A', 'A' to 'X'); other bytes pass through
	 * unchanged.
	 */
	private static String shiftChars(String src) {
		src = src.substring(0, src.length() - 1);

		byte[] b = src.getBytes();
		byte[] rb = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			byte c = b[i];
			if (c >= '0' && c <= '9') {
				c += (c <= '2' ? 7 : -3);
			} else if (c >= 'A' && c <= 'Z') {
				c += (c <= 'C' ? 23 : -3);
			}
			rb[i] = c;
		}

		return new String(rb);
	}

	/**
	 * Encodes the concatenated IDs as a base-62 number with digits 0-9, A-Z and a-z, left-padded
	 * with '0' to five characters. The limit 916132831 is 62^5 - 1, the largest value that fits in
	 * five digits.
	 */
	private static String buildCode(String cpId, String gameId, String channelId) {
		String fullCode = cpId + gameId + channelId;
		int iClientTag = Integer.parseInt(fullCode);
		if (iClientTag > 916132831) {
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId
					+ ", too large! unsupports!@_@");
		}
		byte[] bTmp = new byte[200];
		int index = 0;
		// 按62进制逐位转换为数字、大写和小写字母
		while (true) {
			int iV = iClientTag % 62;
			int arr;
			if (iV >= 10 && iV < 36) {
				iV -= 10;
				arr = 'A';
			} else if (iV >= 36 && iV < 62) {
				iV -= 36;
				arr = 'a';
			} else {
				iV -= 0;
				arr = '0';
			}
			bTmp[index++] = (byte) (iV + arr);
			if (iClientTag < 62) {
				break;
			}
			// For letters, iV has been reduced by 10 or 36, but the leftover is below 62, so the
			// integer division still yields the true quotient.
			iClientTag = (iClientTag - iV) / 62;
		}
		// Digits were stored least-significant first; e.g. 62 gives "01" here, which is reversed
		// to "10" and padded to "00010".
		byte[] bCallCode = reverseTrim(bTmp);
		String code = new String(bCallCode);
		int max = 5;
		int space = max - code.length();
		if (space == 0) {
			return code;
		}
		StringBuffer tag = new StringBuffer();
		for (int i = 0; i < space; i++) {
			tag.append('0');
		}
		tag.append(code);
		return tag.toString();
	}

	/**
	 * Reverses the array and keeps its last N bytes, where N counts nonzero bytes; this assumes
	 * the written bytes form a prefix followed only by zeros.
	 */
	private static byte[] reverseTrim(byte[] b) {
		byte[] rb = new byte[b.length];
		int N = 0;
		for (int i = 0; i < b.length; i++) {
			byte c = b[i];
			if (c > 0) {
				N++;
			}
			rb[b.length - i - 1] = c;
		}

		byte[] result = new byte[N];
		for (int i = 0; i < N; i++) {
			result[i] = rb[rb.length - N + i];
		}
		return result;
	}

	/**
	 * Picks one DJFreeCode/DJFreeDest pair and fills its template: for prefix AB|CD, IDs 001, 002,
	 * 00, 000 and fee 4, the code is AB00100200000CD-4.
	 */
	private static String[] fetchFreeCode(String cpId, String gameId, String actionId, String modelId, String fee)
			throws IllegalArgumentException {
		try {
			String config = readConfig();
			// 读出收费代码配置
			String freeCode1 = findValue(config, "DJFreeCode");
			String freeCodeNo = findValue(config, "DJFreeDest");
			freeCode1 = shiftChars(freeCode1);// 免费计费代码
			freeCodeNo = shiftChars(freeCodeNo);
			if (freeCode1.indexOf(';') > 0) {// 多个代码
				String[] mobiles = split(freeCode1, ";");
				String[] codes = split(freeCodeNo, ";");
				long time = System.currentTimeMillis();
				// The same time-derived index picks from both lists, so each code stays paired
				// with its destination.
				int index = (int) (time % mobiles.length);
				freeCode1 = mobiles[index];
				freeCodeNo = codes[index];
			}
			int pos = freeCode1.indexOf('|');
			String callCode = freeCode1.substring(0, pos) + cpId + gameId + actionId + modelId
					+ freeCode1.substring(pos + 1) + "-" + fee;
			return new String[]{freeCodeNo, callCode};
		} catch (Exception e) {
			throw new IllegalArgumentException("未找到免费代码！");
		}
	}

	private static String[] fetchSmsCode(String cpId, String gameId, String actionId, String modelId) throws IllegalArgumentException {
		String freeCode = null;
		String smsCodeNo = null;
		String rate = null;
		String smsText = null;
		String addInfo = null;

		try {
			String config = readConfig();

			String freeCode1 = findValue(config, "DJSMSCode1");
			String freeCode2 = findValue(config, "DJSMSCode2");
			if ((freeCode1 == null || freeCode1.length() == 0) && (freeCode2 == null || freeCode2.length() == 0)) {
				// This exception is not an IOException, so it escapes the catch below unchanged.
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}

			boolean useCodeInfo2 = false;
			if (freeCode2 != null) {
				if (freeCode2.length() > 0) {
					long time = System.currentTimeMillis();// 计费代码2的比例
					// 计费代码配置了或A=0.3,B=0.7,那么下面就是 time % 10 < 7就应该用计费代码B
					if (time % 10 < 7) {
						useCodeInfo2 = true;
					}
				}
			}
			
			// An empty set 1 forces set 2, whatever the time check chose.
			if (freeCode1 == null || freeCode1.length() == 0) {
				useCodeInfo2 = true;
			}

			if (!useCodeInfo2) {
				freeCode = shiftChars(freeCode1);
				smsCodeNo = shiftChars(findValue(config, "DJSMSDest1"));// 短信接口号
				smsText = findValue(config, "DJSMSDesc1");// 短信正文
				rate = findValue(config, "DJSMSShortCode1");// 短代码标识
							
				// 不是短代码的方式添加ADDINFO
				boolean isShortCode = "1".equals(rate);
				if (freeCode.indexOf(';') > 0) {
					String[] mobiles = split(freeCode, ";");
					String[] codes = split(smsCodeNo, ";");
					String[] texts = split(smsText, ";");
					//获取当前毫秒长整型，并且取得余子分配到当前计费代码
					long time = System.currentTimeMillis();
					int index = (int) (time % mobiles.length);
					// Once a rate list is present, it needs an entry at the chosen index, parallel
					// to the code, destination and text lists.
					if (rate != null && rate.length() > 0) {
                        // 1代表短代码
                        isShortCode = "1".equals(split(rate, ";")[index]);
                    }
					freeCode = mobiles[index];
					smsCodeNo = codes[index];
					smsText = texts[index];
				}
				int pos = freeCode.indexOf('|');
				// A destination starting with X or x makes the SMS carry only the template prefix
				// and triggers the free-code path; the X is stripped from the returned number.
				if (smsCodeNo.toUpperCase().startsWith("X")) {
					addInfo = freeCode.substring(0, pos);
				} else {
					if (isShortCode) {
						// The text after '|' is passed as channelId, so it must be numeric and
						// keep the combined value at or below the base-62 limit.
						freeCode = freeCode.substring(0, pos) + buildCode(cpId, gameId, freeCode.substring(pos + 1));
					} else {
						freeCode = freeCode.substring(0, pos) + cpId + gameId + actionId + modelId + freeCode.substring(pos + 1);
					}
					addInfo = freeCode;
				}
				// The returned order is destination, extra info, set number, message text and
				// free-code flag, and createPayInfo reads these by position.
				return new String[] { smsCodeNo.toUpperCase().startsWith("X") ? smsCodeNo.substring(1) : smsCodeNo, addInfo, "1",
						smsText, smsCodeNo.toUpperCase().startsWith("X") ? "true" : "false" };
			} else {
				// Mirrors the set 1 branch, using the suffix-2 keys and set number "2".
				freeCode = shiftChars(freeCode2);
				smsCodeNo = shiftChars(findValue(config, "DJSMSDest2"));
				smsText = findValue(config, "DJSMSDesc2");
				rate = findValue(config, "DJSMSShortCode2");

				// 不是短代码的方式添加ADDINFO
				boolean isShortCode = "1".equals(rate);
								
				if (freeCode.indexOf(';') > 0) {
					String[] mobiles = split(freeCode, ";");
					String[] codes = split(smsCodeNo, ";");
					String[] texts = split(smsText, ";");
					long time = System.currentTimeMillis();
					int index = (int) (time % mobiles.length);
					if (rate != null && rate.length() > 0) {
						// 1代表短代码
						isShortCode = "1".equals(split(rate, ";")[index]);
					}
					freeCode = mobiles[index];
					smsCodeNo = codes[index];
					smsText = texts[index];
				}
				int pos = freeCode.indexOf('|');
				if (smsCodeNo.toUpperCase().startsWith("X")) {
					addInfo = freeCode.substring(0, pos);
				} else {
					if (isShortCode) {
						freeCode = freeCode.substring(0, pos) + buildCode(cpId, gameId, freeCode.substring(pos + 1));
					} else {
						freeCode = freeCode.substring(0, pos) + cpId + gameId + actionId + modelId + freeCode.substring(pos + 1);
					}
					addInfo = freeCode;
				}
				return new String[] { smsCodeNo.toUpperCase().startsWith("X") ? smsCodeNo.substring(1) : smsCodeNo, addInfo, "2", smsText,
						smsCodeNo.toUpperCase().startsWith("X") ? "true" : "false" };
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("未找到收费代码！");
		}
	}
}
