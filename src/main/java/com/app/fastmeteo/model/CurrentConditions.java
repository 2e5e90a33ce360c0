/*
 * Holds the current conditions built by Weather.toMeteo and formats them for display: the
 * temperature in the unit chosen in the preferences, and the wind as a speed and a compass point.
 * inPreferredUnit is shared with ForecastConditions, so both follow the same "temperatureUnit"
 * preference.
 */
package com.app.fastmeteo.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.Serializable;

/**
 * The conditions of the moment. The temperature is kept in degrees Celsius.
 */
public class CurrentConditions implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String[] WIND_DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private double temperature;
	private String icon;
	private String humidity;
	/** Wind speed in m/s and direction in degrees. */
	private double windSpeed;
	private int windDegree;
	private String condition;
	private String dayOfWeekLong;

	/**
	 * Gives "12°C", or "54°F" when the preferences ask for Fahrenheit.
	 */
	public String getTemperatureInPreferredUnit(Context context) {
		// Rounds first, so 12.4 °C becomes 12 before any conversion.
		return inPreferredUnit(context, (int) Math.round(temperature), true);
	}

	/**
	 * Converts whole degrees Celsius to the unit of the preferences, with the unit letter or not.
	 */
	static String inPreferredUnit(Context context, int celsius, boolean withUnit) {
		String unit = PreferenceManager.getDefaultSharedPreferences(context).getString("temperatureUnit", "C");
		// Any unit other than "F" leaves the value in Celsius. For Fahrenheit, 12 gives 12 × 9 / 5
		// + 32 = 53.6, which rounds to 54.
		int value = "F".equals(unit) ? Math.round(celsius * 9f / 5f + 32) : celsius;
		return value + "°" + (withUnit ? unit : "");
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public void setWind(double windSpeed, int windDegree) {
		this.windSpeed = windSpeed;
		this.windDegree = windDegree;
	}

	/**
	 * Gives the wind as "18 km/h SW": the speed turned from m/s into km/h, and the direction it
	 * blows from on an eight-point compass.
	 */
	public String constructWindCondition() {
		// Brings negative and above-360 degrees into 0–359, then rounds to the nearest 45° sector.
		// For example, 225° gives 5 (SW), 350° rounds to 8 and wraps to 0 (N), and -45° becomes
		// 315° and then 7 (NW).
		int direction = (int) Math.round(((windDegree % 360 + 360) % 360) / 45.0) % 8;
		// For example, 5 m/s times 3.6 gives 18 km/h.
		return Math.round(windSpeed * 3.6) + " km/h " + WIND_DIRECTIONS[direction];
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDayOfWeekLong() {
		return dayOfWeekLong;
	}

	public void setDayOfWeekLong(String dayOfWeekLong) {
		this.dayOfWeekLong = dayOfWeekLong;
	}
}
