/*
 * Holds one achievement's data in public fields with plain getters, built either from an XML tag's
 * attributes or from explicit values, and Serializable for Java object serialization.
 */
package com.mivanex.funchat.android.achievements;

import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.Serializable;

/** This class defines all parameters for achievement.
 */
public class Award implements Serializable {

    /**
     * Declared explicitly so Java serialization does not derive one from the class shape; changing
     * it breaks reading previously serialized Awards.
     */
    private static final long serialVersionUID = 4007810801115566169L;

    // Award parameters
    public String mID; // Award ID
    public String mName; // Award Name
    public String mDescription; // Award Description
    public String mImage; // filename of graphics of this Award
    public String mSound;
    public int mIcon = 0;
    public String mProductID;
    public int mBalance = 0;  // Balance

    public boolean mOwned = false; // True if User already owns this Award

    /**
     * Reads only the id, name, desc and image attributes; sound and product ID stay null, and icon
     * and balance stay 0.
     */
    public Award(XMLTag inTag){
        mID = inTag.getAttribute("id");
        mName = inTag.getAttribute("name");
        mDescription = inTag.getAttribute("desc");
        mImage = inTag.getAttribute("image");
    }

    /**
     * Sets all fields but mImage, which stays null; mOwned starts false in both constructors and
     * has no setter.
     */
    public Award(String inID, String inName, String inDescription, String inSound, int inIcon, String inProductID, int inBalance){
        mID = inID;
        mName = inName;
        mDescription = inDescription;
        mSound = inSound;
        mIcon = inIcon;
        mProductID = inProductID;
        mBalance = inBalance;
    }

    public String getID(){return mID; }

    public String getName(){return mName; }

    public String getDescription(){return mDescription; }

    public String getImage(){return mImage; }

    public boolean isOwned(){return mOwned; }

    public String getSound(){return mSound; }

    public int getIcon(){return mIcon; }

    public String getProductID(){return mProductID; }

    public int getBalance(){return mBalance; }
}
