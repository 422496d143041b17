/*
 * Background service that keeps mobile data on only while the phone reports a 3G network type, and
 * turns it off otherwise. onCreate wires the telephony listener and the notification. When the
 * stored enabled flag is true, onStart registers for data connection changes once and checks the
 * type immediately. Each check maps the network type to 3G or not, and only when that differs from
 * the last result does it enable or disable data. On API 14 and later this uses reflection; on
 * older versions it rewrites the type column of the SIM's carrier APN rows. onDestroy unregisters
 * the listener and turns data back on.
 */
package com.norrobex.only3G;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nullwire.trace.ExceptionHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class My3GOnlyService extends Service {
	private SharedPreferences                  mySharedPrefs;
	private TelephonyManager             telephonyManager;
	private PhoneStateListener           phoneStateListener;
	private NotificationManager          notificationManager;
	private Resources                    resources;
	private Uri                          uri=Uri.parse("content://telephony/carriers");
	private Notification                 notification=new Notification();
	/**
	 * Guards onStart so repeated starts, from the screen or the auto-launch receiver, don't
	 * register the listener twice; it also makes checkDataType and onDestroy do nothing when the
	 * service was never started.
	 */
	private boolean                      isServiceRunning=false;
	/**
	 * Boxed so it can stay null until the first check, which means the first result is always
	 * applied.
	 */
	private Boolean                      oldType;
	
	private static final boolean TYPE_3G=true;
	private static final boolean TYPE_NOT_3G=false;
	private static final String  TAG="3G Data Only!";
	
	public IBinder onBind(Intent intent) {return null;}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ExceptionHandler.register(this, "http://crash-reports.example/exc.php");
		init();
	}
	
	private void init(){
		mySharedPrefs     =getSharedPreferences(Main.PREFERENCES, MODE_PRIVATE);
		telephonyManager     =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		notificationManager  =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		phoneStateListener   =new PhoneStateListener() {
			public void onDataConnectionStateChanged(int state) {
				checkDataType();
			}
		};
		resources=getResources();
		// Must run before any showNotification call, which reuses this single Notification object.
		buildNotification();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(mySharedPrefs.getBoolean(Main.IS_SERVICE_ENABLED,false)){
			if(!isServiceRunning){
				isServiceRunning=true;
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
				checkDataType();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(isServiceRunning){
			isServiceRunning=false;
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			// Data is turned back on here so the phone is not left without data after the service
			// ends.
			enableData();
			Log.i(TAG, "Destroying, data enabled!");
			notificationManager.cancel(1);
		}
		super.onDestroy();
	}
	
	private void checkDataType(){
		if(isServiceRunning){
			Log.i(TAG, "Network Type = "+telephonyManager.getNetworkType());
			// Only these four types count as 3G; any other value, including an unknown type, leads
			// to disabling data.
			switch(telephonyManager.getNetworkType()){
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:onDataTypeChanged(TYPE_3G);break;
				default:onDataTypeChanged(TYPE_NOT_3G);break;
			}
		}
	}

	private void onDataTypeChanged(boolean newType){
		// Repeated results are skipped, so data is toggled only on a real change; for example, the
		// sequence 3G, 3G, not 3G calls enableData once and disableData once.
		if(oldType==null||oldType.booleanValue()!=newType){
			if(newType)enableData();
			else       disableData();
		}
		oldType=newType;
	}
	private List<APN> getAPNList(){
		List<APN> retList=new ArrayList<APN>();
		ContentResolver contentResolver=getContentResolver();
		String selection="numeric = ?";
		// Restricts the rows to those whose numeric column equals the SIM operator code.
		String[] selectionArgs=new String[] {String.valueOf(telephonyManager.getSimOperator())};
		Cursor APNCursor=contentResolver.query(uri,new String[] {"_id,type"},selection,selectionArgs,null);
		// A null or empty cursor yields an empty list, so the APN branches of enableData and
		// disableData then update nothing.
		if(APNCursor!=null&&APNCursor.moveToFirst()){
			do{
				APN apn=new APN(APNCursor.getString(APNCursor.getColumnIndex("_id")),APNCursor.getString(APNCursor.getColumnIndex("type")));
				retList.add(apn);
			}while(APNCursor.moveToNext());
		}
		if(APNCursor!=null)APNCursor.close();
		return retList;
	}
	
	private void enableData(){
		showNotification(R.drawable.data_enabled, R.string.data_enabled);
		Log.i(TAG, "Data enabled!");
		if(isICS())setMobileDataEnabled(this, true);
		else{
			List<APN> APNlist=getAPNList();
			for (APN apn:APNlist){
				ContentValues cv=new ContentValues();
				// Removing every dash undoes disableData's marks; for example, default-,mms,supl-
				// turns back into default,mms,supl.
				apn.type=apn.type.replace("-","");
				cv.put("type", apn.type);
				getContentResolver().update(uri, cv, "_id=?", new String[]{apn.id});
			}
		}
	}
	private void disableData(){
		showNotification(R.drawable.data_disabled, R.string.data_disabled);
		Log.i(TAG, "Data disabled!");
		if(isICS())setMobileDataEnabled(this, false);
		else{
			List<APN> APNlist=getAPNList();
			for (APN apn:APNlist){
				ContentValues cv=new ContentValues();
				apn.type=apn.type.replace("-","");
				apn.type=apn.type.replace(" ","");
				// Example: default,mms,supl becomes default-,mms-,supl here, then
				// default-,mms-,supl- after the trailing dash, and finally default-,mms,supl- once
				// mms is unmarked. Every type except mms ends up with a dash suffix, while mms
				// keeps its plain name.
				apn.type=apn.type.replace(",","-,");
				apn.type=apn.type.replace("+","-+");
				apn.type=apn.type.replace("+","-+");
				// An empty type ends up as a single dash.
				apn.type+="-";
				apn.type=apn.type.replaceAll("mms-","mms");
				cv.put("type", apn.type);
				getContentResolver().update(uri, cv, "_id=?",new String[]{apn.id});
			}
		}
	}
 
	private void setMobileDataEnabled(Context context, boolean enabled) {
	   try { 
	    final ConnectivityManager conman =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    final Class conmanClass=Class.forName(conman.getClass().getName()); 
	    // Reads the manager's private mService object and calls its hidden
	    // setMobileDataEnabled(boolean); any failure is printed and swallowed, and data is left as
	    // it was.
	    final Field iConnectivityManagerField=conmanClass.getDeclaredField("mService"); 
	    iConnectivityManagerField.setAccessible(true); 
	    final Object iConnectivityManager=iConnectivityManagerField.get(conman); 
	    final Class iConnectivityManagerClass=Class.forName(iConnectivityManager.getClass().getName()); 
	    final Method setMobileDataEnabledMethod=iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",Boolean.TYPE); 
	    setMobileDataEnabledMethod.setAccessible(true); 

	    setMobileDataEnabledMethod.invoke(iConnectivityManager,enabled); 
	   } catch (Exception e) { 
	    e.printStackTrace(); 
	   }
	}
	private static boolean isICS(){
    	return android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
	
	private void buildNotification(){
		// The ongoing flag stops the user from clearing the notification; onDestroy cancels it by
		// id.
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		notification.ledARGB=Color.GREEN;
		notification.number=0;
	}
	public void showNotification(int iconId,int msgId) {
		CharSequence contentTitle=resources.getString(R.string.app_name);
		CharSequence contentText=resources.getString(msgId);
		PendingIntent contentIntent=PendingIntent.getActivity(this,0,new Intent(this,Main.class), 0);
		
		notification.when=System.currentTimeMillis();
		notification.icon=iconId;
		notification.tickerText=contentText;
		notification.setLatestEventInfo(this,contentTitle,contentText,contentIntent);
		// The notification is always posted under id 1 and then cancelled straight away when the
		// show-notification preference is off; onDestroy's cancel(1) targets this same entry.
		notificationManager.notify(1,notification);
		
		if(!mySharedPrefs.getBoolean(Main.SHOW_NOTIFICATION, true))notificationManager.cancel(1);
    }
}
