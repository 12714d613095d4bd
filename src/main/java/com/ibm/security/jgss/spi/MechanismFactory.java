/*
 * Creates one mechanism's names, credentials and contexts as SPI objects. MechanismList makes a
 * new instance for each lookup, so no state carries over between calls.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the elements of one mechanism. A provider names its class in the
 * property GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's OID;
 * it has a public constructor without arguments.
 */
public interface MechanismFactory
{
  /** The name types that the mechanism takes. */
  Oid[] getNameTypes();

  /**
   * GSSNameImpl uses the text form for string names and when it converts a name between
   * mechanisms.
   */
  GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

  /**
   * For exported names it receives only the inner name bytes, with the name type still
   * NT_EXPORT_NAME.
   */
  GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

  /** A null name asks for the default principal. */
  GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                        int acceptLifetime, int usage)
    throws GSSException;

  /** An initiator's context; a null credential asks for the default one. */
  GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
                                    int lifetime)
    throws GSSException;

  /** An acceptor's context; a null credential accepts for any target. */
  GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

  GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext wrapper)
    throws GSSException;

  /** A context imported from GSSContextSpi.export(). */
  GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
