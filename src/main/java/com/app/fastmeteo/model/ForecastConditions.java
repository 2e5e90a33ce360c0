/*
 * One forecast day whose high and low are stored as display texts. The getters parse the whole
 * degrees back out of those texts and pass them to CurrentConditions.inPreferredUnit. That way
 * forecasts follow the same unit preference as current conditions, without the unit letter.
 */
package com.app.fastmeteo.model;

import android.content.Context;

import java.io.Serializable;

/**
 * One forecast day. High and low are kept as the "12°" texts in degrees Celsius that
 * WeatherGrabber builds.
 */
public class ForecastConditions implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dayOfWeek;
	private String dayOfWeekLong;
	private String condition;
	private String icon;
	private String lowTemperature;
	private String highTemperature;

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getDayOfWeekLong() {
		return dayOfWeekLong;
	}

	public void setDayOfWeekLong(String dayOfWeekLong) {
		this.dayOfWeekLong = dayOfWeekLong;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setLowTemperature(String lowTemperature) {
		this.lowTemperature = lowTemperature;
	}

	public void setHighTemperature(String highTemperature) {
		this.highTemperature = highTemperature;
	}

	public String getHighTemperatureInPreferredUnit(Context context) {
		return inPreferredUnit(context, highTemperature);
	}

	public String getLowTemperatureInPreferredUnit(Context context) {
		return inPreferredUnit(context, lowTemperature);
	}

	/**
	 * "12°" stays "12°" in Celsius and becomes "54°" in Fahrenheit.
	 */
	private static String inPreferredUnit(Context context, String temperature) {
		// Takes the digits before the degree sign. A text without that sign makes indexOf return
		// -1 and substring throw, and a null text also throws.
		int celsius = Integer.parseInt(temperature.substring(0, temperature.indexOf('°')));
		return CurrentConditions.inPreferredUnit(context, celsius, false);
	}
}
