/*
 * A per-mechanism name, which a GSSNameImpl holds once it is a mechanism name.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's name. Implementations override equals and hashCode, and
 * toString gives the name's text.
 */
public interface GSSNameSpi
{
  Oid getMechanism();

  /**
   * Together with toString, this lets GSSNameImpl rebuild the name for another mechanism.
   */
  Oid getStringNameType();

  /** The mechanism's own form of the name, which the exported name token carries. */
  byte[] export() throws GSSException;
}
