/*
 * Wraps one System.getProperty lookup as a PrivilegedAction; run gives null when the property is
 * unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos tracing property, com.ibm.security.krb5.debug.
 */
class Krb5DebugPropertyAction implements PrivilegedAction<String>
{
    public String run()
    {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
