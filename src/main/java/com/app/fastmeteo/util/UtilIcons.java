/*
 * Maps the OpenWeatherMap icon codes found in the answers to the app's drawables, with a day and a
 * night variant for each of nine weather kinds. The map is filled once when the class loads and is
 * only read afterwards.
 */
package com.app.fastmeteo.util;

import com.app.fastmeteo.R;

import java.util.HashMap;

/**
 * The drawables of the OpenWeatherMap icon codes.
 */
public class UtilIcons {
	private static final HashMap<String, Integer> ICONS = new HashMap<String, Integer>();
	static {
		ICONS.put("01d", R.drawable.icon_01d);
		ICONS.put("01n", R.drawable.icon_01n);
		ICONS.put("02d", R.drawable.icon_02d);
		ICONS.put("02n", R.drawable.icon_02n);
		ICONS.put("03d", R.drawable.icon_03d);
		ICONS.put("03n", R.drawable.icon_03n);
		ICONS.put("04d", R.drawable.icon_04d);
		ICONS.put("04n", R.drawable.icon_04n);
		ICONS.put("09d", R.drawable.icon_09d);
		ICONS.put("09n", R.drawable.icon_09n);
		ICONS.put("10d", R.drawable.icon_10d);
		ICONS.put("10n", R.drawable.icon_10n);
		ICONS.put("11d", R.drawable.icon_11d);
		ICONS.put("11n", R.drawable.icon_11n);
		ICONS.put("13d", R.drawable.icon_13d);
		ICONS.put("13n", R.drawable.icon_13n);
		ICONS.put("50d", R.drawable.icon_50d);
		ICONS.put("50n", R.drawable.icon_50n);
	}

	/**
	 * The drawable of an icon code such as "01d", or null for an unknown code.
	 */
	public static Integer icon(String code) {
		// Returns Integer rather than int, so an unknown or null code gives null. Callers must
		// check for null before decoding, as MapCountryView does.
		return ICONS.get(code);
	}
}
