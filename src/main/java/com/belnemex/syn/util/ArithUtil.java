/*
 * Decimal arithmetic helpers: a shared two-decimal format and an addition that routes both doubles
 * through BigDecimal.
 */
package com.belnemex.syn.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 精确计算工具类
 */
public class ArithUtil {

	/**
	 * 保留两位小数
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * 精确加法
	 */
	public static double add(double v1, double v2) {
		// valueOf uses each double's shortest string form, so add(0.1, 0.2) returns 0.3 rather
		// than 0.30000000000000004.
		return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
	}
}
