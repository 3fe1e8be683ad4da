package com.mivanex.funchat.android.addresses;

import com.mivanex.funchat.android.addresses.impl.EmailAddress;
import com.mivanex.funchat.android.addresses.impl.FacebookAddress;
import com.mivanex.funchat.android.addresses.impl.PhoneNumber;
import com.mivanex.funchat.android.addresses.impl.UserAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddressFactory {
	
	/** 
	 * Read an address from an encoded form stored in the given DataInputStream.
	 * Note that when this address is passed into {@link #writeAddress(Address inAddress, DataOutputStream output)} on the 
	 * given {@link DataOutputStream} it must be able to produce this address again.
	 */
	public static Address readAddress(DataInputStream input) throws IOException {
		// An unknown type gives null, but its location string is still consumed, so the stream
		// stays aligned.
		Address result = null;
		// Order and types must mirror writeAddress: an int, then a UTF string.
		int type = input.readInt();
		String location = input.readUTF();
		switch (type) {
			case PhoneNumber.PHONE_TYPE :
				result = new PhoneNumber(location);
				break;
			case EmailAddress.EMAIL_TYPE :
				result = new EmailAddress(location);
				break;
			case UserAddress.USER_ADDRESS_TYPE :
				result = new UserAddress(location);
				break;
			case FacebookAddress.FACEBOOK_ADDRESS_TYPE :
				result = new FacebookAddress(location);
				break;
		}
		return result;
	}

	/**
	 * Write the given address out to the {@link DataOutputStream}.  When
	 * {@link #readAddress(DataInputStream input)} is called on this
	 * same address, it should be able to re-generate the address.
	 */
	public static void writeAddress(Address inAddress, DataOutputStream output) throws IOException {
		output.writeInt(inAddress.getType());
		// The unformatted form is stored, so PhoneNumber rebuilds its formatted text on read.
		// writeUTF throws UTFDataFormatException above 65535 encoded bytes.
		output.writeUTF(inAddress.getLocationUnformatted());
	}

}
