package de.drarerix.spa;

/**
 * The keys that SPCredentials stores in the app's SharedPreferences; the prefix tells the value's
 * type.
 */
public enum SPCredentialKey {
    /**
     * Set to true by the splash and the login once a serial is stored. It reads as false when
     * unset.
     */
    bSTARTBTLE,
    /**
     * The box's serial, stored as digits only.
     */
    sSERIAL
}
