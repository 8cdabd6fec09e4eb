/*
 * Reads and writes typed preference values through static calls, keyed either by string resource
 * ids or by raw strings. initClass picks the default file and its one shared editor, and overloads
 * with a FileName of -1 route to those. Any other FileName id opens the named file and a fresh
 * editor on each call. Every read returns a fixed default when the key is absent: false, 0, an
 * empty string or a new empty set. Every write, including a removal, calls commit, so it reaches
 * the file before the method returns.
 */
package com.zalveto.helperlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Static wrapper over one preferences file; an overload with a FileName resource other than -1
 * uses the file that it names. initClass must run first, otherwise mContext, settings and editor
 * are null. The int overloads take string resource ids as keys; the String overloads
 * take raw keys.
 */
public class HelperClass
{
	/**
	 * Set by initClass. Each int key is turned into its key string through this context's
	 * getString.
	 */
	public static Context mContext;
	/**
	 * The file chosen in initClass. Every overload without a FileName, or with a FileName of -1,
	 * reads and writes here.
	 */
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	
	/**
	 * The single monitor that every synchronized block in the class uses, including the blocks
	 * that open a named file.
	 */
	private static Object lock = new Object();
	
	/*********************************************************************************************/
	/* INITIALIZATION */
	/*********************************************************************************************/
	public static void initClass(Context ctx)
	{
		mContext = ctx;
		// A FileName resource of "none" selects the default preferences file. Any other value
		// names a file opened in private mode.
		String fileName = mContext.getString(R.string.FileName);
		if (fileName.equals("none"))
			settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		else
			settings = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// One editor serves every write to this file. Holding lock keeps each put and its commit
		// together when several threads write.
		editor = settings.edit();
	}
	
	/** The file that a FileName resource other than -1 names, opened in private mode. */
	private static SharedPreferences namedFile(int FileName)
	{
		// The file is looked up anew on each call, and its name is the text of the resource, so
		// FileName must be a string resource id.
		return mContext.getSharedPreferences(mContext.getString(FileName), Context.MODE_PRIVATE);
	}
	
	/*********************************************************************************************/
	/* CHECK IF FILE CONTAINS THIS VALUE */
	/*********************************************************************************************/
	public static boolean isFileContainsValue(int targetValue)
	{
		synchronized(lock)
		{
			// targetValue is a string resource id, and its text is the key. A key counts as
			// present whatever type its stored value has.
			return settings.contains(mContext.getString(targetValue));
		}
	}
	
	public static boolean isFileContainsValue(int FileName, int targetValue)
	{		
		// -1 marks the default file. This hands off to the one-argument overload, which takes the
		// lock itself.
		if (FileName == -1)
			return isFileContainsValue(targetValue);
		synchronized(lock)
		{
			return namedFile(FileName).contains(mContext.getString(targetValue));
		}
	}

	/*********************************************************************************************/
	/* BOOLEAN READ / WRITE */
	/*********************************************************************************************/
	public static boolean readBooleanFromFile(int targetValue)
	{		
		synchronized(lock)
		{
			// An absent key yields false, so an unset flag reads the same as one written false.
			// Use isFileContainsValue to tell the two apart.
			return settings.getBoolean(mContext.getString(targetValue), false);
		}
	}
	
	public static void writeBooleanToFile(int targetValue, Boolean value)
	{		
		synchronized(lock)
		{
			// value is unboxed for putBoolean, so it must not be null.
			editor.putBoolean(mContext.getString(targetValue), value);
			editor.commit();
		}
	}
	
	public static void writeBooleanToFile(int FileName, int targetValue, Boolean value)
	{
		if (FileName == -1)
			writeBooleanToFile(targetValue, value);
		else
			synchronized(lock)
			{
				// A new editor for the named file. Puts waiting on the shared editor are not part
				// of this commit.
				namedFile(FileName).edit().putBoolean(mContext.getString(targetValue), value).commit();
			}
	}
	
	/*********************************************************************************************/
	/* INTEGER READ / WRITE */
	/*********************************************************************************************/
	public static int readIntFromFile(int targetValue)
	{		
		synchronized(lock)
		{
			// An absent key yields 0, the same as a stored 0.
			return settings.getInt(mContext.getString(targetValue), 0);
		}
	}
	
	public static int readIntFromFile(String targetValue)
	{		
		synchronized(lock)
		{
			// The same lookup, but targetValue is the key itself rather than a resource id.
			return settings.getInt(targetValue, 0);
		}
	}

	public static int readIntFromFile(int FileName, int targetValue)
	{
		int answer;
		// answer is set on both paths. On the -1 path the delegate takes the lock, so none is held
		// here.
		if (FileName == -1)
			answer = readIntFromFile(targetValue);
		else
			synchronized(lock)
			{
				answer = namedFile(FileName).getInt(mContext.getString(targetValue), 0);
			}
		return answer;
	}

	public static void writeIntToFile(int targetValue, int value)
	{
		synchronized(lock)
		{
			editor.putInt(mContext.getString(targetValue), value);
			editor.commit();
		}
	}
	
	public static void writeIntToFile(String targetValue, int value)
	{
		synchronized(lock)
		{
			editor.putInt(targetValue, value);
			editor.commit();
		}
	}
	
	public static void writeIntToFile(int FileName, int targetValue, int value)
	{
		if (FileName == -1)
			writeIntToFile(targetValue, value);
		else
			synchronized(lock)
			{
				namedFile(FileName).edit().putInt(mContext.getString(targetValue), value).commit();
			}
	}

	/*********************************************************************************************/
	/* STRING READ / WRITE */
	/*********************************************************************************************/
	public static String readStringFromFile(int targetValue)
	{		
		synchronized(lock)
		{
			// An absent key yields the empty string, which looks the same as a stored empty string
			// unless isFileContainsValue is checked.
			return settings.getString(mContext.getString(targetValue), "");
		}
	}
	
	public static String readStringFromFile(String targetValue)
	{		
		synchronized(lock)
		{
			return settings.getString(targetValue, "");
		}
	}

	
	public static String readStringFromFile(int FileName, int targetValue)
	{
		String answer;
		if (FileName == -1)
			answer = readStringFromFile(targetValue);
		else
			synchronized(lock)
			{
				answer = namedFile(FileName).getString(mContext.getString(targetValue), "");
			}
		return answer;
	}

	public static void writeStringToFile(int targetValue, String value)
	{
		synchronized(lock)
		{
			editor.putString(mContext.getString(targetValue), value);
			editor.commit();
		}
	}
	
	public static void writeStringToFile(String targetValue, String value)
	{
		synchronized(lock)
		{
			editor.putString(targetValue, value);
			editor.commit();
		}
	}
	
	public static void writeStringToFile(int FileName, int targetValue, String value)
	{
		if (FileName == -1)
			writeStringToFile(targetValue, value);
		else
			synchronized(lock)
			{
				namedFile(FileName).edit().putString(mContext.getString(targetValue), value).commit();
			}
	}

	public static void deleteStringFromFile(int targetValue)
	{
		synchronized(lock)
		{
			// remove drops the key whatever type its value has, not only strings.
			editor.remove(mContext.getString(targetValue));
			editor.commit();
		}
	}
	
	public static void deleteStringFromFile(int FileName, int targetValue)
	{
		if (FileName == -1)
			deleteStringFromFile(targetValue);
		else
			synchronized(lock)
			{
				namedFile(FileName).edit().remove(mContext.getString(targetValue)).commit();
			}
	}

    /*********************************************************************************************/
    /* STRINGSET READ / WRITE */
    /*********************************************************************************************/
	@TargetApi(11)
	public static Set<String> readStringSetFromFile(String targetValue)
	{		
			// getStringSet exists from API 11 on. @TargetApi only silences the lint check, so
			// callers must run on API 11 or later. An absent key yields a new empty HashSet.
			return settings.getStringSet(targetValue, new HashSet<String>());
	}

	@TargetApi(11)
	public static void writeStringSet(String targetValue, Set<String> value)
	{
		// The set goes into the shared editor and is committed at once.
		editor.putStringSet(targetValue, value);
		editor.commit();
	}
}
