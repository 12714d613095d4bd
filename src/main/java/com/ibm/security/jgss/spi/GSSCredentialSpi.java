/*
 * The per-mechanism credential that GSSCredentialImpl groups and queries for its usage and
 * remaining lifetimes.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.Oid;

/**
 * A mechanism's credential.
 */
public interface GSSCredentialSpi
{
  /**
   * GSSCredentialImpl finds elements by comparing this OID with equals.
   */
  Oid getMechanism();

  GSSNameSpi getName();

  /** GSSCredential.INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT. */
  int getUsage();

  /** Remaining seconds, 0 when the credential cannot initiate. */
  int getInitLifetime();

  /** Remaining seconds, 0 when the credential cannot accept. */
  int getAcceptLifetime();
}
