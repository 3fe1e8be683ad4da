/*
 * Holds a location setting read from an XML tag: the id, name and display value as strings, plus
 * latitude and longitude parsed from the "lat" and "lon" attributes. Every field is public and
 * mutable, so callers can read or overwrite them directly.
 */
package com.mivanex.funchat.android.settings.properties;

import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class LocationSetting implements SettingProperty {

    public String mID;
    public String mName;
    public String mValue;
    public double mLatitude;
    public double mLongitude;


    public LocationSetting(XMLTag tag) {
        mID = tag.getAttribute("id");
        mName = tag.getAttribute("name");
        mValue = tag.getAttribute("value");
        mLatitude = tag.getAttributeDouble("lat");
        mLongitude = tag.getAttributeDouble("lon");
    }


    @Override
    public void showPresentation() {

    }


    public void listenToMessage(int inMessage, Object inSource, Object inObject){

    }


}
