/*
 * Settings screen that keeps two flags in shared preferences and starts or stops the data service
 * to match them. onCreate looks up the views and preferences, then init restores the saved state.
 * Because restoring goes through setEnable or setDisable, the service is also started or stopped
 * each time the screen opens. A click on the toggle or its label flips the state the same way, and
 * each of those methods commits the flag before touching the service.
 */
package com.norrobex.only3G;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Main extends Activity {
	static final String PREFERENCES = "com.norrobex.only3G_preferences";
	public static final String IS_SERVICE_ENABLED = "isServiceEnabled";
    public static final String SHOW_NOTIFICATION = "showNotification";
    
    SharedPreferences mySharedPrefs;
	SharedPreferences.Editor mySharedPrefsEditor;
	View.OnClickListener    only3GClickListener;
	
	ToggleButton toggleButton;
	TextView     toggleText;
	CheckBox     showNotificationsBox;
	TextView     showNotificationsText;
	Button       payPalButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

    	toggleButton          =(ToggleButton)findViewById(R.id.ToggleButton);
    	toggleText            =(TextView)findViewById(R.id.ToggleText);
    	showNotificationsBox =(CheckBox)findViewById(R.id.ShowNotifitationsBox);
    	showNotificationsText =(TextView)findViewById(R.id.ShowNotifitationsText);
    	payPalButton          =(Button)findViewById(R.id.PayPalButton);
    	
        // Preferences and editor must exist before init, since init and every listener below read
        // or write through them.
        mySharedPrefs=getSharedPreferences(PREFERENCES,MODE_PRIVATE);
        mySharedPrefsEditor=mySharedPrefs.edit();
        
        init();
    }
    
    private void init(){
    	toggleButton.requestFocus();
    	setListeners();
    	if(mySharedPrefs.getBoolean(IS_SERVICE_ENABLED, false))setEnable();
    	else                                                setDisable();
    	// Setting the box here can fire its change listener, which just writes the same value
    	// back; the default of true matches the service's own default for this key.
    	showNotificationsBox.setChecked(mySharedPrefs.getBoolean(SHOW_NOTIFICATION, true));
    }
    
    private void setListeners(){
    	// The button's enabled flag doubles as the on/off state: setEnable sets it true and
    	// setDisable sets it false, so each click flips the service.
    	only3GClickListener=new View.OnClickListener() {
			public void onClick(View v) {
				if(toggleButton.isEnabled())setDisable();
				else                        setEnable();
			}
		};
    	toggleButton.setOnClickListener(only3GClickListener);
    	toggleText.setOnClickListener(only3GClickListener);
    	
    	showNotificationsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mySharedPrefsEditor.putBoolean(SHOW_NOTIFICATION, isChecked).commit();
			}
		});
    	
    	showNotificationsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forwards taps on the label to the checkbox, so its change listener saves the new
				// value.
				showNotificationsBox.performClick();
			}
		});
    	
    	payPalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID")));
			}
		});
    }
    
    private void setEnable(){
    	toggleButton.setEnabled(true);
		toggleText.setText(R.string.touch_to_disable);
		// Committed before startService so the service's onStart finds the flag true and begins
		// listening; with the flag still false, onStart would do nothing.
		mySharedPrefsEditor.putBoolean(IS_SERVICE_ENABLED, true).commit();
		startService(new Intent(this, My3GOnlyService.class));
    }
    private void setDisable(){
    	toggleButton.setEnabled(false);
		toggleText.setText(R.string.touch_to_enable);
		mySharedPrefsEditor.putBoolean(IS_SERVICE_ENABLED, false).commit();
		stopService(new Intent(this, My3GOnlyService.class));
    }
}
