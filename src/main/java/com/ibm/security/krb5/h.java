package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos tracing property, com.ibm.security.krb5.debug.
 */
class h implements PrivilegedAction<String>
{
    public String run()
    {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
