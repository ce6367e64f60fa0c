/*
 * Stores chat settings, such as the OpenAI key and organization, through one shared eagerly
 * created instance. When the OSGi platform is running, get and set use the configuration-scope
 * preference node named after this bundle. Otherwise they use a Properties object loaded lazily
 * from settings.properties under getSaveLocation, and every set writes the whole file back.
 * getAPIKey and getOrganizationToken fall back to system properties and environment variables when
 * nothing is stored.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.ChatLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

public class ChatPreferences
{

	public static final String PREF_OPENAI_ORGANIZATION="openai.organization";
	public static final String PREF_OPENAI_API_KEY="openai.api_key";
	
	/**
	 * Local settings, used only when the platform is not running; they stay null until the first
	 * get or set loads them from disk.
	 */
	private Properties fPreferences;
	private static ChatPreferences instance = new ChatPreferences();

	private ChatPreferences()
	{

	}

	public static ChatPreferences instance()
	{
		return instance;
	}
	
	/**
	 * Writes a setting, or removes it when pValue is null; a null key does nothing. In the
	 * platform the node is flushed at once, and outside it the file is rewritten.
	 */
	public void set(String pKey, String pValue)
	{
		if (pKey == null) return;

		if (Platform.isRunning())
		{
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(bundle.getSymbolicName());
			if( pValue == null)
			{
				preferences.remove(pKey);
			} else
			{
				preferences.put(pKey, pValue);
			}
			try
			{
				preferences.flush();
			} catch (BackingStoreException e)
			{
			}
		}
		else
		{
			if (fPreferences == null) fPreferences = createLocalPreferences();

			if( pValue == null)
			{
				fPreferences.remove(pKey);
			} else
			{
				fPreferences.setProperty(pKey, pValue);
			}
			saveProperties(fPreferences);
		}

	}
	
	protected void saveProperties(Properties pPreferences)
	{
		File pf = new File(getSaveLocation() +"/" + "settings.properties");
		try(FileOutputStream output = new FileOutputStream(pf)) {
            pPreferences.store(output, "Remain Software chat settings");
        } catch (IOException e) {
            error(e);
        }	
	}
	
	/**
	 * Creates the folders and an empty settings.properties if the file is missing, then loads it
	 * into a new Properties. I/O errors are logged, and whatever was read, possibly nothing, is
	 * returned. Each call builds a fresh object, so the only cached copy is the one held in
	 * fPreferences.
	 */
	public Properties createLocalPreferences()
	{
		Properties preferences = new Properties();

		File pf = new File(getSaveLocation() +"/" + "settings.properties");
		if (!pf.exists())
		{
			pf.getParentFile().mkdirs();
			try
			{
				pf.createNewFile();
			} catch (IOException e)
			{
				error(e);
			}
		}
		
		try(FileInputStream input = new FileInputStream(pf)) {
            preferences.load(input);
        } catch (IOException e) {
            error(e);
        }

		return preferences;

	}	
	
	private void error(Exception pException)
	{
		ChatLog.logError(getClass(), pException.getMessage(),pException);
	}
	
	
	public String getSaveLocation()
	{
		return System.getProperty("user.home") + "/.remain/com.calnemex.chatgpt";
	}
	
	

	public String get(String pKey, String pDefault)
	{
		if (Platform.isRunning())
		{
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(bundle.getSymbolicName());
			return  preferences.get(pKey, pDefault);
		} 
		else
		{
			if (fPreferences == null) fPreferences = createLocalPreferences();
			return fPreferences.getProperty(pKey, pDefault);
		}
	}
	
	
	/**
	 * First scan the eclipse preference for the token, second check it as system property
	 * and third check the environment variable
	 * 
	 * @return the api key
	 */
	public String getAPIKey()
	{
		// The empty-string defaults let each isEmpty check fall through to the next source.
		// System.getenv returns null for an unset variable, so the result is null when the first
		// two sources give nothing and OPENAI_API_KEY is unset.
		String token = get(PREF_OPENAI_API_KEY,"");
		if (token.isEmpty()) token=System.getProperty("openai.api_key","");
		if (token.isEmpty()) token=System.getenv("OPENAI_API_KEY");
		return token;
	}
	
	/**
	 * Same three-step lookup as getAPIKey, using the openai.organization preference and property
	 * and then the OPENAI_ORGANIZATION variable, so it can also return null.
	 */
	protected String getOrganizationToken()
	{
		String token = get(PREF_OPENAI_ORGANIZATION,"");
		if (token.isEmpty()) token=System.getProperty("openai.organization","");
		if (token.isEmpty()) token=System.getenv("OPENAI_ORGANIZATION");
		return token;
	}
}
