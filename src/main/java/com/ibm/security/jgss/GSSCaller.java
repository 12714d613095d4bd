/*
 * An enum with a single constant, which MechanismList's constructor accepts but does not read.
 */
package com.ibm.security.jgss;

/**
 * Who asks a GSSManagerImpl for its mechanisms.
 */
public enum GSSCaller
{
  CALLER_UNKNOWN
}
