package com.melnovan.internal.util;

import java.util.Formatter;

/**
 * 数值转换类
 *
 */
public class ConvertUtils {

	public static class ConversionException extends Exception {
		
		public ConversionException() {
			super();
		}
		
		public ConversionException(String detailedMessage) {
			super(detailedMessage);
		}
	}
	
	public static byte lowByte(short value) {
		return (byte) (value & 0xFF);
	}
	
	public static byte highByte(short value) {
		return (byte) ((value >> 8) & 0xFF);
	}
	
	public static byte lowByte(int value) {
		return (byte) (value & 0xFF);
	}
	
	public static byte highByte(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}
	
	public static byte[] toLittleEndianBytes(short value) {
		return new byte[] { lowByte(value), highByte(value) };
	}
	
	public static byte[] toBigEndianBytes(short value) {
		return new byte[] { highByte(value), lowByte(value) };
	}
	
	public static short combineToShort(byte highByte, byte lowByte) {
		return (short) ((highByte << 8) + (lowByte & 0xFF));
	}

	public static short toShort(byte highByte, byte lowByte) {
		return combineToShort(highByte, lowByte);
	}
	
	public static byte hexPairToByte(char hiHexChar, char loHexChar) throws ConversionException {
		if (!isHexDigit(hiHexChar) || !isHexDigit(loHexChar)) {
			throw new ConversionException("Not proper hex char");
		}
		else {
			int hb = Character.digit(hiHexChar, 16);
			int lb = Character.digit(loHexChar, 16);
			int result = (hb << 4) + lb;
			return (byte) result;
		}
	}
	
	public static boolean isHexDigit(char ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}
	
	private static boolean isPrintable(char ch) {
		return ch >= 32 && ch < 127;
	}
	
	public static String toHex(byte value) {
		return String.format("%02X", value);
	}
	
	/**
	 * Converts a byte array to hex format.
	 * 
	 * @param bytes
	 *            bytes to convert to hex
	 * @return a hex representation of the input bytes
	 */
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, " ", false);
	}

	public static String bytesToString(byte[] bytes) {
		return toHexString(bytes);
	}
	
	public static String toHexString(byte[] bytes, String separator) {
		return toHexString(bytes, separator, false);
	}
	
	/**
	 * Converts a byte array to hex string.
	 * 
	 * @param bytes
	 *            bytes to convert to hex
	 * @param separator
	 *            <p>
	 *            separator to use between two-chard hex values
	 *            </p>
	 *            <p>
	 *            default value is an empty string
	 *            </p>
	 * @param swapEndian
	 *            <p>
	 *            swaps the input array from BigEndian to LittleEndian;
	 *            </p>
	 *            <p>
	 *            default value is false
	 *            </p>
	 * @return a hex representation of the input bytes
	 */
	public static String toHexString(byte[] bytes, String separator, boolean swapEndian) {
		if (bytes == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}
		
		int len = bytes.length;
		int iterations = len - 1;
		String format = "%02X" + separator;
		StringBuilder sb = new StringBuilder(len * (separator.length() + 2));
		Formatter formatter = new Formatter(sb);
		if (swapEndian) {
			for (int i = iterations; i >= 0; i--) {
				if (i == 0) {
					format = "%02X";
				}
				formatter.format(format, bytes[i]);
			}
		}
		else {
			for (int i = 0; i <= iterations; i++) {
				if (i == iterations) {
					format = "%02X";
				}
				formatter.format(format, bytes[i]);
			}
		}
		formatter.close();
		return sb.toString();
	}
	
	/**
	 * Converts hex string to byte array
	 * 
	 * @param hexString
	 *            a string with byte values represented in hex pairs
	 * @param separator
	 *            <p>
	 *            separator between two-char hex values
	 *            </p>
	 *            <p>
	 *            default value "" i.e. there is no separator
	 *            </p>
	 * @return bytes represented by the hexString
	 * @throws ConversionException
	 *             thrown when an invalid hex char is found
	 */
	public static byte[] parseHex(String hexString, String separator) throws ConversionException {
		if (hexString == null || hexString.isEmpty()) {
			return null;
		}
		
		byte[] result = null;
		if (separator == null || separator.isEmpty()) {
			if (hexString.length() % 2 == 1) {
				// odd number
				hexString = "0" + hexString;
			}

			int len = hexString.length();
			result = new byte[len / 2];
			for (int i = 0; i < len; i = i + 2) {
				result[i / 2] = hexPairToByte(hexString.charAt(i), hexString.charAt(i + 1));
			}
		}
		else {
			String[] strs = hexString.split(separator);
			int len = strs.length;
			result = new byte[len];
			for (int i = 0; i < len; i++) {
				String str = strs[i];
				if (str.isEmpty()) {
					str = "00";
				}
				else if (str.length() == 1) {
					str = "0" + str;
				}
				// uses the last two characters of each part
				int iterations = str.length() - 1;
				result[i] = hexPairToByte(str.charAt(iterations - 1), str.charAt(iterations));
			}
		}
		
		return result;
	}
}
