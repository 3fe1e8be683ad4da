/*
 * Represents an on/off setting built from an XML tag, where the id decides where the starting
 * value comes from. The "appsounds" and "gamesounds" ids read the app's private shared preferences
 * file and default to true when no value is stored. Any other id uses the tag's "value" attribute.
 * The setters only change the fields and do not write back to preferences.
 */
package com.mivanex.funchat.android.settings.properties;

import android.content.Context;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class BoolSetting implements SettingProperty {
    private static final String TAG = "BoolSetting";

    private String              mID;
    private String              mName;
    private boolean             mValue;


    public BoolSetting(XMLTag tag) {

        // The id is compared with equals right below, so if getAttribute yields null for a tag
        // without "id", that comparison throws.
        mID = tag.getAttribute("id");
        mName = tag.getAttribute("name");

        // Sound settings are read from the stored preferences, everything else from the tag.
        if (mID.equals("appsounds")) {
            mValue = ApplicationClass.getInstance()
                    .getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE)
                    .getBoolean("shared_preferences_app_sound", true);

        } else if (mID.equals("gamesounds")) {
            mValue = ApplicationClass.getInstance()
                    .getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE)
                    .getBoolean("shared_preferences_game_sound", true);

        } else {
            mValue = tag.getAttributeBoolean("value");
        }

    }


    @Override
    public void showPresentation() {
          
    }


    public void setName(String name) {
        this.mName = name;
    }


    public String getName() {
        return mName;
    }


    public void setValue(boolean value) {
        this.mValue = value;
    }


    public boolean getValue() {
        return mValue;
    }


    public void setID(String id) {
        this.mID = id;
    }


    public String getID() {
        return mID;
    }



}
