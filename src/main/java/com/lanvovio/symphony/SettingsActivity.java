/*
 * Hosts the settings fragment as this screen's content, shown as a popup on tablets, and decides
 * on exit whether the user switched servers. It records the "server" preference when the screen
 * opens. Back presses and the action-bar home button both lead to closeAcitivity, so the check
 * runs on either exit path. That method compares the current server value with the recorded one.
 * If it differs, it tears down polling and stats state before saving the shared setting object and
 * finishing with result -1000.
 */
package com.lanvovio.symphony;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;

import java.util.Map;

public class SettingsActivity extends SymphonyActivity
{
	ProgressDialog dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Tablets show the screen as a popup, and the seven-inch check is passed on to adjust it.
        if (isTabletDevice())
        {
            showAsPopup(isSevenInchDevice());
        }

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setTitle("Settings");
        
        // Captured once at creation, and kept across re-creation, so closeAcitivity can tell whether
        // the "server" preference was changed while this screen was open.
        oldServerValue = savedInstanceState != null ? savedInstanceState.getString("oldServerValue") : getServerValue();
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
        	ActionBar actionBar = getSupportActionBar();
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowHomeEnabled(true);
        }
        
        // load the settings fragment
        FragmentManager fm = getSupportFragmentManager();
        // On re-creation the fragment manager restores the existing fragment into this container,
        // so adding another one unconditionally would stack two settings lists.
        if (fm.findFragmentById(android.R.id.content) == null) 
        {
        	SettingsFragment fragment = new SettingsFragment();
        	fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        
        //disable the icon
	    actionBar.setIcon(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without this, a rotation would re-read the server preference and take the possibly
        // edited value as the baseline, hiding a change from closeAcitivity.
        outState.putString("oldServerValue", oldServerValue);
    }

    /**
     * Every exit path ends here. newLogin is set from a plain string comparison against the value
     * recorded at creation. Example: recorded "" (never set) and now "" gives false; recorded ""
     * and now set gives true.
     */
    public void closeAcitivity()
    {
    	String currentServerValue = getServerValue(); 
    	
        WFISetting settings = MyApplication.getInstance().customSetting;
        settings.newLogin = !currentServerValue.equals(oldServerValue);
        
        Intent intent = getIntent();
        
        if (settings.newLogin)
        {
	        // The caller gets the launching intent back, and only a changed server adds the
	        // "new-login" action extra.
	        intent.putExtra("action", "new-login");
	        
	        // Teardown order: polling stops first, so nothing refills the stats client queue while
	        // it is closed and cleared, and then the adapter and session are reset.
	        WFIPollManager.getInstance().stopAllPolling();
	        
	        WFIStatsAdapter.getInstance().awlClient.close();
	        WFIStatsAdapter.getInstance().awlClient.clearQueue();

	        MyApplication.getInstance().statsAdapter.reset();
	        settings.resetSession();
        }
        
        // Saving and then reloading makes the in-memory fields of the shared setting object match
        // what was persisted, including the newLogin flag.
        settings.save();
        settings.load();

        setResult(-1000, intent);
        finish();

        // Called right after finish so the exit animation is replaced with anim_nothing.
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing);
    }
    
    @Override
    public void onBackPressed() 
    {
        closeAcitivity();
    };
   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret;
    	
    	switch(item.getItemId())
        {
            // Up/home is handled like back so the server-change check is not bypassed.
            case android.R.id.home:

                closeAcitivity();

            	ret = true;
            	break;

            default:
            	ret = super.onOptionsItemSelected(item);
            	break;
        }

        return ret;
    }

    
    private String oldServerValue = "";
    
    /**
     * Returns "" when no server has been stored, and that matches the default used for the
     * comparison in closeAcitivity.
     */
    public String getServerValue()
    {
    	// get our current preferences
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
    	
        return settings.getString("server", "");
    }
    
    /**
     * Logs only the keys of the default preferences at verbose level, not their values.
     */
    public void printPrefs()
    {
    	// get our current preferences
    	
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    	Map<String,?> keys = sharedPref.getAll();

    	for(Map.Entry<String,?> entry : keys.entrySet())
    	{
    	    Log.v("map values", entry.getKey());
    	}

    }
}
