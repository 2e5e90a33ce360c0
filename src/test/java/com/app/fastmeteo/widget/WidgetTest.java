package com.app.fastmeteo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;
import com.app.fastmeteo.activities.MeteoActivity;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		app = Screens.app();
		host = shadowOf(AppWidgetManager.getInstance(app));
		// The widgets keep their state in static fields, which outlive a test.
		for (Class<?> widget : new Class<?>[] {FastMeteoWidgetSmall.class, FastMeteoWidgetBig.class}) {
			widget.getField("LOADING").setBoolean(null, false);
			for (String name : new String[] {"lastMeteo", "lastUpdate"}) {
				Field field = widget.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	/**
	 * Runs the update service that the provider started last, as the system does.
	 */
	private void runStartedService(Class<? extends Service> service) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	private String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Places a small widget as a home screen does and waits until it shows a city.
	 */
	private View placeSmallWidget() throws Exception {
		int id = host.createWidget(FastMeteoWidgetSmall.class, R.layout.fastmeteo_widget_small);
		runStartedService(FastMeteoWidgetSmall.UpdateService.class);
		final View widget = host.getViewFor(id);
		Screens.waitUntil(new Screens.Condition() {
			public boolean holds() {
				return text(widget, R.id.city).length() > 0;
			}
		});
		return widget;
	}

	@Test
	public void smallWidgetShowsCurrentCityInPreferredColoursAndUnit() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("textColor", "#AA0000").putString("temperatureUnit", "F").commit();
		Screens.setPosition(45.76, 4.84);
		View widget = placeSmallWidget();

		assertEquals("Lyon", text(widget, R.id.city));
		assertTrue(text(widget, R.id.temp).endsWith("°F"));
		assertTrue(text(widget, R.id.condition).length() > 0);
		assertEquals(Color.parseColor("#AA0000"), ((TextView) widget.findViewById(R.id.city)).getCurrentTextColor());

		// A tap opens the home screen.
		widget.findViewById(R.id.fastmeteoWidget).performClick();
		assertEquals(MeteoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bigWidgetShowsFourDaysAndRedrawsWithinHalfAnHourWithoutLoading() throws Exception {
		Screens.setPosition(48.86, 2.35);
		int id = host.createWidget(FastMeteoWidgetBig.class, R.layout.fastmeteo_widget_big);
		runStartedService(FastMeteoWidgetBig.UpdateService.class);
		Screens.waitUntil(new Screens.Condition() {
			public boolean holds() {
				return !FastMeteoWidgetBig.LOADING;
			}
		});

		// The update broadcast of the alarm redraws from what the widget holds.
		new FastMeteoWidgetBig().onReceive(app, new Intent(FastMeteoWidgetBig.BIG_WIDGET_UPDATE));
		runStartedService(FastMeteoWidgetBig.UpdateService.class);
		assertTrue(!FastMeteoWidgetBig.LOADING);
		View widget = host.getViewFor(id);
		assertEquals("Paris", text(widget, R.id.city));
		for (int day : new int[] {R.id.day1, R.id.day2, R.id.day3, R.id.day4}) {
			assertTrue(text(widget, day).length() > 0);
		}
		assertTrue(text(widget, R.id.highTemp4).endsWith("°"));
		assertTrue(text(widget, R.id.date).length() > 1);
	}

	@Test
	public void withNoPositionTheLastKnownCityIsShown() throws Exception {
		View widget = placeSmallWidget();
		assertEquals("Paris", text(widget, R.id.city));
	}

	@Test
	public void withNoWeatherTheWidgetSaysNotAvailable() {
		// What the loader hands on when no weather could be had.
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.fastmeteo_widget_small);
		FastMeteoWidgetSmall.updateWidget(app, views, null, new Date());
		View widget = views.apply(app, new FrameLayout(app));
		assertEquals(app.getString(R.string.meteo_na), text(widget, R.id.city));
	}
}
