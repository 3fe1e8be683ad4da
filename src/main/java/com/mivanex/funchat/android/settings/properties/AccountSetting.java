/*
 * Holds a linked account built from a settings XML tag. The constructor passes the tag to the
 * shared LinkedAccountFactory instance, and setAccount can later replace that account.
 */
package com.mivanex.funchat.android.settings.properties;

import com.mivanex.funchat.android.accounts.LinkedAccount;
import com.mivanex.funchat.android.accounts.LinkedAccountFactory;
import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class AccountSetting implements SettingProperty {

    private static final String TAG = "AccountSetting";

    private LinkedAccount          mAccount;


    public AccountSetting(XMLTag tag) {
        mAccount = LinkedAccountFactory.getInstance().createFromXML(tag);
    }


    @Override
    public void showPresentation() {

    }


    /**
     * Replaces the account built from the tag; getAccount returns whatever was set last.
     */
    public void setAccount(LinkedAccount mAccount) {
        this.mAccount = mAccount;
    }


    public LinkedAccount getAccount() {
        return mAccount;
    }

}
