/*
 * Captures an action entry from a settings XML tag as a name/value pair. Both are read once from
 * the "name" and "value" attributes and then only exposed through getters.
 */
package com.mivanex.funchat.android.settings.properties;

import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class ActionSetting implements SettingProperty {

    private static final String TAG = "ActionSetting";

    private String              mName;
    private String              mValue;


    public ActionSetting(XMLTag tag) {

        mName = tag.getAttribute("name");
        mValue = tag.getAttribute("value");
        
    }


    public String getName() {
        return mName;
    }


    public String getValue() {
        return mValue;
    }


    @Override
    public void showPresentation() {
         
    }
}
