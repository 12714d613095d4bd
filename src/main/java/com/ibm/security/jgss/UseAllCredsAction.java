/*
 * Returns the property's raw text, or null when unset, as a PrivilegedAction; the caller
 * interprets the value.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads com.ibm.security.jgss.useAllCreds, the property that lets
 * the use of all credentials be turned on.
 */
class UseAllCredsAction implements PrivilegedAction<String>
{
  public String run()
  {
    return System.getProperty("com.ibm.security.jgss.useAllCreds");
  }
}
