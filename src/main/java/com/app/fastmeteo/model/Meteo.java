/*
 * Gathers one city's weather: current conditions, forecast days, sun hours, coordinates and an
 * error flag. Util serializes it into the cache, and lastUpdate, set when the object is created,
 * travels with it. isOutOfDate on a cached copy therefore measures from the original fetch, not
 * from the read.
 */
package com.app.fastmeteo.model;

import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The weather of one city: current conditions, the forecast days and the sun hours. It travels in
 * intents and saved state, so it is serializable.
 */
public class Meteo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Comes from the answer's city id; it is 0 when the answer had none.
	 */
	private long id;
	private String city;
	private GeoLocation geoLocation;
	private CurrentConditions currentConditions;
	private List<ForecastConditions> forecastConditions = new ArrayList<ForecastConditions>();
	private Date sunrise;
	private Date sunset;
	private boolean cityInError;
	/** When the weather was fetched; isOutOfDate compares against it. */
	private Date lastUpdate = new Date();

	public Meteo(String city, CurrentConditions currentConditions) {
		this.city = city;
		this.currentConditions = currentConditions;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	public double getLatitude() {
		// Without a location, both coordinates read as 0, which puts the city at 0,0 on a map.
		return geoLocation != null ? geoLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return geoLocation != null ? geoLocation.getLongitude() : 0;
	}

	public CurrentConditions getCurrentConditions() {
		return currentConditions;
	}

	public List<ForecastConditions> getForecastConditionses() {
		return forecastConditions;
	}

	public void setForecastConditions(List<ForecastConditions> forecastConditions) {
		// The list is never null: the field starts as an empty list and this setter replaces null
		// with a new one.
		this.forecastConditions = forecastConditions != null ? forecastConditions : new ArrayList<ForecastConditions>();
	}

	public Date getSunrise() {
		return sunrise;
	}

	public void setSunrise(Date sunrise) {
		this.sunrise = sunrise;
	}

	public Date getSunset() {
		return sunset;
	}

	public void setSunset(Date sunset) {
		this.sunset = sunset;
	}

	public boolean isCityInError() {
		return cityInError;
	}

	public void setCityInError(boolean cityInError) {
		this.cityInError = cityInError;
	}

	/**
	 * True once the weather is older than Util's default limit.
	 */
	public boolean isOutOfDate() {
		return Util.isLastUpdateOufOfDate(lastUpdate);
	}
}
