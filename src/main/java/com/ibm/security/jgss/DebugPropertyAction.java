/*
 * Returns a system property's value, or null when it is unset, as a PrivilegedAction for use in a
 * privileged block.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS tracing property, com.ibm.security.jgss.debug.
 */
class DebugPropertyAction implements PrivilegedAction<String>
{
  public String run()
  {
    return System.getProperty("com.ibm.security.jgss.debug");
  }
}
