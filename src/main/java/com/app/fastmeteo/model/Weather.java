/*
 * Holds one parsed OpenWeatherMap entry in the API's own units, filled by Conversor through
 * grouped setters. toMeteo turns it into the display model: kelvin becomes Celsius, humidity
 * becomes a percentage text, the description and weekday are capitalised, and seconds become
 * Dates.
 */
package com.app.fastmeteo.model;

import com.app.fastmeteo.grabbers.parsers.Conversor;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.util.Date;

/**
 * One OpenWeatherMap entry, as read from the JSON answer: times in seconds, temperatures in
 * kelvin, wind in m/s.
 */
public class Weather {
	private long id;
	private String name;
	private double lat;
	private double lon;
	private long data_receiving;
	private String data_receiving_txt;
	private double temp;
	private double temp_min;
	private double temp_max;
	private int humidity;
	private double wind_speed;
	private int wind_deg;
	private String weather_description;
	private String weather_icon;
	private long sunrise;
	private long sunset;

	/**
	 * The weather of the city of this entry, with its coordinates, sun hours and current conditions.
	 * The forecast days are added by WeatherGrabber.
	 */
	public Meteo toMeteo() {
		CurrentConditions cc = new CurrentConditions();
		// For example, 285.15 K is stored as 12.0; CurrentConditions rounds it only when
		// formatting.
		cc.setTemperature(Conversor.kelvinToCelsius(temp));
		cc.setIcon(weather_icon);
		// For example, 65 becomes "65%"; a missing humidity shows as "0%".
		cc.setHumidity(humidity + "%");
		cc.setWind(wind_speed, wind_deg);
		cc.setCondition(Util.capitalize(weather_description));
		// The weekday of the entry's own time in the default locale, for example "Wednesday" once
		// capitalised.
		cc.setDayOfWeekLong(Util.capitalize(Util.DAY_LONG_FORMATTER.format(new Date(data_receiving * 1000L))));

		Meteo meteo = new Meteo(name, cc);
		meteo.setId(id);
		// The coordinate constructor is used, so the location always reports isLatAndLongPresent
		// as true, even when the answer had 0,0.
		meteo.setGeoLocation(new GeoLocation(name, lat, lon));
		// Sun times stay null unless both are positive. Conversor leaves them at 0 when the answer
		// has no sys part.
		if (sunrise > 0 && sunset > 0) {
			meteo.setSunrise(new Date(sunrise * 1000L));
			meteo.setSunset(new Date(sunset * 1000L));
		}
		return meteo;
	}

	public void setCity(long id, String name, double lat, double lon) {
		this.id = id;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}

	public long getData_receiving() {
		return data_receiving;
	}

	public String getData_receiving_txt() {
		return data_receiving_txt;
	}

	public void setData_receiving(long data_receiving, String data_receiving_txt) {
		this.data_receiving = data_receiving;
		this.data_receiving_txt = data_receiving_txt;
	}

	public double getTemp_min() {
		return temp_min;
	}

	public double getTemp_max() {
		return temp_max;
	}

	public void setTemps(double temp, double temp_min, double temp_max) {
		this.temp = temp;
		this.temp_min = temp_min;
		this.temp_max = temp_max;
	}

	public void setHumidityAndWind(int humidity, double wind_speed, int wind_deg) {
		this.humidity = humidity;
		this.wind_speed = wind_speed;
		this.wind_deg = wind_deg;
	}

	public String getWeather_description() {
		return weather_description;
	}

	public String getWeather_icon() {
		return weather_icon;
	}

	public void setWeather(String weather_description, String weather_icon) {
		this.weather_description = weather_description;
		this.weather_icon = weather_icon;
	}

	public void setSun(long sunrise, long sunset) {
		this.sunrise = sunrise;
		this.sunset = sunset;
	}
}
