/*
 * Launches Main the way the launcher does and checks its views, strings, saved choices and the
 * service start and stop intents it sends. Tests talk to Main through the same private preferences
 * file: writing IS_SERVICE_ENABLED or SHOW_NOTIFICATION before start sets what Main restores, and
 * reading them after a click shows what Main saved. Started and stopped service intents sit in
 * queues on the application's shadow, and each read takes the oldest one not yet read.
 */
package com.norrobex.only3G;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Application app=RuntimeEnvironment.getApplication();
	/**
	 * Opened by Main's own file name and mode, so values committed here are the ones Main reads at
	 * start.
	 */
	private final SharedPreferences prefs=app.getSharedPreferences(Main.PREFERENCES, Application.MODE_PRIVATE);

	/** Opens Main as the phone's launcher does. */
	private Main start(){
		// Resolving the launcher intent also proves the manifest makes Main the launch activity.
		// setup() then runs the activity through create, start and resume.
		Intent launch=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}
	/**
	 * Works for any TextView subclass, so it also reads the text of buttons and check boxes.
	 */
	private static String text(Main main, int id){
		return ((TextView)main.findViewById(id)).getText().toString();
	}
	/**
	 * Compares only the target class, not the action or extras.
	 */
	private static void assertService(Intent intent){
		assertEquals(My3GOnlyService.class.getName(), intent.getComponent().getClassName());
	}
	private CheckBox box(Main main){
		return (CheckBox)main.findViewById(R.id.ShowNotifitationsBox);
	}

	@Test
	public void freshStartShowsEveryViewAndText(){
		Main main=start();
		assertTrue(main.findViewById(R.id.ToggleButton) instanceof ToggleButton);
		assertEquals(app.getString(R.string.touch_to_enable), text(main, R.id.ToggleText));
		// With no saved preferences, the notifications box starts checked.
		assertTrue(box(main).isChecked());
		assertEquals(app.getString(R.string.show_notifications), text(main, R.id.ShowNotifitationsText));
		assertEquals(app.getString(R.string.paypal), text(main, R.id.PayPalButton));
	}

	@Test
	public void savedStateComesBackAtStart(){
		// commit() writes synchronously, so both values are stored before Main reads them at
		// creation.
		prefs.edit().putBoolean(Main.IS_SERVICE_ENABLED, true).putBoolean(Main.SHOW_NOTIFICATION, false).commit();
		Main main=start();
		assertEquals(app.getString(R.string.touch_to_disable), text(main, R.id.ToggleText));
		assertFalse(box(main).isChecked());
		assertService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void textAndButtonToggleTheServiceAndItsFlag(){
		Main main=start();
		// With the flag off, starting Main sends a stop. Reading it here empties the queue, so the
		// check after the button click sees that click's stop.
		assertService(shadowOf(app).getNextStoppedService());

		main.findViewById(R.id.ToggleText).performClick();
		// The default false means this passes only if true was actually written.
		assertTrue(prefs.getBoolean(Main.IS_SERVICE_ENABLED, false));
		assertService(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.touch_to_disable), text(main, R.id.ToggleText));

		main.findViewById(R.id.ToggleButton).performClick();
		// The default here is true, so only a saved false passes.
		assertFalse(prefs.getBoolean(Main.IS_SERVICE_ENABLED, true));
		assertService(shadowOf(app).getNextStoppedService());
		assertEquals(app.getString(R.string.touch_to_enable), text(main, R.id.ToggleText));
	}

	@Test
	public void labelTogglesTheBoxAndSavesTheChoice(){
		Main main=start();
		// A click on the label, not on the box, flips the box from its checked default and saves
		// the new value.
		main.findViewById(R.id.ShowNotifitationsText).performClick();
		assertFalse(box(main).isChecked());
		assertFalse(prefs.getBoolean(Main.SHOW_NOTIFICATION, true));
	}

	@Test
	public void payPalButtonOpensThePayPalPage(){
		Main main=start();
		main.findViewById(R.id.PayPalButton).performClick();
		Intent intent=shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the host is checked; the scheme and path can change freely.
		assertEquals("www.paypal.com", intent.getData().getHost());
	}
}
