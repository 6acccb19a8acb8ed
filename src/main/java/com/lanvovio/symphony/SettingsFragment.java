/*
 * Builds one scrolling settings list by loading XML preference groups in a fixed order, putting a
 * styled category header before each group. An "Update" group is added first, but only when an
 * update is available. After that it wires click and change handlers, fills in the build and
 * version titles, and restyles each direct child of the screen with custom fonts and colors.
 * Sign-out clears stored preferences and tears down polling and stats before finishing the host
 * activity with result 0 and an action of "sign-out". A change to degrees writes straight into the
 * shared WFISetting. The static nested fragments each load a single group on their own and bind
 * the summary for one key.
 */
package com.lanvovio.symphony;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.lanvovio.symphony.classes.CustomTypefaceSpan;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;
import com.lanvovio.symphony.classes.updater.WFIAppUpdaterClient;
import com.lanvovio.symphony.classes.updater.WFIAppUpdaterDialog;
import com.lanvovio.symphony.views.CustomListPreference;
import com.lanvovio.symphony.views.WFIAlertDialog;

import java.io.File;

public class SettingsFragment extends PreferenceFragment{
	
	SymphonyActivity context;
	static final boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The host must be a SymphonyActivity, because later steps use its settings, typeface and
		// dismissProgress.
		context = (SymphonyActivity) getActivity();
		
		// Order matters: findPreference in setupButtons and setupTitles only finds what
		// setupPreferences has added, and styleAllPreferences runs last so the titles set by
		// setupTitles get styled too.
		setupPreferences();
		setupButtons();
		setupTitles();
		styleAllPreferences();
	}
	
	/**
	 * Reads and logs the stored degrees string, then reloads the host's settings so that changes
	 * made on this screen take effect when it loses focus.
	 */
	@Override
	public void onPause()
	{		
		// retrieve degrees string for setting
		
		String degrees = PreferenceManager.getDefaultSharedPreferences(context).getString("degrees", "");

		Log.v("t", degrees);
		
		//load new settings for required changes
	    context.settings.load();
		
		super.onPause();
	}
	
	//#########################################################################
	//#########################################################################
	//#########################################################################


	private void setupPreferences()
	{
		// Groups are appended to the same screen one after another, so the order of these calls is
		// the order on screen.
		addPreferencesFromResource(R.xml.pref_container);
		
		// The same isUpdateAvailable check guards the "update_available" lookups in setupButtons
		// and setupTitles, because that preference exists only when pref_update was loaded here.
		if (MyApplication.getInstance().customSetting.isUpdateAvailable()){
			PreferenceCategory fakeUpdateCategory = new PreferenceCategory(context);
	    	fakeUpdateCategory.setTitle("Update");
	    	getPreferenceScreen().addPreference(fakeUpdateCategory);
			styleHeaderPreference(fakeUpdateCategory);
			
			addPreferencesFromResource(R.xml.pref_update);
		}
		
		PreferenceCategory fakeHeader = new PreferenceCategory(context);
    	fakeHeader.setTitle(R.string.pref_header_preferences);
    	getPreferenceScreen().addPreference(fakeHeader);
		// Headers are styled when they are added and again in styleAllPreferences. Restyling
		// starts from the plain title string, so the result is the same.
		styleHeaderPreference(fakeHeader);
		
		addPreferencesFromResource(R.xml.pref_preferences);

		PreferenceCategory fakeAccountCategory = new PreferenceCategory(context);
		fakeAccountCategory.setTitle(R.string.pref_header_account);
    	getPreferenceScreen().addPreference(fakeAccountCategory);
		styleHeaderPreference(fakeAccountCategory);
		
		addPreferencesFromResource(R.xml.pref_account);
		
		PreferenceCategory fakeHelpCategory = new PreferenceCategory(context);
		fakeHelpCategory.setTitle(R.string.pref_header_help);
    	getPreferenceScreen().addPreference(fakeHelpCategory);
		styleHeaderPreference(fakeHelpCategory);
		
		addPreferencesFromResource(R.xml.pref_help);
		
		PreferenceCategory fakeBuildCategory = new PreferenceCategory(context);
		fakeBuildCategory.setTitle(R.string.pref_header_build);
    	getPreferenceScreen().addPreference(fakeBuildCategory);
		styleHeaderPreference(fakeBuildCategory);
		
		addPreferencesFromResource(R.xml.pref_build);

        // Only username is bound here. Degrees gets its own change listener in setupButtons, which
        // also saves the WFISetting.
        bindPreferenceSummaryToValue(findPreference("username"));
	}

	/**
	 * Each lookup expects its key to be defined in the loaded XML.
	 */
	public void setupButtons(){
		
		Preference preference = findPreference("sign_out");
		
		preference.setOnPreferenceClickListener(
		new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference arg0) 
			{
				// Sign-out clears stored preferences first, then stops polling before closing and
				// clearing the stats client queue, resets the adapter, and turns off demo mode.
				MyApplication.getInstance().customSetting.clearPrefs();
			    	
		        WFIPollManager.getInstance().stopAllPolling();

		        WFIStatsAdapter.getInstance().awlClient.close();
		        WFIStatsAdapter.getInstance().awlClient.clearQueue();

		        MyApplication.getInstance().statsAdapter.reset();

		        WFIDemoSimulator.manager().demoMode = false;	        

		        Intent intent = context.getIntent();
		        intent.putExtra("action", "sign-out");
		    	
		        // Result code 0 and the "sign-out" action tell the launching screen that the user
		        // signed out rather than simply closed settings.
		        context.setResult(0, intent);
				context.finish();

				return true;
			}
		});
		
		preference = findPreference("support");
		
		preference.setOnPreferenceClickListener(
		new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference arg0) 
			{
				// The support URL is built from the host settings' symphonyURL plus "/support"
				// over https and opened in whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+context.settings.symphonyURL+"/support"));
				startActivity(browserIntent);

				return true;
			}
		});

		preference = findPreference("reset_hints");
		
		preference.setOnPreferenceClickListener(
		new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference arg0) 
			{
				// The reset is not done here; it happens only if the user confirms in the dialog.
				confirmHints();

				return true;
			}
		});

        
		final Preference degreesPreference = findPreference("degrees");
		
		degreesPreference.setOnPreferenceChangeListener(
		new Preference.OnPreferenceChangeListener()
		{
			// fahrenheit is true only for the exact string "Fahrenheit". For example, "Celsius" or
			// any other value sets it to false. Saving and reloading applies the choice right
			// away, and returning true lets the preference store newValue.
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				WFISetting settings = MyApplication.getInstance().customSetting;
				
				settings.fahrenheit = "Fahrenheit".equals(newValue);
				
				settings.save();
				settings.load();
				
				// The summary shows the raw new value, and the cast assumes the list values are
				// strings.
				degreesPreference.setSummary((String) newValue);

		    	return true;
			}
		});

		if (MyApplication.getInstance().customSetting.isUpdateAvailable()){
			preference = findPreference("update_available");
			
			preference.setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference arg0)
				{
		        	// The updater client is created on each click, and the alert drives the
		        	// download and calls the callback when it finishes.
		        	WFIAppUpdaterClient updateClient = new WFIAppUpdaterClient(getActivity());
		        	
					WFIAppUpdaterDialog.showUpdateAlert(context, updateClient, new AjaxCallback<File>() 
			    	{
			        @Override
			        public void callback(String url, File file, AjaxStatus status) 
			        {
			            // The progress indicator is dismissed before checking the result, so it
			            // closes on both success and failure.
			            context.dismissProgress();

			            if (file != null)
			            {
			                Intent intent = new Intent();
			                intent.setAction(android.content.Intent.ACTION_VIEW);

			                // The APK MIME type makes the system hand the downloaded file to the
			                // package installer.
			                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

			                context.startActivity(intent);
			            }
			            else
                        {
                            WFIAlertDialog.showAlert(context, "Update Failed", "Please try again later. Update is available in Settings.");
                        }
			        }
			    	});
					
					return true;
				}
			});
		}
	}
	
	public void setupTitles()
	{
		String title, value;

		// Any failure, such as the package not being found, is sent to Crashlytics and leaves the
		// build and version titles as they were in the XML.
		try 
		{	
			PackageManager packageManager = context.getPackageManager();
		    PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
		    
			Preference preference = findPreference("build");
			// Example: versionCode 42 gives "Build 42". versionName "2.1" with flavor "beta" gives
			// "Version 2.1 (beta)", and an empty flavor gives "Version 2.1".
			title = "Build " + info.versionCode;
			preference.setTitle(title);
			
			preference = findPreference("version");
			title = info.versionName;
			
			String settings_flavor = getActivity().getString(R.string.settings_flavor);
			
			if (settings_flavor != null && settings_flavor.length() > 0)
				title += String.format(" (%s)", settings_flavor);
			
			title = "Version " + title;
			preference.setTitle(title);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
		}
    	
    	WFISetting settings = MyApplication.getInstance().customSetting;
		if (settings.isUpdateAvailable()){
			Preference preference = findPreference("update_available");
			title = "Update Available";
			preference.setTitle(title);
			
			// The summary shows the remote build number, for example "Build 43".
			value = "Build " + settings.remoteBuildNumber;
			preference.setSummary(value);
		}
    }
	
	/**
	 * Shows the custom confirmation layout with no window title. "No" only dismisses the dialog,
	 * while "Yes" resets onboarding on the host settings and then dismisses it.
	 */
	public void confirmHints()
	{
    	String messageString = "Are you sure you want to reset hints?";
    	
		final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_confirmation);
        
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText("Reset Hints");
        titleTextView.setTypeface(context.typeface);
        TextView bodyTextView = (TextView) dialog.findViewById(R.id.body);
        bodyTextView.setText(messageString);
        bodyTextView.setTypeface(context.typeface);
        
        Button noButton = (Button) dialog.findViewById(R.id.cancelButton);
        noButton.setText("No");
        noButton.setTypeface(context.typeface);
        noButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	dialog.dismiss();
            }
        });

        Button yesButton = (Button) dialog.findViewById(R.id.saveButton);
        yesButton.setText("Yes");
        yesButton.setTypeface(context.typeface);
        yesButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
		    	context.settings.resetOnboarding();
            	dialog.dismiss();
            }
        });

        // The layout parameters are changed and written back before the window is sized to wrap
        // its content. Touching outside the dialog cancels it, the same as "No".
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        dialog.setCanceledOnTouchOutside(true);
        lp.y = 0;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
	}

	//#########################################################################
	//#########################################################################
	//#########################################################################
	
    private void styleAllPreferences()
    {
    	// Only direct children of the screen are visited, so preferences nested inside a category
    	// from the XML are not restyled here.
    	for (int x=0; x<getPreferenceScreen().getPreferenceCount();x++)
    	{
    		Preference somePreference = getPreferenceScreen().getPreference(x);
    		
    		// An exact class match is used, so subclasses of PreferenceCategory get the regular
    		// item styling.
    		if (somePreference.getClass() == PreferenceCategory.class)
    		{
    			styleHeaderPreference(somePreference);
    		}
    		else
    		{
    			stylePreference(somePreference);
    		}
    	}
    }
    
    /**
     * The typefaces are loaded from assets on every call. Each span covers the whole text, and
     * SPAN_EXCLUSIVE_INCLUSIVE lets text added at the end pick up the style.
     */
    private void stylePreference(Preference somePreference)
    {
		int titleColor = getResources().getColor(R.color.symphony_main);
		int summaryColor = getResources().getColor(R.color.symphony_gray);

		Typeface regularTypeface = 	Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_reg.ttf");
		Typeface boldTypeface = 	Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

    	CustomTypefaceSpan titleFontSpan = 		new CustomTypefaceSpan(boldTypeface);
    	CustomTypefaceSpan summaryFontSpan = 	new CustomTypefaceSpan(regularTypeface);

    	ForegroundColorSpan titleColorSpan = 	new ForegroundColorSpan(titleColor);
    	ForegroundColorSpan summaryColorSpan = 	new ForegroundColorSpan(summaryColor);

    	// getTitle().toString() drops any earlier spans, so styling the same preference twice
    	// gives the same result. A null title or summary is left as it is.
    	if (somePreference.getTitle() != null)
    	{
	    	SpannableStringBuilder titleSPSB = new SpannableStringBuilder(somePreference.getTitle().toString());
	    	titleSPSB.setSpan(titleFontSpan, 0, titleSPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    	titleSPSB.setSpan(titleColorSpan, 0, titleSPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			somePreference.setTitle(titleSPSB);
        }

    	if (somePreference.getSummary() != null)
    	{
	        SpannableStringBuilder summarySPSB = new SpannableStringBuilder(somePreference.getSummary().toString());
	        summarySPSB.setSpan(summaryFontSpan, 0, summarySPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        summarySPSB.setSpan(summaryColorSpan, 0, summarySPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        somePreference.setSummary(summarySPSB);
        }
    	
    	// For the exact CustomListPreference class, each entry label is also given the regular
    	// font and gray color in place, then set back on the list.
    	if (somePreference.getClass() == CustomListPreference.class)
    	{
			CustomListPreference listPreference = (CustomListPreference) somePreference;
			
	    	CharSequence[] array = listPreference.getEntries();
	    	
	    	for (int x=0; x < array.length; x++)
	    	{
	    		CharSequence item = array[x];
		        SpannableStringBuilder entrySPSB = new SpannableStringBuilder(item.toString());
		        entrySPSB.setSpan(summaryFontSpan, 0, entrySPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		        entrySPSB.setSpan(summaryColorSpan, 0, entrySPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		        array[x] = entrySPSB;
	    	}
	    
	        listPreference.setEntries(array);
    	}
    }
    
    /**
     * Headers get only a title style, in bold and dark gray, with no summary handling.
     */
    private void styleHeaderPreference(Preference somePreference)
    {
		int titleColor = getResources().getColor(R.color.symphony_dark_gray);

		Typeface regularTypeface = 	Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_reg.ttf");
		Typeface boldTypeface = 	Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

    	CustomTypefaceSpan titleFontSpan = 		new CustomTypefaceSpan(boldTypeface);

    	ForegroundColorSpan titleColorSpan = 	new ForegroundColorSpan(titleColor);

    	if (somePreference.getTitle() != null)
    	{
	    	SpannableStringBuilder titleSPSB = new SpannableStringBuilder(somePreference.getTitle().toString());
	    	titleSPSB.setSpan(titleFontSpan, 0, titleSPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    	titleSPSB.setSpan(titleColorSpan, 0, titleSPSB.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			somePreference.setTitle(titleSPSB);
        }

    }
    
	//#########################################################################
	//#########################################################################
	//#########################################################################
    
	
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() 
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) 
        {
            // Expects a non-null value; bindPreferenceSummaryToValue passes "" when nothing is
            // stored.
            String stringValue = value.toString();

            if (preference instanceof CustomListPreference)
            {
                // For list preferences, look up the correct display value in the preference's 'entries' list.
            	CustomListPreference listPreference = (CustomListPreference) preference;
                // Maps the stored value to its display label. An unknown value gives index -1, and
                // the summary is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            }
            else
            {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    
    /**
     * Attaching this listener replaces any earlier change listener on the preference. It is then
     * called once with the stored string, or "" if none, so the summary is correct before the user
     * changes anything.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) 
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DiagnosticsPreferenceFragment extends android.preference.PreferenceFragment 
	{
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // Loads only the diagnostics group, and show_awl_id is the only key whose summary
	        // follows its value.
	        addPreferencesFromResource(R.xml.pref_diagnostics);
	
	        Preference preference = findPreference("view_log");
	
	        preference.setOnPreferenceClickListener(
	        new Preference.OnPreferenceClickListener() 
	        {
	            public boolean onPreferenceClick(Preference arg0) 
	            {
	                return true;
	            }
	        });
	
	        preference = findPreference("email_log");
	
	        preference.setOnPreferenceClickListener(
	        new Preference.OnPreferenceClickListener() 
	        {
	            public boolean onPreferenceClick(Preference arg0) 
	            {
	    			return true;
	            }
	
	        });
	
	    	bindPreferenceSummaryToValue(findPreference("show_awl_id"));	
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesPreferenceFragment extends android.preference.PreferenceFragment 
	{
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // Unlike the main fragment, this one shows degrees through the shared summary listener
	        // and does not update WFISetting when it changes.
	        addPreferencesFromResource(R.xml.pref_preferences);
	
	        bindPreferenceSummaryToValue(findPreference("degrees"));
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AccountPreferenceFragment extends android.preference.PreferenceFragment 
	{
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // Loads only the account group and binds the username summary, the same as the main
	        // fragment's setupPreferences.
	        addPreferencesFromResource(R.xml.pref_account);
	
	        bindPreferenceSummaryToValue(findPreference("username"));
	    }
	}
	
}
