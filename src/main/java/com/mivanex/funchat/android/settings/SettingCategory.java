/*
 * Builds one titled group of settings from a tag by turning each property child into a
 * SettingProperty chosen by its kind attribute. Every created setting goes into mSettings in tag
 * order. settingsTable gives lookup by a key that depends on the kind: id, name or a fixed word.
 * The kinds date, email and pswd, and any unknown kind, create nothing.
 */
package com.mivanex.funchat.android.settings;

import com.mivanex.funchat.android.settings.properties.AccountSetting;
import com.mivanex.funchat.android.settings.properties.ActionSetting;
import com.mivanex.funchat.android.settings.properties.BoolSetting;
import com.mivanex.funchat.android.settings.properties.ChoiceSetting;
import com.mivanex.funchat.android.settings.properties.LocationSetting;
import com.mivanex.funchat.android.settings.properties.StringSetting;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Hashtable;

public class SettingCategory
{
	private static final String TAG = "SettingCategory";
	
	public String mTitle;
	public ArrayList<SettingProperty> mSettings;
	public Hashtable<String, SettingProperty> settingsTable;
	
	public SettingCategory(XMLTag inTag)
	{
		ArrayList<XMLTag> properties = inTag.getTagsByName("property", false);
		this.mTitle = inTag.getAttribute("title");

		mSettings = new ArrayList<SettingProperty>(properties.size());
		settingsTable = new Hashtable<String, SettingProperty>();
		
		for (XMLTag property : properties) {
			String kind = property.getAttribute("kind");
			String id = property.getAttribute("id");
			String propertyName = property.getAttribute("name");

			if (kind.equals("string")) {
				mSettings.add(new StringSetting(property, false));
				// Keyed by the fixed word string and holding a separate StringSetting from the
				// list entry, so several string properties leave only the last one in the table.
				settingsTable.put("string", new StringSetting(property, false));
			} else if (kind.equals("realname")) {
				mSettings.add(new StringSetting(property, true));
				settingsTable.put("realname", new StringSetting(property, true));
			} else if (kind.equals("bool")) {
				BoolSetting setting = new BoolSetting(property);
				mSettings.add(setting);
				// Bool settings are keyed by id and share one object between the list and the
				// table.
				settingsTable.put(id,setting);
			} else if (kind.equals("date")) {
				// TODO: need to support this
			} else if (kind.equals("email")) {
				// TODO: need to support this
			} else if (kind.equals("pswd")) {
				// TODO: need to support this
			} else if (kind.equals("choice")) {
				ChoiceSetting setting = new ChoiceSetting(property);
				mSettings.add(setting);
				// Choice settings are keyed by the name attribute.
				settingsTable.put(propertyName,setting);
			} else if (kind.equals("location")) {
				// Location settings can be reached only through mSettings, not through the table.
				mSettings.add(new LocationSetting(property));
			} else if (kind.equals("account")) {
				// keyed by id when present, otherwise by name
				AccountSetting setting = new AccountSetting(property);
				mSettings.add(setting);
				if (id!=null){
					settingsTable.put(id, setting);
				}else{
					settingsTable.put(propertyName, setting);
				}
			} else if (kind.equals("action")) {
				// Only the action named Add Address is stored in the table, under its own name and
				// with the same object. Other actions are listed as ActionSetting while the table
				// gets a StringSetting under the fixed word action.
				if (property.getAttribute("name").equals("Add Address")){
					ActionSetting setting = new ActionSetting(property);
					mSettings.add(setting);
					settingsTable.put(property.getAttribute("name"),setting);
					
				}else{
					ActionSetting setting = new ActionSetting(property);
					mSettings.add(setting);
					settingsTable.put("action", new StringSetting(property, true));
				}
			}
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public Hashtable<String, SettingProperty> getSettingsTable() {
		return settingsTable;
	}
}
