/*
 * Shared string constants: names for home-page vehicle totals and flags, mileage and alarm
 * statistics over four periods, online statistics and vehicle location, plus two numeric strings,
 * a send-success message and a parameter name.
 */
package com.belnemex.syn.util;

public class Constant {
	
	public static final String HP_VEHICLE_TOTAL = "HP_VEHICLE_TOTAL";
	public static final String HP_VEHICLE_FLAG = "HP_VEHICLE_FLAG";
	
	/**
	 * Mileage and alarm names follow the same four periods: today, yesterday, week and month.
	 */
	public static final String MILEAGE_TODAY = "MILEAGE_TODAY";
	public static final String MILEAGE_YESTERDAY = "MILEAGE_YESTERDAY";
	public static final String MILEAGE_WEEK = "MILEAGE_WEEK";
	public static final String MILEAGE_MONTH = "MILEAGE_MONTH";
	
	public static final String ALARM_TODAY = "ALARM_TODAY";
	public static final String ALARM_YESTERDAY = "ALARM_YESTERDAY";
	public static final String ALARM_WEEK = "ALARM_WEEK";
	public static final String ALARM_MONTH = "ALARM_MONTH";
	
	public static final String ONLINE_STATISTICS = "ONLINE_STATISTICS";
	
	public static final String VEHICLE_LOCATION = "VEHICLE_LOCATION";
	
	public static final String SETARG_133 = "133";
	
	public static final String SETARG_128 = "128";
	
	public static final String MES_SEND_SUCCESS = "发送成功";
	
	public static final String SET_PARAM = "param";
}
