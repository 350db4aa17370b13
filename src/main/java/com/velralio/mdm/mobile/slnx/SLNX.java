/*
 * Holds process-wide application state. Static fields carry the current group, project, plugin,
 * service, session and profile selection, plus the fetched groups, projects, services, images,
 * metadata and settings pages. Instance fields carry permission flags and the server and
 * credential settings. onCreate registers the one instance that getInstance returns, loads server
 * settings from plain SharedPreferences and the user name and password from SecurePreferences,
 * then maps the device locale to a language_REGION code. putInStorage writes the same settings
 * back to both stores. Getters return the stored objects themselves, so every caller shares and
 * can change the same collections.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SLNX extends Application 
{
	public static final int DEFAULT_FONT_SIZE_IN_DP = 16;

	/**
	 * Assigned at the start of onCreate, so getInstance returns null until the Application has
	 * been created.
	 */
	private static SLNX instance;
	
	/**
	 * Public static flag read and written directly by callers; nothing in this class sets it.
	 */
	public static boolean successfullyLoggedIn;

	/**
	 * Per-instance permission flags, all false until a caller sets them through the setters below.
	 */
	private boolean wfPermissionsAllowAll = false;
	private boolean wfPrintPermissionAllowed = false;
	private boolean permissionsInitialized = false;

	public boolean isWfPermissionsAllowAll()
	{
		return wfPermissionsAllowAll;
	}

	public void setWfPermissionsAllowAll(boolean wfPermissionsAllowAll)
	{
		this.wfPermissionsAllowAll = wfPermissionsAllowAll;
	}

	public boolean isWfPrintPermissionAllowed()
	{
		return wfPrintPermissionAllowed;
	}

	public void setWfPrintPermissionAllowed(boolean wfPrintPermissionAllowed)
	{
		this.wfPrintPermissionAllowed = wfPrintPermissionAllowed;
	}

	/**
	 * Null until setWfWorkFlowIds is called; the getter hands back the same list, not a copy.
	 */
	private List<Integer> wfWorkFlowIds;

	public List<Integer> getWfWorkFlowIds()
	{
		return wfWorkFlowIds;
	}

	public void setWfWorkFlowIds(List<Integer> wfWorkFlowIds)
	{
		this.wfWorkFlowIds = wfWorkFlowIds;
	}

	public boolean isPermissionsInitialized()
	{
		return permissionsInitialized;
	}

	public void setPermissionsInitialized(boolean permissionsInitialized)
	{
		this.permissionsInitialized = permissionsInitialized;
	}

	private static String tempDir;
	
	public static String getTempDir()
	{
		return tempDir;
	}
		
	private static String cacheDir;
	
	public static String getCacheManagerDir()
	{
		return cacheDir;
	}

	public static void setTempDir(String tempDir)
	{
		SLNX.tempDir = tempDir;
	}

	public static void setCacheManagerDir(String cacheDir)
	{
		SLNX.cacheDir = cacheDir;
	}
		
	/**
	 * The getter returns the live map, so entries added through it are seen by every caller; the
	 * setter replaces the whole reference.
	 */
	private static HashMap<String, String> groupLabels = new HashMap<String, String>();
	
	public static HashMap<String, String> getGroupLabels() 
	{
		return groupLabels;
	}

	public static void setGroupLabels(HashMap<String, String> groupLabels) 
	{
		SLNX.groupLabels = groupLabels;
	}

	/**
	 * Maps a key to its list of projects; it starts empty and is replaced as a whole by
	 * setGroupProjects.
	 */
	private static HashMap<String, ArrayList<Project>> groupProjects = new HashMap<String, ArrayList<Project>>();

	public static HashMap<String, ArrayList<Project>> getGroupProjects()
	{
		return groupProjects;
	}

	public static void setGroupProjects(
			HashMap<String, ArrayList<Project>> groupProjects)
	{
		SLNX.groupProjects = groupProjects;
	}

	private static ArrayList<String> groupIDs = new ArrayList<String>();
	
	public static ArrayList<String> getGroupIDs() 
	{
		return groupIDs;
	}

	public static void setGroupIDs(ArrayList<String> groupIDs) 
	{
		SLNX.groupIDs = groupIDs;
	}
		
	private static String globalPluginID;
	
	public static String getGlobalPluginID() 
	{
		return globalPluginID;
	}

	public static void setGlobalPluginID(String globalPluginID) 
	{
		SLNX.globalPluginID = globalPluginID;
	}

	private static String globalPluginIndex;
	
	public static String getGlobalPluginIndex()
	{
		return globalPluginIndex;
	}

	public static void setGlobalPluginIndex(String globalPluginIndex)
	{
		SLNX.globalPluginIndex = globalPluginIndex;
	}

	private static String globalServiceID;
	
	public static String getGlobalServiceID() 
	{
		return globalServiceID;
	}

	public static void setGlobalServiceID(String globalServiceID) 
	{
		SLNX.globalServiceID = globalServiceID;
	}
	
	private static String globalPluginScreenID;
	
	public static String getGlobalPluginScreenID() 
	{
		return globalPluginScreenID;
	}

	public static void setGlobalPluginScreenID(String globalPluginScreenID) 
	{
		SLNX.globalPluginScreenID = globalPluginScreenID;
	}

	private static String globalProjectID;
	
	public static String getGlobalProjectID() 
	{
		return globalProjectID;
	}

	public static void setGlobalProjectID(String globalProjectID) 
	{
		SLNX.globalProjectID = globalProjectID;
	}

	private static String globalGroupID;

	public static String getGlobalGroupID()
	{
		return globalGroupID;
	}
	
	public static void setGlobalGroupID(String globalGroupID)
	{
		SLNX.globalGroupID = globalGroupID;
	}

	private static String globalSessionID;
	
	public static String getGlobalSessionID() 
	{
		return globalSessionID;
	}

	public static void setGlobalSessionID(String globalSessionID) 
	{
		SLNX.globalSessionID = globalSessionID;
	}
	
	private static String globalProfileID;
	
	public static String getGlobalProfileID() 
	{
		return globalProfileID;
	}
	
	public static void setGlobalProfileID(String globalProfileID) 
	{
		SLNX.globalProfileID = globalProfileID;
	}

	private static String globalProfileVersion;
	
	public static String getGlobalProfileVersion() 
	{
		return globalProfileVersion;
	}

	public static void setGlobalProfileVersion(String globalProfileVersion) 
	{
		SLNX.globalProfileVersion = globalProfileVersion;
	}

	private static boolean globalIsOneTouchScan;
	
	public static boolean getGlobalIsOneTouchScan() 
	{
		return globalIsOneTouchScan;
	}

	public static void setGlobalIsOneTouchScan(boolean globalIsOneTouchScan) 
	{
		SLNX.globalIsOneTouchScan = globalIsOneTouchScan;
	}

	private boolean settingsConfigured;
	
	/**
	 * Each inner list holds the UI items of one settings page, in page order.
	 */
	private static ArrayList<ArrayList<UIObjectItem>> settingsPages = new ArrayList<ArrayList<UIObjectItem>>();

	public static ArrayList<ArrayList<UIObjectItem>> getSettingsPages() 
	{
		return settingsPages;
	}

	public static void setSettingsPages(ArrayList<ArrayList<UIObjectItem>> settingsPages) 
	{
		SLNX.settingsPages = settingsPages;
	}
	
	/**
	 * Raw map; getNumberOfOutputServices iterates its values as Service, so any value of another
	 * type throws ClassCastException there.
	 */
	private static HashMap globalServices;
	
	public static HashMap getGlobalServices() 
	{
		return globalServices;
	}
	
	/**
	 * Matches five hyphen-separated groups of 8, 4, 4, 4 and 12 lowercase hex digits; uppercase
	 * hex letters do not match.
	 */
	private static final String regex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
	/**
	 * Compiled once and reused by every call, since a Pattern is immutable and only the Matcher is
	 * per-call.
	 */
	private static final Pattern pattern = Pattern.compile(regex);

	/**
	 * Counts services that have a non-empty serviceTagID and either a type of "output" (any case)
	 * or a tag containing a UUID-shaped run. find() searches anywhere in the tag, so "scan-"
	 * followed by a full lowercase UUID counts even when the type is "input". Services with a null
	 * or empty tag never count, whatever their type. globalServices must be set first, or the call
	 * throws NullPointerException; a null type on a service with a tag also throws.
	 */
	public static int getNumberOfOutputServices()
	{
		int nbOfOutputServices = 0;
		
		Collection<Service> services = globalServices.values();

		for (Service service : services)
		{
			if (service.serviceTagID != null && !service.serviceTagID.isEmpty())
			{
				Matcher matcher = pattern.matcher(service.serviceTagID);

				// The type test runs first and short-circuits, so the regex only runs for services
				// that are not of output type.
				if (service.type.equalsIgnoreCase("output") ||
						matcher.find())
				{
					nbOfOutputServices++;
				}
			}
		}

		return nbOfOutputServices;
	}

	public static void setGlobalServices(HashMap globalServices)
	{
		SLNX.globalServices = globalServices;
	}
	
	private static ArrayList<Uri> globalImages;

	public static ArrayList<Uri> getGlobalImages()
	{
		return globalImages;
	}

	public static void setGlobalImages(ArrayList<Uri> globalImages)
	{
		SLNX.globalImages = globalImages;
	}
	
	private static String globalServiceTagID;

	public static String getGlobalServiceTagID() 
	{
		return globalServiceTagID;
	}

	public static void setGlobalServiceTagID(String globalServiceTagID) 
	{
		SLNX.globalServiceTagID = globalServiceTagID;
	}
	
	private static ArrayList globalServiceTagIDs;

	public static ArrayList getGlobalServiceTagIDs() 
	{
		return globalServiceTagIDs;
	}

	public static void setGlobalServiceTagIDs(ArrayList globalServiceTagIDs) 
	{
		SLNX.globalServiceTagIDs = globalServiceTagIDs;
	}
	
	private static ArrayList globalMetadataItems;

	public static ArrayList getGlobalMetadataItems() 
	{
		return globalMetadataItems;
	}

	public static void setGlobalMetadataItems(ArrayList globalMetadataItems) 
	{
		SLNX.globalMetadataItems = globalMetadataItems;
	}
	
	/**
	 * Filled in by onCreate from the device locale; it stays null for a language not listed there
	 * unless setLanguage is called.
	 */
	private static String language;
	
	public static String getLanguage()
	{
		return language;
	}
	
	public static void setLanguage(String lang)
	{
		language = lang;
	}
	
	private static String globalProjectTitle;
	
	public static String getGlobalProjectTitle()
	{
		return globalProjectTitle;
	}

	public static void setGlobalProjectTitle(String projectTitle)
	{
		globalProjectTitle = projectTitle;
	}

	private static String globalMetaDataTagID;

	public static String getGlobalMetaDataTagID()
	{
		return globalMetaDataTagID;
	}

	public static void setGlobalMetaDataTagID(String mdTagID)
	{
		globalMetaDataTagID = mdTagID;
	}
	
	private static String submissionID;
	

	public static void setSubmissionID(String id)
	{
		submissionID = id;
	}
	
	public static String getSubmissionID()
	{
		return submissionID;
	}

	// Credentials member variables
	private String userName;
	private String password;
	
	// Region member variables
	private String server;
	private String port;
	private boolean ssl;
	private boolean automaticServer;
	
	// Blowfish and AES key data
	private static byte[] cm_blowfish;
	private static byte[] iv_blowfish;
	private static byte[] cm_aes;
	private static byte[] iv_aes;
	private static boolean aes;
	
	// Constant strings for secure and non secured storage of data
	private static final String SECURE_STORAGE_NAME = "SLNX";
	private static final String STORAGE_NAME = "SLNXServerSetting";
	
	// Constant strings for element tags
		private static final String KEY_PASSWORD = "password";
	private static final String KEY_SERVER = "server";
	private static final String KEY_PORT = "port";	
	private static final String KEY_SSL = "ssl";
	private static final String KEY_AUTO = "automaticServer";
	private static final String KEY_USERNAME = "userName";
	
	// Credentials string variable
	private String credentials;

	
	// Accessor for settings
	public String getUserName() 
	{
		return userName;
	}
	
	public void setUserName(String user) 
	{
		this.userName = user;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public String getServer() 
	{
		return server;
	}
	
	public void setServer(String server) 
	{
		this.server = server;
	}
	
	public String getPort() 
	{
		return port;
	}
	
	public void setPort(String port) 
	{
		this.port = port;
	}
	
	public boolean isSsl() 
	{
		return ssl;
	}

	public void setSsl(boolean ssl) 
	{
		this.ssl = ssl;
	}
	
	public boolean isAutomaticServer() 
	{
		return automaticServer;
	}

	public void setAutomaticServer(boolean automaticServer) 
	{
		this.automaticServer = automaticServer;
	}
	
	/**
	 * Although called on an instance, this setter and the key setters below write static fields,
	 * so the values are shared by the whole process.
	 */
	public void setAes(boolean aes) 
	{
		this.aes = aes;
	}
	
	public boolean getAes()
	{
		return aes;
	}
	
	public void setCmBlowfish(byte[] cm_blowfish) 
	{
		this.cm_blowfish = cm_blowfish;
	}
	
	public byte[] getCmBlowfish() 
	{
		return this.cm_blowfish;
	}
	
	public void setIvBlowfish(byte[] iv_blowfish)
	{
		this.iv_blowfish = iv_blowfish;
	}
	
	public byte[] getIvBlowfish() 
	{
		return this.iv_blowfish;
	}
	
	public void setCmAes(byte[] cm_aes) 
	{
		this.cm_aes = cm_aes;
	}
	
	public byte[] getCmAes()
	{
		return this.cm_aes;
	}
	
	public void setIvAes(byte[] iv_aes) 
	{
		this.iv_aes = iv_aes;
	}
	
	public byte[] getIvAes()
	{
		return this.iv_aes;
	}
	
	public boolean isSettingsConfigured()
	{
		return this.settingsConfigured;
	}
	
	public void setSettingsConfigured(boolean settingsConfigured)
	{
		this.settingsConfigured = settingsConfigured;
	}
	
	public String getCredentials() 
	{
		return this.credentials;
	}
	
	public void setCredentials(String credentials)
	{
		this.credentials = credentials;
	}

	// Returns the instance of this class
	public static SLNX getInstance()
	{
		return instance;
	}
	
	/**
	 * Replaces the current in-memory settings with stored ones, so any unsaved changes to these
	 * fields are lost. Missing plain keys fall back to an empty string for server and port and to
	 * false for ssl and automaticServer. The user name and password come from a separate
	 * SecurePreferences store named by SECURE_STORAGE_NAME.
	 */
	public void getFromStorage()
	{
		final String KEY_MDM = "SECURE_PREFERENCES_KEY_PLACEHOLDER";
		
		SharedPreferences sp = this.getApplicationContext().getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
		
		// Get the server settings from non-secure storage
		this.setServer(sp.getString(KEY_SERVER, ""));
		this.setPort(sp.getString(KEY_PORT, ""));
		this.setSsl(sp.getBoolean(KEY_SSL, false));	
		this.setAutomaticServer(sp.getBoolean(KEY_AUTO, false));	
		
		// Get credentials from secure storage
		SecurePreferences securedPreferences = new SecurePreferences(this.getApplicationContext(), SECURE_STORAGE_NAME, KEY_MDM, false);
		
		this.setUserName(securedPreferences.getString(KEY_USERNAME));
		this.setPassword(securedPreferences.getString(KEY_PASSWORD));
	}
	
	/**
	 * Writes the current server, port, ssl and automatic flags to the plain preferences and the
	 * user name and password to SecurePreferences. The credentials are written before the plain
	 * values are committed.
	 */
	public void putInStorage()
	{
		final String KEY_MDM = "SECURE_PREFERENCES_KEY_PLACEHOLDER";
		
		SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
			
		editor.putString(KEY_SERVER, this.server);
		editor.putString(KEY_PORT, this.port);
		editor.putBoolean(KEY_SSL, this.ssl);
		editor.putBoolean(KEY_AUTO, this.automaticServer);
		
		SecurePreferences securedPreferences = new SecurePreferences(this.getApplicationContext(), SECURE_STORAGE_NAME, KEY_MDM, false);
		securedPreferences.put(KEY_USERNAME, this.userName);
		securedPreferences.put(KEY_PASSWORD, this.password);

		// commit() writes to disk synchronously, so the caller blocks until the plain settings are
		// saved.
		editor.commit();
	}

	@Override
	public void onCreate() 
	{
		// Set before loading anything, so getInstance is non-null from this point on.
		instance = this;
		
		// Stored settings are loaded before super.onCreate() runs.
		getFromStorage();
		
		super.onCreate();
		
		// The locale is read only here, once per process start, so the language code does not
		// follow a later change of locale.
		final String lang = Locale.getDefault().getLanguage();
		final String region = Locale.getDefault().getCountry();

		// compareToIgnoreCase returning 0 means case-insensitive equality. The country is ignored
		// except for pt and zh, so a de_AT device still gets "de_DE".
		if (lang.compareToIgnoreCase("da") == 0)
		{
			language = "da_DK";
		}
		else if (lang.compareToIgnoreCase("de") == 0)
		{
			language = "de_DE";
		}
		else if (lang.compareToIgnoreCase("en") == 0)
		{
			language = "en_US";
		}
		else if (lang.compareToIgnoreCase("es") == 0)
		{
			language = "es_ES";
		}
		else if (lang.compareToIgnoreCase("fr") == 0)
		{
			language = "fr_FR";
		}
		else if (lang.compareToIgnoreCase("it") == 0)
		{
			language = "it_IT";
		}
		else if (lang.compareToIgnoreCase("ja") == 0)
		{
			language = "ja_JP";
		}
		else if (lang.compareToIgnoreCase("nl") == 0)
		{
			language = "nl_NL";
		}
		else if (lang.compareToIgnoreCase("no") == 0)
		{
			language = "no_NO";
		}
		else if (lang.compareToIgnoreCase("pt") == 0)
		{
			// Portuguese defaults to the Portugal code; only country BR switches it to "pt_BR".
			language = "pt_PT";
			
			if (region.compareToIgnoreCase("BR") == 0)
			{
				language = "pt_BR";
			}
		}
		else if (lang.compareToIgnoreCase("ru") == 0)
		{
			language = "ru_RU";
		}
		else if (lang.compareToIgnoreCase("zh") == 0)
		{
			language = "zh_CN";

			// Compares the whole locale string, so zh_TW gives "zh_TW" while zh_HK or plain zh
			// stay "zh_CN".
			if (Locale.getDefault().toString().compareToIgnoreCase("zh_TW") == 0)
			{
				language = "zh_TW";
			}
		}
	}
}
