/*
 * Runs My3GOnlyService under Robolectric with a faked network type and a recorded mobile-data
 * switch, and checks what it does on start, on a change of connection and on destroy. setUp turns
 * the service flag on, sets EDGE, creates the service, and then swaps the ConnectivityManager's
 * inner service for a proxy that logs every setMobileDataEnabled argument into dataCalls in call
 * order. Tests check that list, the telephony shadow's listener and event flags, and notification
 * id 1. One test lowers SDK_INT to take the old APN path against a fake carriers provider. Because
 * SDK_INT is static, restoreSdk puts it back after each test.
 */
package com.norrobex.only3G;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class My3GOnlyServiceTest {
	/** The hidden method that Android 4.x's connectivity service had; Android 15 lacks it. */
	public interface HiddenConnectivity {
		/**
		 * The proxy implements this beside the real binder interface, so the recorded object has a
		 * public setMobileDataEnabled(boolean) method.
		 */
		void setMobileDataEnabled(boolean enabled);
	}

	/** Stands in for the phone's APN table, the "telephony" provider's carriers rows. */
	public static class Carriers extends ContentProvider {
		private SQLiteDatabase db;

		@Override public boolean onCreate(){
			// A null path gives an in-memory database, so every provider instance starts with an
			// empty table.
			db=SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE carriers(_id INTEGER PRIMARY KEY, numeric TEXT, type TEXT)");
			return true;
		}
		/**
		 * The uri is ignored, so every query goes to the carriers table, with no grouping.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){
			return db.query("carriers", projection, selection, args, null, null, order);
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args){
			return db.update("carriers", values, selection, args);
		}
		@Override public Uri insert(Uri uri, ContentValues values){
			// The new row id is dropped and the given uri is returned unchanged.
			db.insert("carriers", null, values);
			return uri;
		}
		/**
		 * Deletes are refused: nothing is removed, and 0 is returned.
		 */
		@Override public int delete(Uri uri, String selection, String[] args){return 0;}
		@Override public String getType(Uri uri){return null;}
	}

	private final Application app=RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs=app.getSharedPreferences(Main.PREFERENCES, Application.MODE_PRIVATE);
	private final ShadowTelephonyManager telephony=shadowOf(app.getSystemService(TelephonyManager.class));
	private final NotificationManager notifications=app.getSystemService(NotificationManager.class);
	/**
	 * Each entry is one setMobileDataEnabled argument, in call order; false means data was
	 * switched off.
	 */
	private final List<Boolean> dataCalls=new ArrayList<>();
	/**
	 * Read when the test instance is built, before any test lowers it, so restoreSdk has the
	 * configured level.
	 */
	private final int sdk=Build.VERSION.SDK_INT;
	private ServiceController<My3GOnlyService> controller;

	@Before
	public void setUp() throws Exception{
		// Every test starts with the service flag on. A test that needs it off overwrites it
		// before startCommand.
		prefs.edit().putBoolean(Main.IS_SERVICE_ENABLED, true).commit();
		// EDGE is the starting kind; the first test shows that a start under it switches data off.
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		// Only create() runs here, so each test decides when the start command comes.
		controller=Robolectric.buildService(My3GOnlyService.class).create();
		ConnectivityManager connectivity=controller.get().getSystemService(ConnectivityManager.class);
		// The swap must come after create, so the service's context exists, and before
		// startCommand, which makes the first data call.
		Field service=ConnectivityManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		// The proxy also implements the field's own declared type, so Field.set accepts it.
		service.set(connectivity, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{service.getType(), HiddenConnectivity.class}, (proxy, method, args) -> {
					// Only this method is recorded. Every other call on the service is answered
					// with null and otherwise ignored.
					if(method.getName().equals("setMobileDataEnabled"))dataCalls.add((Boolean)args[0]);
					return null;
				}));
	}

	@After
	public void restoreSdk(){
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/**
	 * Sets the new type and then calls the listener the service registered, as the phone would. If
	 * the service never registered one, getListener gives null.
	 */
	private void connectionChangesTo(int networkType){
		telephony.setNetworkType(networkType);
		telephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
	}
	private void assertNotification(int icon, int text){
		// Notification id 1 is the one the service posts and later cancels.
		Notification notification=shadowOf(notifications).getNotification(1);
		assertEquals(icon, notification.icon);
		assertEquals(app.getString(text), shadowOf(notification).getContentText().toString());
	}

	@Test
	public void followsTheDataConnectionAndActsOnlyOnAChangeOfKind(){
		controller.startCommand(0, 1);
		// Starting under EDGE switches data off once and posts the disabled icon and text.
		assertEquals(Arrays.asList(false), dataCalls);
		assertNotification(R.drawable.data_disabled, R.string.data_disabled);

		connectionChangesTo(TelephonyManager.NETWORK_TYPE_UMTS);
		// From EDGE to UMTS, data is switched back on.
		assertEquals(Arrays.asList(false, true), dataCalls);
		assertNotification(R.drawable.data_enabled, R.string.data_enabled);

		connectionChangesTo(TelephonyManager.NETWORK_TYPE_HSPA);
		// HSPA is the same kind as UMTS here, so no new call is made: the list still has two
		// entries.
		assertEquals(Arrays.asList(false, true), dataCalls);

		connectionChangesTo(TelephonyManager.NETWORK_TYPE_LTE);
		// LTE is handled like EDGE, so data goes off again.
		assertEquals(Arrays.asList(false, true, false), dataCalls);
	}

	@Test
	public void secondStartChangesNothing(){
		controller.startCommand(0, 1);
		// The type changes without calling the listener, and the second start does not look at it
		// again.
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		controller.startCommand(0, 2);
		assertEquals(Arrays.asList(false), dataCalls);
	}

	@Test
	public void startWithTheFlagOffStaysIdle(){
		prefs.edit().putBoolean(Main.IS_SERVICE_ENABLED, false).commit();
		controller.startCommand(0, 1);
		assertEquals(Arrays.asList(), dataCalls);
		// A null listener shows the service never began listening.
		assertNull(telephony.getListener());
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void withNotificationsOffNoneIsLeft(){
		prefs.edit().putBoolean(Main.SHOW_NOTIFICATION, false).commit();
		controller.startCommand(0, 1);
		// Data is still switched off; only the notification is left out.
		assertEquals(Arrays.asList(false), dataCalls);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void stopEnablesDataStopsListeningAndCancelsTheNotification(){
		controller.startCommand(0, 1).destroy();
		// Destroying the service appends true, turning data back on after the start's false.
		assertEquals(Arrays.asList(false, true), dataCalls);
		assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void beforeIcsMarksAndUnmarksTheSimOperatorsApnTypes(){
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		Uri carriers=Uri.parse("content://telephony/carriers");
		// Rows 1 and 2 belong to the SIM's operator and contain default. Row 3 has no default, and
		// row 4 belongs to another operator.
		String[][] rows={{"24001", "default,supl"}, {"24001", "default, mms"}, {"24001", "mms"}, {"99999", "default"}};
		for(String[] row:rows){
			ContentValues values=new ContentValues();
			values.put("numeric", row[0]);
			values.put("type", row[1]);
			app.getContentResolver().insert(carriers, values);
		}
		telephony.setSimOperator("24001");
		// GINGERBREAD_MR1 is API level 10, below Ice Cream Sandwich. It is set after create but
		// before the start command that reads it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);

		controller.startCommand(0, 1);
		// Worked through: "default,supl" becomes "default-,supl-", and "default, mms" becomes
		// "default-,mms", losing its space while mms stays unmarked. The mms-only row and the
		// other operator's row are unchanged.
		assertEquals(Arrays.asList("default-,supl-", "default-,mms", "mms", "default"), types(carriers));
		controller.destroy();
		// Destroy strips the marks again, but the lost space in row 2 does not come back.
		assertEquals(Arrays.asList("default,supl", "default,mms", "mms", "default"), types(carriers));
		// On this old path the data switch is never called.
		assertEquals(Arrays.asList(), dataCalls);
	}

	private List<String> types(Uri carriers){
		List<String> types=new ArrayList<>();
		// Sorting by _id keeps the list in the order the rows were inserted.
		try(Cursor cursor=app.getContentResolver().query(carriers, new String[]{"type"}, null, null, "_id")){
			while(cursor.moveToNext())types.add(cursor.getString(0));
		}
		return types;
	}
}
