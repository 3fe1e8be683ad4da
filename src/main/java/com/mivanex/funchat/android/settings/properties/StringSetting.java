/*
 * Stores a text setting read from a tag's id, name, value and "desc" attributes, together with a
 * real-name flag that the caller supplies. After construction only the name can change. The value
 * and description stay as they were read.
 */
package com.mivanex.funchat.android.settings.properties;

import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class StringSetting implements SettingProperty {

    private static final String TAG = "StringSetting";

    private String              mID;
    private String              mName;
    private String              mValue;
    private String              mDescription;
    private boolean             mIsRealName;


    public StringSetting(XMLTag tag, boolean inIsRealName) {
        mID = tag.getAttribute("id");
        mName = tag.getAttribute("name");
        mValue = tag.getAttribute("value");
        mDescription = tag.getAttribute("desc");

        // The real-name flag comes from the caller, not the tag; only isRealName reports it.
        mIsRealName = inIsRealName;

    }


    @Override
    public void showPresentation() {
       
    }

    public String getDescription() {
        return mDescription;
    }


    public String getID() {
        return mID;
    }


    /**
     * Renaming changes only the label; getID still returns the id read from the tag.
     */
    public void setName(String mName) {
        this.mName = mName;
    }


    public String getValue() {
        return mValue;
    }


    public String getName() {
        return mName;
    }


    public boolean isRealName() {
        return mIsRealName;
    }

}
