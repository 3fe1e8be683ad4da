/*
 * Describes a pick-one setting read from an XML tag. The id, name and current value come straight
 * from attributes, and the "items" attribute is split on commas into the list of options. Nothing
 * here checks that the value is one of the items.
 */
package com.mivanex.funchat.android.settings.properties;

import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;

public class ChoiceSetting implements SettingProperty {

    private static final String TAG = "ChoiceSetting";

    private String              mID;
    private String              mName;
    private String              mValue;
    private ArrayList     mItems;


    public ChoiceSetting(XMLTag tag) {

        mID = tag.getAttribute("id");
        mName = tag.getAttribute("name");
        mValue = tag.getAttribute("value");
        mItems = Utils.componentsSeparatedByString(tag.getAttribute("items"), ",");

        for (int i = 0; i < mItems.size(); i++) {
        }

    }


    public ArrayList getItems() {
        return mItems;
    }


    public String getValue() {
        return mValue;
    }


    public String getName() {
        return mName;
    }


    public String getID() {
        return mID;
    }


    @Override
    public void showPresentation() {

    }

}
