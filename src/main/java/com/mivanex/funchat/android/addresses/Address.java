package com.mivanex.funchat.android.addresses;

/**
 * AddressFactory picks the class on read from getType, so each implementation needs its own type
 * value.
 */
public interface Address {

	/** Return an identifier for the type of address.
	 * @return see {@link AddressFactory} for types.
	 */
	public abstract int getType();

	/** Return a description field for the type of address. */
	public abstract String getDescription();

	/** Return a formatted string version of address for UI.*/
	public abstract String getLocation();

	/** Return unformatted version of address's location for encode/decode.*/
	public abstract String getLocationUnformatted();

	/**
	 * User and Facebook addresses always report valid.
	 */
	public abstract boolean isValid();

	/*
	 * Equality test for when this and rhs are both of this class.
	 * Guaranteed that what is comparing is of this class.
	 */
	public abstract boolean isEqual(Address rhs);

}
