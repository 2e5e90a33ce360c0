/*
 * Supplies the OpenWeatherMap key that WeatherGrabber sends as APPID.
 */
package com.app.fastmeteo.grabbers;

public class OpenWeather {

	// OpenWeatherMap.org API Key
	public static final String APP_ID = "YOUR_OPENWEATHERMAP_APP_ID";
	
	public static String appId() {
		return APP_ID;
	}
}
