/*
 * Wraps one SharedPreferences file and a single Editor taken from it at construction, giving typed
 * getters with defaults and setters that commit immediately. The no-argument constructor opens
 * "default_preferences" in private mode through ApplicationClass.getInstance(). The other
 * constructors take a ready SharedPreferences object, a file name, or a name and mode. Every put
 * and remove goes through flush and returns commit's success flag.
 */
package com.mivanex.funchat.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivanex.funchat.android.ApplicationClass;

public class Preferences
{
    private final String DEFAULT_PREFERENCES_NAME = "default_preferences";

    private SharedPreferences mPreferences;
    /**
     * One editor is created per instance and reused for every write, and each write commits, so no
     * edits stay pending between calls.
     */
    private SharedPreferences.Editor mEditor;

    
    public Preferences()
    {
        mPreferences = ApplicationClass.getInstance().getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public Preferences(SharedPreferences inPreferences)
    {
        mPreferences = inPreferences;
        mEditor = mPreferences.edit();
    }

    public Preferences(String inPreferencesName)
    {
        mPreferences = ApplicationClass.getInstance().getSharedPreferences(inPreferencesName, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }
    
    public Preferences(String inPreferencesName, int inMode)
    {
        mPreferences = ApplicationClass.getInstance().getSharedPreferences(inPreferencesName, inMode);
        mEditor = mPreferences.edit();
    }

    /**
     * The one-argument getters default to null, 0 and false, so a stored 0 or false looks the same
     * as a missing key.
     */
    public String getString(String inKey)
    {
        return getString(inKey, null);
    }
    
    public int getInt(String inKey)
    {
        return getInt(inKey, 0);
    }
    
    public boolean getBoolean(String inKey)
    {
        return getBoolean(inKey, false);
    }
    
    public String getString(String inKey, String inDefault)
    {
        return mPreferences.getString(inKey, inDefault);
    }
    
    public int getInt(String inKey, int inDefault)
    {
        return mPreferences.getInt(inKey, inDefault);
    }
    
    public boolean getBoolean(String inKey, boolean inDefault)
    {
        return mPreferences.getBoolean(inKey, inDefault);
    }
    
    /**
     * The commit runs synchronously on the calling thread; a false result means the value was not
     * persisted.
     */
    public boolean putString(String inKey, String inValue)
    {
        mEditor.putString(inKey, inValue);
        return flush();
    }
    
    public boolean putInt(String inKey, int inValue)
    {
        mEditor.putInt(inKey, inValue);
        return flush();
    }
    
    public boolean putBoolean(String inKey, boolean inValue)
    {
        mEditor.putBoolean(inKey, inValue);
        return flush();
    }
    
    public boolean remove(String inKey)
    {
        mEditor.remove(inKey);
        return flush();
    }
    
    /**
     * Each mutator ends here, so every change is committed on its own rather than batched.
     */
    private boolean flush()
    {
        return mEditor.commit();
    }

}
