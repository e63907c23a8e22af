/*
 * Stores the app's user settings and bookkeeping values in one private SharedPreferences file,
 * reached through a process-wide singleton. init must run once, with any Context, before the other
 * static methods, because each of them dereferences sInstance; it keeps only the application
 * context. Each setter writes one key and commits synchronously, and some setters also send an
 * analytics event or a local broadcast. The class also scales TextView and WebView text, and
 * creates a persistent random session id the first time getID is called.
 */
package com.pr.software.beppegrillo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;

public class BeppeSharedPreferences
{
	/**
	 * Action of the local broadcast sent by setDisplayAdvertisement, so receivers can re-read
	 * getDisplayAdvertisement.
	 */
	public final static String INTENT_ACTION_SHOW_ADS_UPDATED = "INTENT_ACTION_SHOW_ADS_UPDATED";
	
	private static BeppeSharedPreferences sInstance;
	private Context mApplicationContext;
    private static final String SESSION_ID = "SESSION_ID";
    /**
     * Text size in pixels captured from the first TextView passed to applyTextZoom; -1 means
     * nothing has been captured yet. Because the field is static, every later TextView shares this
     * value.
     */
    private static float mInitialTextSize = -1; 
	
	private BeppeSharedPreferences(Context context)
	{
		mApplicationContext = context.getApplicationContext();
	}
	
	/**
	 * A second call leaves the existing instance in place, so the first Context passed wins.
	 */
	public static synchronized void init(Context context)
	{
		if (null == sInstance)
			sInstance =  new BeppeSharedPreferences(context);
	}
	
	private SharedPreferences getPreference()
	{
		return mApplicationContext.getSharedPreferences(BeppeDefs.SETTINGS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Synchronized so two first-time callers cannot each generate and store a different id; once
	 * an id is stored, every later call returns it.
	 */
	public static synchronized String getID()
	{		
		SharedPreferences pref = sInstance.getPreference();
		String id = pref.getString(SESSION_ID, null);
		
		// An empty stored string is treated like a missing one and replaced.
		if (TextUtils.isEmpty(id))
		{
			SessionIdentifierGenerator gen = new SessionIdentifierGenerator();
			id = gen.nextSessionId();
			
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(SESSION_ID, id);
			edit.commit();
		}
		
		return id;
	}
	
	public static int getLastVersion()
	{
		SharedPreferences pref = sInstance.getPreference();
		// Returns -1 until setLastVersion has stored a value.
		return pref.getInt(BeppeDefs.PREF_LAST_UPDATE, -1);
	}
	
	public static void setLastVersion(int version)
	{
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(BeppeDefs.PREF_LAST_UPDATE, version);
		editor.commit();
	}
	
	public static boolean getDownloadImagesOnlyOnWifi()
	{
		SharedPreferences pref = sInstance.getPreference();
		return pref.getBoolean(BeppeDefs.SETTING_IMAGES_WIFI_ONLY, false);
	}
	
	public static void setDownloadImagesOnlyOnWifi(boolean onlyWifi)
	{
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(BeppeDefs.SETTING_IMAGES_WIFI_ONLY, onlyWifi);
		editor.commit();
	}
	
	public static int getMaxPostsNum()
	{
		SharedPreferences pref = sInstance.getPreference();
		// Returns -1 when no maximum has been stored.
		return pref.getInt(BeppeDefs.SETTING_MAX_NUM_POSTS, -1);
	}
	
	public static void setMaxPostsNum(int maxPosts)
	{
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(BeppeDefs.SETTING_MAX_NUM_POSTS, maxPosts);
		editor.commit();
	}
	
	public static boolean getNotificationsEnabled()
	{
		SharedPreferences pref = sInstance.getPreference();
		return pref.getBoolean(BeppeDefs.PREF_SHOW_NOTIFICATIONS, true);
	}
	
	public static void setNotificationsEnabled(boolean enabled)
	{
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(BeppeDefs.PREF_SHOW_NOTIFICATIONS, enabled);
		editor.commit();
		
		// Logged after the commit, so the event reports a value that is already persisted.
		TrackerHelper.trackEvent(sInstance.mApplicationContext, "notifications", "set", enabled ? "enabled" : "disabled", 0L);
	}
	
    public static int getTextZoom()
    {
    	SharedPreferences pref = sInstance.getPreference();
    	// 0 means no zoom has been stored, and a zoom of 0 adds nothing in
    	// applyTextZoom(TextView).
    	return pref.getInt(BeppeDefs.PREF_TEXT_ZOOM, 0);
    }
    
    public static void setTextZoom(int textSize)
    {
    	SharedPreferences pref = sInstance.getPreference();
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(BeppeDefs.PREF_TEXT_ZOOM, textSize);
        edit.commit();
    }
        
    public static void registerObserver(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
    	SharedPreferences pref = sInstance.getPreference();
    	pref.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterObserver(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
    	SharedPreferences pref = sInstance.getPreference(); 
    	pref.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    public static void applyTextZoom(TextView textView, int textZoom)
    {
    	// The captured base size is used instead of the view's current size, so applying zoom
    	// repeatedly does not compound.
    	float initialTextSize = storeAndGetInitialTextSize(textView.getTextSize());
    	// textZoom / 2 is integer division, so a zoom of 5 adds 2 px: with a base of 30 px the
    	// result is 32 px.
    	float size = initialTextSize + textZoom / 2;
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    
    private static float storeAndGetInitialTextSize(float textSize)
    {
    	if (mInitialTextSize <= 0)
    		mInitialTextSize = textSize;
    	
    	return mInitialTextSize;
    }
    
    public static void applyTextZoom(WebSettings settings, int textZoom)
    {
    	// setTextZoom is looked up by reflection, so a missing method is silently ignored
		Class<WebSettings> settingsClass = WebSettings.class;
		try
		{
			Method m = settingsClass.getDeclaredMethod("setTextZoom", Integer.TYPE);
			// Negative zoom values and a null settings object are ignored, and any lookup or
			// invoke exception is swallowed, which leaves the WebView unchanged.
			if (null != m && (textZoom >= 0) && (null != settings))
					m.invoke(settings, textZoom);						
		}
		catch (Exception e)
		{
		}
    }
    
    public static boolean textZoomSupported()
    {
    	return true;
    }
        
    public static String getLanguage()
    {
    	SharedPreferences pref = sInstance.getPreference();
        // Defaults to "it" when no language has been stored.
        return pref.getString("LANGUAGE", "it");
    }  

    public static void setLanguage(String lan)
    {
    	SharedPreferences pref = sInstance.getPreference();
    	SharedPreferences.Editor editor = pref.edit();
		editor.putString("LANGUAGE", lan);
		editor.commit();
    }
    
    public static boolean getDisplayAdvertisement()
    {
		SharedPreferences pref = sInstance.getPreference();
		return pref.getBoolean(BeppeDefs.SETTING_DISPLAY_ADS, true);
    }
    
    public static void setDisplayAdvertisement(boolean displayAds)
    {
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(BeppeDefs.SETTING_DISPLAY_ADS, displayAds);
		editor.commit();
		
		TrackerHelper.trackEvent(sInstance.mApplicationContext, "banners", "set", displayAds ? "enabled" : "disabled", 0L);

        // Broadcast locally after the commit, so a receiver that calls getDisplayAdvertisement
        // sees the new value.
        LocalBroadcastManager brm = LocalBroadcastManager.getInstance(sInstance.mApplicationContext);
        brm.sendBroadcast(new Intent(BeppeSharedPreferences.INTENT_ACTION_SHOW_ADS_UPDATED));
    }
    
    public static boolean getDisplayMessage(int messageId)
    {
		SharedPreferences pref = sInstance.getPreference();
		// There is one boolean key per message id, built from the format in BeppeDefs; a message
		// with no stored key defaults to shown.
		String id = String.format(BeppeDefs.SETTING_DISPLAY_MESSAGE_FORMAT, messageId);
		
		return pref.getBoolean(id, true);
    }
    
    public static void setDisplayMessage(int messageId, boolean display)
    {
		SharedPreferences pref = sInstance.getPreference();
		SharedPreferences.Editor editor = pref.edit();      
		String id = String.format(BeppeDefs.SETTING_DISPLAY_MESSAGE_FORMAT, messageId);
				
		editor.putBoolean(id, display);
		editor.commit();
    }
    
    public static final class SessionIdentifierGenerator
    {
    	private SecureRandom random = new SecureRandom();

		public String nextSessionId()
		{
			// 130 random bits written in base 32 give at most 26 characters; leading zero digits
			// are dropped, so an id can be shorter.
			return new BigInteger(130, random).toString(32);
		}
	}
}
