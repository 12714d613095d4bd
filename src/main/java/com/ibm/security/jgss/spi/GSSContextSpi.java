/*
 * The contract a mechanism context fulfils for GSSContextImpl. GSSContextImpl does the framing,
 * the copying of arguments and the stream handling, so every method here works on whole byte
 * arrays. Flag and lifetime requests come before the first initSecContext.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. Tokens are the mechanism's own: the
 * caller frames the initiator's first one (RFC 2743 section 3.1).
 */
public interface GSSContextSpi
{
  // the context flags, as RFC 2744 numbers them
  int DELEG = 1;
  /**
   * Each flag is its own bit, so flags can be combined in one int mask.
   */
  int MUTUAL = 2;
  int REPLAY = 4;
  int SEQUENCE = 8;
  int CONF = 16;
  int INTEG = 32;
  int ANON = 64;
  int PROT_READY = 128;
  int TRANS = 256;

  /** Asks for a flag before the context is established. */
  void requestFlag(int flag, boolean state) throws GSSException;

  /** Whether a flag is requested or, once established, in force. */
  boolean getFlag(int flag);

  /**
   * GSSContextImpl calls this only on an initiator that has not started.
   */
  void requestLifetime(int lifetime) throws GSSException;

  /**
   * GSSContextImpl calls this when a binding is set on an existing context, and right after an
   * acceptor context is created from its first token.
   */
  void setChannelBinding(ChannelBinding binding) throws GSSException;

  /** The next token to send, or null; inToken is null at the start. */
  byte[] initSecContext(byte[] inToken) throws GSSException;

  /** The token to send back, or null. */
  byte[] acceptSecContext(byte[] inToken) throws GSSException;

  boolean isEstablished();

  boolean isInitiator();

  int getLifetime();

  /**
   * Needed before establishment, because the initiator's first token is framed with this OID.
   */
  Oid getMech();

  GSSNameSpi getSrcName() throws GSSException;

  GSSNameSpi getTargName() throws GSSException;

  /** The delegated credential, or null. */
  GSSCredentialSpi getDelegCred() throws GSSException;

  int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

  byte[] wrap(byte[] message, MessageProp prop) throws GSSException;

  byte[] unwrap(byte[] token, MessageProp prop) throws GSSException;

  byte[] getMIC(byte[] message, MessageProp prop) throws GSSException;

  void verifyMIC(byte[] token, byte[] message, MessageProp prop) throws GSSException;

  /** The context's state, for MechanismFactory.getMechanismContext(byte[]). */
  byte[] export() throws GSSException;
}
