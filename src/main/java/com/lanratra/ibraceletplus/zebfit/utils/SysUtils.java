/*
 * Static helpers for an Android app that pairs with a wearable device. They cover resource ids for
 * month and weekday labels, device, location and network state, reading and writing files on
 * external storage, hex and MD5 string conversion, date arithmetic, device name and address
 * handling, and feature switches keyed by a firmware version code. Most methods are independent
 * and hold no state. The shared state is the public static feature flags: isSupportNewFeatures
 * overwrites them on every call, and other code reads them afterwards, so it must run once the
 * device's version code is known. Many I/O methods catch their exceptions and return "", false or
 * null instead of throwing.
 */
package com.lanratra.ibraceletplus.zebfit.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.zebfit.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

public class SysUtils {
	/**
	 * Used only as the log tag in getGbkString.
	 */
	private static final String TAG = "SysUtils";

	// 检查固件可用，默认true
	public static boolean isNeedUpdateFw = true;

	// 支持自动检测的组织
	public static boolean issupport_automatic_detection = true;
	/* 心率阀值设置 */
	public static boolean issupport_heart_threshold = true;

	/**
	 * Index 0 is January and index 11 is December, which matches the zero-based Calendar.MONTH
	 * numbering.
	 */
	private static int[] month_desc_set = { R.string.chart_period_month_jan,
			R.string.chart_period_month_feb, R.string.chart_period_month_mar,
			R.string.chart_period_month_apr, R.string.chart_period_month_may,
			R.string.chart_period_month_jun, R.string.chart_period_month_jul,
			R.string.chart_period_month_aug, R.string.chart_period_month_sep,
			R.string.chart_period_month_oct, R.string.chart_period_month_nov,
			R.string.chart_period_month_dec };

	/**
	 * month must be in 0..11; any other value throws ArrayIndexOutOfBoundsException. Example:
	 * Calendar.MONTH for March is 2, which returns chart_period_month_mar.
	 */
	public static int getMonthDes(int month) {
		return month_desc_set[month];
	}

	/**
	 * Public and mutable, so callers can replace entries; the seven ids are indexed 0..6.
	 */
	public static int[] week_desc_set = {
			R.string.setting_notify_alarm_period_1,
			R.string.setting_notify_alarm_period_2,
			R.string.setting_notify_alarm_period_3,
			R.string.setting_notify_alarm_period_4,
			R.string.setting_notify_alarm_period_5,
			R.string.setting_notify_alarm_period_6,
			R.string.setting_notify_alarm_period_7 };

	/**
	 * day must be in 0..6; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static int getWeekDes(int day) {
		return week_desc_set[day];
	}

	/**
	 * Maps the SIM's ISO country code to a code from the CountryCodes array. Each entry is
	 * expected as "code,ISO", and the first field of the first entry whose ISO matches is
	 * returned. Returns "" when nothing matches.
	 */
	public static String get_nation_code(Context context) {
		String nation_code_value = "";

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Upper-cased so that it compares equal to the ISO field of the array entries.
		String iso_code_name = telephonyManager.getSimCountryIso().toUpperCase();

		String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);

		for (int i = 0; i < countryCodes.length; i++) {
			// Every array entry must contain a comma; otherwise temp[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] temp = countryCodes[i].split(",");
			if (temp[1].trim().equals(iso_code_name.trim())) {
				nation_code_value = temp[0];
				break;
			}
		}

		return nation_code_value;
	}

	// 判断gps是否开启，true为开启，false为没开启
	public static final boolean gPSIsOPen(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Location counts as on when either the satellite provider or the network provider is
		// enabled.
		if (gps || network) {
			return true;
		}
		return false;
	}

	public static boolean checkAndroid6() {
		// True on API 23 and later, where permissions are granted at runtime.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return true;
		}
		return false;
	}

	public static boolean fileIsExists(String strFile) {
		// Any exception while checking, such as a null path, reports the file as absent.
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static boolean deleteFile(String strFile) {
		// Returns false in three cases: the file is missing, delete() refuses, or an exception is
		// thrown.
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
			if (f.delete()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dir
	 * @return
	 */
	public static String createSDCardDir(String dir) {
		// dir is appended directly to the storage root, so it must begin with a separator: "/logs"
		// gives "<root>/logs". Returns "" when external storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String outfilepatch = Environment.getExternalStorageDirectory()
					.getPath() + dir;

			File path = new File(outfilepatch);
			if (!path.exists()) {
				// mkdirs also creates any missing parent directories.
				path.mkdirs();
			}
			return outfilepatch;
		}
		return "";
	}

	public static String hexStr2Str(String hexStr) {
		// Each pair of characters becomes one byte, with digits found by their position in this
		// uppercase alphabet. Example: "4142" gives bytes 0x41 and 0x42. A trailing odd character
		// is ignored because the byte count is length / 2.
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			bytes[i] = (byte) (n & 0xff);
		}
		// Decoded with the platform default charset.
		return new String(bytes);
	}

	public static String printHexString(byte[] b) {
		if (b == null) {
			return "";
		}
		String result = "";
		// Each byte becomes two uppercase digits followed by a space, trailing space included.
		// Example: {0x0A, (byte) 0xFF} gives "0A FF ".
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending; without it, (byte) 0xFF
			// would print as "ffffffff".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			result += hex.toUpperCase() + " ";
		}
		return result;
	}

	/*
	 * 十六进制转换十进制
	 */
	public static int hexToDecimal(String hex) {
		int i = 0;
		// The "0x" added here is stripped again by the regex before parsing. Example: "1F" becomes
		// "0x1F", then "1F", then 31.
		hex = "0x" + hex.trim();
		try {
			// Parsing fails and i stays 0 for non-hex input or values above 7FFFFFFF, so a result
			// of 0 cannot be told apart from a real zero.
			i = Integer.parseInt(hex.replaceAll("^0[x|X]", ""), 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public static String macIdToMacString(long macidserial) {
		// Gives lowercase hex with no leading zeros or separators. Example: 0x0A1B gives "a1b".
		return Long.toHexString(macidserial);
	}

	/**
	 * 写入内容到sd中文件
	 * 
	 * @param fileName
	 *            文件完全路径
	 * @param write_str
	 *            写入数据
	 */
	public static void writeFileSdcardFile(String fileName, String write_str)
			throws IOException {
		try {

			// Overwrites the file rather than appending, and encodes with the platform default
			// charset. Every exception is caught and printed, so the caller gets no failure signal
			// despite the throws clause.
			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = write_str.getBytes();

			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取sd中文件
	 * 
	 * @param fileName
	 *            文件完全路径
	 */
	public static String readFileSdcardFile(String fileName) throws IOException {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);

			// The buffer size comes from available(), and the file is read with a single read
			// call.
			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);
			// Decodes as UTF-8, unlike writeFileSdcardFile, which writes with the default charset.
			// Returns "" if the file cannot be opened.
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 读取sd中文件
	 * 
	 * @param fileName
	 *            文件完全路径
	 */
	public static byte[] readFileSdcardFileBuffer(String fileName)
			throws IOException {
		// Stays null, and null is returned, if the file cannot be opened.
		byte[] buffer = null;
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * 说明：MD5加密算法中最经典的例子就是对密码进行MD5加密 帐号登录密码MD5加密放这
	 */
	public static String stringToMD5(String plainText) {
		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance("MD5").digest(
					plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// 16进制数字
		StringBuilder md5 = new StringBuilder(secretBytes.length * 2);
		for (byte byteValue : secretBytes) {
			int value = byteValue & 0xff;
			// Pads bytes below 16 so that every byte takes two characters. Example: 0x05 gives
			// "05", not "5". The result is lowercase.
			if (value < 16) {
				md5.append("0");
			}
			md5.append(Integer.toHexString(value));
		}

		return md5.toString();
	}

	public static String createUID() {
		return UUID.randomUUID().toString();
	}

	public static String calcPasswordMd5(String password) {
		// The same salt hash is produced on every call, so a password always maps to the same
		// digest. Changing this constant changes every stored or compared hash.
		String rand = "abcdef";
		// Computes MD5(password + MD5(rand)); it returns null if stringToMD5 fails.
		return SysUtils.stringToMD5(password
				+ SysUtils.stringToMD5(rand));
	}

	
	/**
	 * 根据Build信息拼接一个不依赖权限的手机编号
	 */
	public static String getPhoneId(Context context) {
		// Builds a 15-character string: "35" followed by one digit per Build field, each digit
		// being that field's length mod 10. Example: a MODEL of length 7 adds "7". Devices with
		// equal field lengths get the same id. It needs no permission.
		StringBuilder phoneId = new StringBuilder();
		phoneId.append("35");
		phoneId.append((Build.BOARD.length() % 10));
		phoneId.append(Build.BRAND.length() % 10);
		phoneId.append(Build.CPU_ABI.length() % 10);
		phoneId.append(Build.DEVICE.length() % 10);
		phoneId.append(Build.DISPLAY.length() % 10);
		phoneId.append(Build.HOST.length() % 10);
		phoneId.append(Build.ID.length() % 10);
		phoneId.append(Build.MANUFACTURER.length() % 10);
		phoneId.append(Build.MODEL.length() % 10);
		phoneId.append(Build.PRODUCT.length() % 10);
		phoneId.append(Build.TAGS.length() % 10);
		phoneId.append(Build.TYPE.length() % 10);
		phoneId.append(Build.USER.length() % 10);

		return phoneId.toString();

	}

	// 操作平台，格式为"Android:X.X"（URL编码）
	public static String getPhoneOS(Context context) {
		try {
			String s = String.format("%1$s:%2$s", "Android",
					android.os.Build.VERSION.RELEASE);
			// URL-encoded, so the colon becomes %3A. Example: release "9" gives "Android%3A9".
			return URLEncoder.encode(s, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getPhoneName() {
		try {
			String s = String.format("%1$s %2$s", android.os.Build.MANUFACTURER,
					android.os.Build.MODEL);
			// URL-encoding turns the space into "+", so "maker model" gives "maker+model". Returns
			// "" if the encoding fails.
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取当前客户端版本信息
	 */
	public static String getAppVersion(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			// Returns the versionName URL-encoded, or "" if the package lookup or the encoding
			// fails.
			return URLEncoder.encode(info.versionName, "utf-8");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 根据出生日期计算年龄
	 * 
	 * @param birthDate
	 * @return
	 * @throws Exception
	 */
	public static int getAge(Date birthDate) throws Exception {
		Calendar now = Calendar.getInstance();
		// A birth date in the future throws IllegalArgumentException.
		if (now.getTime().before(birthDate)) {
			throw new IllegalArgumentException("出生时间大于当前时间!");
		}
		int yearNow = now.get(Calendar.YEAR);
		int monthNow = now.get(Calendar.MONTH) + 1;
		int dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH);
		// The same Calendar is reused for the birth date, so the current year, month and day have
		// to be read before this call.
		now.setTime(birthDate);
		int yearBirth = now.get(Calendar.YEAR);
		int monthBirth = now.get(Calendar.MONTH) + 1;
		int dayOfMonthBirth = now.get(Calendar.DAY_OF_MONTH);
		int age = yearNow - yearBirth;
		// Subtracts one year when this year's birthday has not yet come. Example: birth month 6
		// day 15, today month 6 day 10, gives yearNow − yearBirth − 1.
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--;
				}
			} else {
				age--;
			}
		}
		return age;
	}

	/**
	 * Returns the day offset from the given date back to the Monday of its week, with weeks
	 * starting on Monday. Example: Wednesday has DAY_OF_WEEK 4, which becomes 3, so the result is
	 * 1 − 3 = −2.
	 */
	public static int getMondayPlus(Date now) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(now);
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1; // 因为按中国礼拜一作为第一天所以这里减1
		if (dayOfWeek == 1) {
			return 0;
		} else if (dayOfWeek == 0) {
			// Sunday (DAY_OF_WEEK 1, here 0) is the last day of the week, so its Monday lies six
			// days earlier.
			return -6;
		} else {
			return 1 - dayOfWeek;
		}
	}

	public static int calcDayOffSet(String dateString) {
		Date now = null;
		Date data = new Date();
		// 设置要获取到什么样的时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		now = new Date();
		try {
			// Parses to local midnight of the given day. On a parse failure data keeps its earlier
			// value of roughly now, and the result is 0.
			data = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Counts whole days elapsed, truncated. Example: yesterday's date at 10:00 today is 34
		// hours, which gives 1.
		return (int) ((now.getTime() - data.getTime()) / 1000 / 60 / 60 / 24);
	}

	/*
	 * 判断网络状态
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// Returns true only when there is an active network that is connected and whose state
			// is CONNECTED.
			if (networkInfo == null || !networkInfo.isConnected()) {
				return false;
			}

			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public static void writeTxtToFile(String strcontent,
			String strFilePath, String strFileName) {
		// 生成文件夹之后，再生成文件，不然会出错
		strFilePath = Environment.getExternalStorageDirectory().getPath()
				+ strFilePath;
		makeFilePath(strFilePath, strFileName);

		String strFilePath2 = strFilePath + strFileName;
		// 每次写入时，都换行写
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Each record is "yyyy-MM-dd HH:mm:ss:" followed by the content and CRLF.
		String strContent = sdf.format(new Date()) + ":" + strcontent + "\r\n";
		try {
			File file = new File(strFilePath2);
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath2);
				// mkdirs here builds any missing parent directories, which makeRootDirectory's
				// single-level mkdir cannot.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// The "rwd" mode writes file content to storage synchronously on each write.
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			// Seeking to the current length makes the write append instead of overwrite.
			raf.seek(file.length());
			raf.write(strContent.getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File:" + e);
		}
	}

	// 生成文件
	public static File makeFilePath(String filePath, String fileName) {
		File file = null;
		// The directory is created before the file; createNewFile fails if the parent directory is
		// missing.
		makeRootDirectory(filePath);
		try {
			// filePath and fileName are concatenated with no separator added. Returns the File
			// even when creation failed.
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	// 生成文件夹
	public static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				// mkdir creates only the last path level, so the parent must already exist.
				file.mkdir();
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
		}
	}

	/**
	 * 将字符串经UTF-8转为GBK编码
	 */
	public static String getGbkString(String utf8) {
		// Each step encodes and decodes with the same charset, so the result is a Java String
		// equal to the input. The exceptions are characters GBK cannot represent, which the GBK
		// encoder replaces. Null or empty input returns "".
		String iso = "";
		String unicode = "";
		String gbk = "";

		if (utf8 == null || utf8.length() == 0) {
			return "";
		}

		try {
			iso = new String(utf8.getBytes("UTF-8"), "UTF-8");
			Log.w(TAG, String.format("receive new call utf8 : %1$s", iso));
			System.out.println(iso);
			unicode = new String(iso.getBytes("UTF-8"), "UTF-8");
			Log.w(TAG, String.format("receive new call unicode : %1$s", unicode));
			System.out.println(unicode);
			gbk = new String(unicode.getBytes("GBK"), "GBK");
			Log.w(TAG, String.format("receive new call gbk : %1$s", gbk));
			System.out.println(gbk);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return gbk;
	}

	/* 根据出厂地址生成配对地址 */
	public static String calcNewDeviceAddress(String serialmac,
			int address_plus_int) {
		String device_address;
		// Only the last two hex characters are changed: they are parsed, offset and written back.
		// The rest of the address, including any separators, is kept.
		String last_byte_hex = serialmac
				.substring(serialmac.length() - 2, serialmac.length());
		long last_byte_value = Long.parseLong(
				last_byte_hex, 16);
		String hexstring_plus = Long
				.toHexString(last_byte_value
						+ address_plus_int);

		// Pads a one-digit sum. Example: "…05" plus 1 gives "6", which becomes "…06".
		if (hexstring_plus.length() == 1) {
			device_address = serialmac.substring(0, serialmac.length() - 2)
					+ "0" + hexstring_plus;
		} else {
			// Keeps the low two hex digits, so carries are dropped. Example: "…F0" plus 0x20 gives
			// "110", which becomes "…10". A negative sum gives "ffffffffffffffff", so 00 − 1 wraps
			// to "ff". The rewritten byte is always lowercase.
			device_address = serialmac.substring(0, serialmac.length() - 2)
					+ hexstring_plus.substring(hexstring_plus.length() - 2,
							hexstring_plus.length());
		}

		return device_address;
	}

	/* 判断蓝牙对象的name */
	public static boolean isDeviceName(String d_name, String version) {

		if (null == d_name) {
			return false;
		} else {
			// Drops a parenthesised suffix before comparing. Example: "B15(3A2F)" compared with
			// "b15" returns true. A null version always gives false.
			int index = d_name.indexOf("(");
			if (index != -1) {
				d_name = d_name.substring(0, index);
			}

			// 忽略大小写匹配
			if (d_name.equalsIgnoreCase(version)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String getDeviceKeyName(String deviceName) {
		if (null == deviceName) {
			return null;
		} else {
			// Same suffix stripping as isDeviceName, returning the part before "(".
			int index = deviceName.indexOf("(");
			if (index != -1) {
				deviceName = deviceName.substring(0, index);
			}
		}

		return deviceName;
	}

	/*
	 * 是否为今天
	 */
	public static boolean isToday(String constant_date) {
		// 格式化时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String iso_today_date = sdf.format(new Date());
		// constant_date must use the zero-padded yyyy-MM-dd form, because the comparison is on
		// strings.
		if (iso_today_date.equalsIgnoreCase(constant_date)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Computes the weekday as 1..7 with the formula below. Because 0 is mapped to 7, 1 is Monday
	 * and 7 is Sunday.
	 */
	public static int calcCzjkWeek(Date day) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String dateString = simpleDateFormat.format(day);

		Calendar c = Calendar.getInstance();
		c.setTime(day);

		// 年份后两位
		int year = c.get(Calendar.YEAR);
		int lowYear = c.get(Calendar.YEAR) % 100;
		int month = c.get(Calendar.MONTH) + 1;
		int days = c.get(Calendar.DAY_OF_MONTH);
		int century = c.get(Calendar.YEAR) / 100;

		// 月份为1月和2月换算
		if (month == 1 || month == 2) {
			month = month + 12;
			year = year - 1;
			lowYear = year % 100;
			century = year / 100;
		}

		// Y+ [Y/4] + [C/4]-2C+[[26*(M+1)]/10]+D-1.
		int calcSum = lowYear + lowYear / 4 + century / 4
				- 2 * century + ((month + 1) * 26) / 10 + days - 1;
		// Keeps the low 8 bits so that a negative sum becomes non-negative before mod 7. Example:
		// −3 gives 253, and 253 % 7 = 1.
		int calcResult = calcSum & 0xff;
		calcResult = calcResult % 7;
		if (calcResult == 0) {
			calcResult = 7;
		}

		Log.d("Czjk",
				String.format("%1$s: %2$d [%3$d]",
						dateString, calcSum, calcResult));

		return calcResult;
	}

	/*
	 * 通过电话号码从联系人获取名字
	 */
	public static String getContactNameFromPhoneBook(Context context,
			String phoneNum) {
		// Empty input returns "" without querying; null throws NullPointerException.
		if (phoneNum.length() == 0) {
			return "";
		}
		String contactName = "";

		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER };
		// PhoneLookup matches the encoded number against stored contact numbers. The name from the
		// first matching row is used.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum));

		Cursor cursor = cr.query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				contactName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			// The cursor is closed on every non-null path, whether or not a row matched.
			cursor.close();
		}

		return contactName;
	}

	/**
	 * Sets both feature flags from a case-insensitive version code. Any code not listed enables
	 * both. The flags keep these values until the next call, and a null code throws
	 * NullPointerException.
	 */
	public static void isSupportNewFeatures(String versionInfomation) {
		if (versionInfomation.equalsIgnoreCase("CCHN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CAJN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CBKN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CGKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CMAA")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CMAC")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CHKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CIKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = true;
		} else if (versionInfomation.equalsIgnoreCase("DBKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = true;
		} else if (versionInfomation.equalsIgnoreCase("DAKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("DCKN")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("AAKN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("BAKN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("BBKN")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} 
		else if (versionInfomation.equalsIgnoreCase("CMAD")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = true;
		} else if (versionInfomation.equalsIgnoreCase("CMAE")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = false;
		} else if (versionInfomation.equalsIgnoreCase("CMAF")) {
			issupport_automatic_detection = true;
			issupport_heart_threshold = true;
		} else if (versionInfomation.equalsIgnoreCase("CMAG")) {
			issupport_automatic_detection = false;
			issupport_heart_threshold = false;
		} else {
			issupport_automatic_detection = true;
			issupport_heart_threshold = true;
		}
	}

	// 判断组织版本是否支持血压
	public static boolean isSupportBooldPress(String versionInfomation) {
		// The listed codes return false and every other code returns true, nulls excepted.
		if (versionInfomation.equalsIgnoreCase("CIKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("DAKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("DCKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("AAKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("BAKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("BBKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAA")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAC")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAD")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAE")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAF")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAG")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isSupportHeart(String versionInfomation) {

		// The listed codes have no heart support; every other code is treated as supported.
		if (versionInfomation.equalsIgnoreCase("AAKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("BAKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("BBKN")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAA")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAC")) {
			return false;
		} else if (versionInfomation.equalsIgnoreCase("CMAG")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取指定日期所在周（从周日开始）的七天日期
	 * 
	 * @return
	 */
	public static HashMap<String, String> getWeekdate(Date whatDay) {
		HashMap<String, String> dataHashMap = new HashMap<String, String>();
		Calendar cd = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 格式化当前系统日期
		cd.setTime(whatDay);
		// Steps back DAY_OF_WEEK days to the Saturday before the given date. The loop then moves
		// forward one day before each put, so keys "1".."7" hold Sunday through Saturday. Example:
		// a Wednesday (4) goes back 4 days, and key "4" is that Wednesday.
		cd.add(Calendar.DATE, -cd.get(Calendar.DAY_OF_WEEK));
		for (int i = 1; i <= 7; i++) {
			cd.add(Calendar.DATE, +1);
			// Each date is also printed to standard output.
			System.out.println(sdf.format(cd.getTime()));
			if (i == 1) {
				dataHashMap.put("1", sdf.format(cd.getTime()));
			}
			if (i == 2) {
				dataHashMap.put("2", sdf.format(cd.getTime()));

			}
			if (i == 3) {
				dataHashMap.put("3", sdf.format(cd.getTime()));

			}
			if (i == 4) {
				dataHashMap.put("4", sdf.format(cd.getTime()));

			}
			if (i == 5) {
				dataHashMap.put("5", sdf.format(cd.getTime()));

			}
			if (i == 6) {
				dataHashMap.put("6", sdf.format(cd.getTime()));

			}
			if (i == 7) {
				dataHashMap.put("7", sdf.format(cd.getTime()));
			}
		}
		return dataHashMap;
	}

	/**
	 * 获取指定日期前一周（offset为0）或后一周的七天日期
	 * 
	 * @return
	 */
	public HashMap<String, String> getAmountWeekdate(Date whatDay, int offset) {
		HashMap<String, String> dataHashMap = new HashMap<String, String>();
		Calendar cd = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 格式化当前系统日期
		cd.setTime(whatDay);
		cd.setFirstDayOfWeek(Calendar.SUNDAY); // weeks run from Sunday, as in getWeekdate
		// Captured before the shift; moving by whole weeks keeps the same weekday.
		int day = cd.get(Calendar.DAY_OF_WEEK);
		if (offset == 0) {
			// firstDayOfWeek was just set to Sunday, so both checks always pass. Offset 0 moves
			// back a week and any other value, negative included, moves forward.
			if (cd.getFirstDayOfWeek() == Calendar.SUNDAY) {
				cd.add(Calendar.DATE, -7);
			}
		} else {
			if (cd.getFirstDayOfWeek() == Calendar.SUNDAY) {
				cd.add(Calendar.DATE, 7);
			}
		}
		// As in getWeekdate, this lands on the Saturday before the shifted week, and the loop
		// fills Sunday through Saturday.
		cd.add(Calendar.DATE, -day);

		for (int i = 1; i <= 7; i++) {
			cd.add(Calendar.DATE, +1);
			System.out.println(sdf.format(cd.getTime()));
			if (i == 1) {
				dataHashMap.put("1", sdf.format(cd.getTime()));
			}
			if (i == 2) {
				dataHashMap.put("2", sdf.format(cd.getTime()));

			}
			if (i == 3) {
				dataHashMap.put("3", sdf.format(cd.getTime()));

			}
			if (i == 4) {
				dataHashMap.put("4", sdf.format(cd.getTime()));

			}
			if (i == 5) {
				dataHashMap.put("5", sdf.format(cd.getTime()));

			}
			if (i == 6) {
				dataHashMap.put("6", sdf.format(cd.getTime()));

			}
			if (i == 7) {
				dataHashMap.put("7", sdf.format(cd.getTime()));
			}
		}
		return dataHashMap;
	}

	public static String getHtml(Context context, int id) {
		String s1 = "";
		try {
			InputStream in = context.getResources().openRawResource(id);
			InputStreamReader is = new InputStreamReader(in, "UTF-8");
			BufferedReader reader = new BufferedReader(is);
			String line = null;

			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped, so lines are joined with no separator. On failure the
				// text read so far is returned.
				s1 += line;
			}
			reader.close();

			return s1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s1;
	}
	
	/**
	 * sdk api版本
	 * 
	 * @return
	 */
	public static Object getApiVersion() {
		// Returns a String, although the declared type is Object.
		return "1.0";
	}

	public static String getVID() {
		// A fixed string, returned unchanged on every call.
		return "000015001002";
	}

	public static byte[] int2byte(int res) {
		// Little-endian order, with the low byte first. Example: 0x12345678 gives {0x78, 0x56,
		// 0x34, 0x12}.
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff);// 最低位
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
		// The byte cast keeps only the low 8 bits, so >>> and >> give the same byte here.
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
		return targets;
	}
	
}
