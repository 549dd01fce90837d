/*
 * Converts between the platform's yyyyMMddHHmmss time strings, epoch milliseconds, SQL Timestamps
 * and start-of-day values, and formats durations as text. The three string converters all go
 * through parse, which gives null for null or unparseable input, and each picks its own fallback:
 * null, 0 or Long.MAX_VALUE. The day helpers share getDayStart, which works in the JVM's default
 * time zone. Every parse and format call builds its own SimpleDateFormat, so no formatter instance
 * is shared between threads.
 */
package com.belnemex.syn.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 * 平台上报时间(CAN数据TIME、gpsTime、围栏TIME、指令日志起止时间)格式为yyyyMMddHHmmss, 日期格式为yyyyMMdd
 */
public class DateUtil {

	public static final String TIME_PATTERN = "yyyyMMddHHmmss";

	public static final String DAY_PATTERN = "yyyyMMdd";

	/**
	 * yyyyMMddHHmmss格式的时间转换为Timestamp, 为空或格式错误时返回null
	 */
	public static Timestamp getSqlDate(String time) {
		Date date = parse(time);
		return null == date ? null : new Timestamp(date.getTime());
	}

	/**
	 * yyyyMMddHHmmss格式的时间转换为毫秒值, 为空或格式错误时返回0
	 */
	public static long dateStrToUtc(String time) {
		Date date = parse(time);
		return null == date ? 0L : date.getTime();
	}

	/**
	 * yyyyMMddHHmmss格式的时间距当前时间的毫秒数, 为空或格式错误时返回Long.MAX_VALUE(视为从未上报)
	 */
	public static long dateFormatToUtc(String time) {
		Date date = parse(time);
		// Elapsed time since the reported moment; a time in the future gives a negative result.
		return null == date ? Long.MAX_VALUE : System.currentTimeMillis() - date.getTime();
	}

	/**
	 * 毫秒值按指定格式转换为字符串
	 */
	public static String utcToStr(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowDateStr() {
		return utcToStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 今天零点的毫秒值
	 */
	public static long getCurrentDayYearMonthDay() {
		return getDayStart(0).getTimeInMillis();
	}

	/**
	 * 今天之前第n天 yyyyMMdd
	 */
	public static String getSpecifiedDayBefore(int n) {
		return utcToStr(getDayStart(n).getTimeInMillis(), DAY_PATTERN);
	}

	/**
	 * 毫秒数转换为可读的时长描述
	 */
	public static String getTimeDesc(long millis) {
		StringBuilder sb = new StringBuilder();
		// Example: 3723004 ms gives hours 1, minutes 123004/60000 = 2, seconds 3004/1000 = 3 and 4
		// ms left over, so the output is "1小时2分3秒4毫秒".
		long hours = millis / 3600000;
		long minutes = millis % 3600000 / 60000;
		long seconds = millis % 60000 / 1000;
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		// Minutes are printed whenever hours are, even when they are zero: 3600500 gives
		// "1小时0分0秒500毫秒".
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append("分");
		}
		// Seconds appear for any value of one second or more, even when they are zero: 60000 gives
		// "1分0秒0毫秒".
		if (millis >= 1000) {
			sb.append(seconds).append("秒");
		}
		sb.append(millis % 1000).append("毫秒");
		return sb.toString();
	}

	private static Calendar getDayStart(int daysBefore) {
		Calendar calendar = Calendar.getInstance();
		// Steps back the given number of days, then truncates to local midnight; a negative
		// argument moves forward instead.
		calendar.add(Calendar.DATE, -daysBefore);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static Date parse(String time) {
		if (null == time) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
			// Non-lenient, so out-of-range fields such as month 13 raise ParseException and give
			// null instead of rolling over into the next year.
			format.setLenient(false);
			return format.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
