/*
 * Puts a mechanism's GSSContextSpi behind the GSSContext API. Each offset/length slice is copied
 * before it is passed down, and each stream call becomes a whole-array call. An initiator gets its
 * mechanism context at construction. An acceptor starts with only a credential and builds its
 * mechanism context from the OID in its first token, then applies any channel binding set earlier.
 * Calls that go through context() throw NO_CONTEXT while no mechanism context exists, while the
 * flag and state getters answer false or 0 instead.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context. Its mechanism's context does the work; this one puts
 * RFC 2743 section 3.1's framing, which names the mechanism, on the
 * initiator's first token, and the acceptor finds the mechanism from it.
 */
public class GSSContextImpl implements GSSContext
{
  // the tag of RFC 2743 section 3.1's framing
  private static final int FRAME_TAG = 0x60;

  /**
   * Creates mechanism contexts and turns mechanism names and credentials back into GSSName and
   * GSSCredential objects.
   */
  private final GSSManagerImpl mgr;
  /**
   * Null for an acceptor until its first token, and for any context after dispose or export.
   */
  private GSSContextSpi spi;
  /**
   * Set only by the acceptor constructor. When it is null, the acceptor's mechanism context is
   * created with a null credential element, which MechanismFactory documents as accepting for any
   * target.
   */
  private GSSCredentialImpl acceptorCred;
  /**
   * Kept so that a binding set before the acceptor's first token can be applied once its mechanism
   * context exists.
   */
  private ChannelBinding binding;
  /**
   * Set by the first initSecContext and by import. After that, flag and lifetime requests are
   * ignored, and only that first initSecContext frames its token.
   */
  private boolean started;

  /**
   * A null mech means Kerberos. The peer name and the optional credential are reduced to their
   * elements for that mechanism, and getElement throws NO_CRED if the credential lacks it.
   */
  public GSSContextImpl(GSSManagerImpl mgr, GSSName peer, Oid mech,
                        GSSCredential myCred, int lifetime)
    throws GSSException
  {
    this.mgr = mgr;
    if (mech == null)
      mech = GSSManagerImpl.getKrb5Mech();
    spi = mgr.createMechContext
      (((GSSNameImpl) peer).getElement(mech),
       myCred == null ? null : ((GSSCredentialImpl) myCred).getElement(mech),
       lifetime, mech);
  }

  public GSSContextImpl(GSSManagerImpl mgr, GSSCredential myCred)
  {
    this.mgr = mgr;
    this.acceptorCred = (GSSCredentialImpl) myCred;
  }

  /**
   * Reads what export() wrote: a DER OID, then the mechanism's state as all remaining bytes. The
   * context counts as started.
   */
  public GSSContextImpl(GSSManagerImpl mgr, byte[] interProcessToken)
    throws GSSException
  {
    this.mgr = mgr;
    ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
    Oid mech = new Oid(in);
    spi = mgr.createMechContext(in.readAllBytes(), mech);
    started = true;
  }

  private GSSContextSpi context() throws GSSException
  {
    if (spi == null)
      throw new GSSException(GSSException.NO_CONTEXT);
    return spi;
  }

  /**
   * Reads to the end of the stream, so each stream call expects exactly one token and waits until
   * the stream ends. IO errors become FAILURE.
   */
  private static byte[] read(InputStream in) throws GSSException
  {
    try
    {
      return in.readAllBytes();
    }
    catch (IOException e)
    {
      throw new GSSException(GSSException.FAILURE, -1, e.toString());
    }
  }

  private static void write(OutputStream out, byte[] data) throws GSSException
  {
    try
    {
      out.write(data);
      out.flush();
    }
    catch (IOException e)
    {
      throw new GSSException(GSSException.FAILURE, -1, e.toString());
    }
  }

  public byte[] initSecContext(byte[] inputBuf, int offset, int len)
    throws GSSException
  {
    // first is taken before started changes, so only the initiator's first output is framed. A
    // null buffer passes down as null.
    boolean first = !started;
    started = true;
    byte[] token = context().initSecContext
      (inputBuf == null ? null : Arrays.copyOfRange(inputBuf, offset, offset + len));
    if (!first || token == null)
      return token;
    // The framed token is tag 0x60, then a DER length covering the OID and the token, then the
    // mechanism OID's DER, then the mechanism's token.
    byte[] oid = getMech().getDER();
    int length = oid.length + token.length;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(FRAME_TAG);
    // In the short form, one byte holds any length up to 127.
    if (length < 0x80)
      out.write(length);
    else
    {
      // n = (39 - leading zeros) / 8 is the byte count of length. For 300 (0x12C, 23 leading
      // zeros), n = 2 and the header is 60 82 01 2C. For 128, n = 1 and the header is 60 81 80.
      int bytes = (39 - Integer.numberOfLeadingZeros(length)) / 8;
      out.write(0x80 | bytes);
      // out.write keeps only the low eight bits, so shifting by 8*i emits the bytes most
      // significant first.
      for (int i = bytes - 1; i >= 0; i--)
        out.write(length >>> (8 * i));
    }
    out.writeBytes(oid);
    out.writeBytes(token);
    return out.toByteArray();
  }

  /**
   * Returns the number of bytes written, or 0 when the mechanism has nothing to send.
   */
  public int initSecContext(InputStream inStream, OutputStream outStream)
    throws GSSException
  {
    byte[] in = read(inStream);
    byte[] token = initSecContext(in, 0, in.length);
    if (token == null)
      return 0;
    write(outStream, token);
    return token.length;
  }

  public byte[] acceptSecContext(byte[] inToken, int offset, int len)
    throws GSSException
  {
    byte[] token = Arrays.copyOfRange(inToken, offset, offset + len);
    // Only the first token is framed. With no mechanism context yet, the header is parsed, the
    // mechanism is built from its OID, and only the bytes after the OID reach the mechanism.
    if (spi == null)
    {
      ByteArrayInputStream in = new ByteArrayInputStream(token);
      if (in.read() != FRAME_TAG)
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
      // The length's value is not used. For the long form only its length bytes are skipped, and
      // everything after the OID is taken as the mechanism token.
      int length = in.read();
      if (length >= 0x80)
        in.skip(length & 0x7f);
      Oid mech = new Oid(in);
      // A non-null credential must hold an element of the token's mechanism, or getElement throws
      // NO_CRED.
      spi = mgr.createMechContext
        (acceptorCred == null ? null : acceptorCred.getElement(mech), mech);
      if (binding != null)
        spi.setChannelBinding(binding);
      token = in.readAllBytes();
    }
    // Later tokens reach the mechanism unchanged.
    return spi.acceptSecContext(token);
  }

  public void acceptSecContext(InputStream inStream, OutputStream outStream)
    throws GSSException
  {
    byte[] in = read(inStream);
    byte[] token = acceptSecContext(in, 0, in.length);
    if (token != null)
      write(outStream, token);
  }

  public boolean isEstablished()
  {
    return spi != null && spi.isEstablished();
  }

  /**
   * After this, calls that need the mechanism context throw NO_CONTEXT.
   */
  public void dispose()
  {
    spi = null;
  }

  public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
    throws GSSException
  {
    return context().getWrapSizeLimit(qop, confReq, maxTokenSize);
  }

  public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    return context().wrap(Arrays.copyOfRange(inBuf, offset, offset + len), msgProp);
  }

  public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    write(outStream, context().wrap(read(inStream), msgProp));
  }

  public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    return context().unwrap(Arrays.copyOfRange(inBuf, offset, offset + len), msgProp);
  }

  public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    write(outStream, context().unwrap(read(inStream), msgProp));
  }

  public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    return context().getMIC(Arrays.copyOfRange(inMsg, offset, offset + len), msgProp);
  }

  public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    write(outStream, context().getMIC(read(inStream), msgProp));
  }

  public void verifyMIC(byte[] inToken, int tokOffset, int tokLen,
                        byte[] inMsg, int msgOffset, int msgLen,
                        MessageProp msgProp)
    throws GSSException
  {
    context().verifyMIC(Arrays.copyOfRange(inToken, tokOffset, tokOffset + tokLen),
                        Arrays.copyOfRange(inMsg, msgOffset, msgOffset + msgLen),
                        msgProp);
  }

  public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
    throws GSSException
  {
    context().verifyMIC(read(tokStream), read(msgStream), msgProp);
  }

  /** The mechanism's OID, then its context's state; this context ends. */
  public byte[] export() throws GSSException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The OID's DER carries its own length, which lets the import constructor read it with new
    // Oid(in) and take all remaining bytes as the state.
    out.writeBytes(getMech().getDER());
    out.writeBytes(context().export());
    // Clearing spi ends this context, so a second export throws NO_CONTEXT from getMech.
    spi = null;
    return out.toByteArray();
  }

  // Flags are asked for by the initiator before its first token.
  private void request(int flag, boolean state) throws GSSException
  {
    // Requests on an acceptor, or on a started or disposed context, are ignored without error.
    if (isInitiator() && !started)
      spi.requestFlag(flag, state);
  }

  /**
   * False with no mechanism context. Otherwise it is the requested value before establishment and
   * the value in force after it.
   */
  private boolean flag(int flag)
  {
    return spi != null && spi.getFlag(flag);
  }

  public void requestMutualAuth(boolean state) throws GSSException
  {
    request(GSSContextSpi.MUTUAL, state);
  }

  public void requestReplayDet(boolean state) throws GSSException
  {
    request(GSSContextSpi.REPLAY, state);
  }

  public void requestSequenceDet(boolean state) throws GSSException
  {
    request(GSSContextSpi.SEQUENCE, state);
  }

  public void requestCredDeleg(boolean state) throws GSSException
  {
    request(GSSContextSpi.DELEG, state);
  }

  public void requestAnonymity(boolean state) throws GSSException
  {
    request(GSSContextSpi.ANON, state);
  }

  public void requestConf(boolean state) throws GSSException
  {
    request(GSSContextSpi.CONF, state);
  }

  public void requestInteg(boolean state) throws GSSException
  {
    request(GSSContextSpi.INTEG, state);
  }

  public void requestLifetime(int lifetime) throws GSSException
  {
    if (isInitiator() && !started)
      spi.requestLifetime(lifetime);
  }

  /**
   * The binding is stored even with no mechanism context yet, so an acceptor applies it when its
   * first token creates one.
   */
  public void setChannelBinding(ChannelBinding cb) throws GSSException
  {
    binding = cb;
    if (spi != null)
      spi.setChannelBinding(cb);
  }

  public boolean getCredDelegState()
  {
    return flag(GSSContextSpi.DELEG);
  }

  public boolean getMutualAuthState()
  {
    return flag(GSSContextSpi.MUTUAL);
  }

  public boolean getReplayDetState()
  {
    return flag(GSSContextSpi.REPLAY);
  }

  public boolean getSequenceDetState()
  {
    return flag(GSSContextSpi.SEQUENCE);
  }

  public boolean getAnonymityState()
  {
    return flag(GSSContextSpi.ANON);
  }

  public boolean isTransferable()
  {
    return flag(GSSContextSpi.TRANS);
  }

  public boolean isProtReady()
  {
    return flag(GSSContextSpi.PROT_READY);
  }

  public boolean getConfState()
  {
    return flag(GSSContextSpi.CONF);
  }

  public boolean getIntegState()
  {
    return flag(GSSContextSpi.INTEG);
  }

  public int getLifetime()
  {
    return spi == null ? 0 : spi.getLifetime();
  }

  public GSSName getSrcName() throws GSSException
  {
    return mgr.createName(context().getSrcName());
  }

  public GSSName getTargName() throws GSSException
  {
    return mgr.createName(context().getTargName());
  }

  public Oid getMech() throws GSSException
  {
    return context().getMech();
  }

  /**
   * A null from the mechanism means no delegated credential, and it is returned as null.
   */
  public GSSCredential getDelegCred() throws GSSException
  {
    GSSCredentialSpi cred = context().getDelegCred();
    return cred == null ? null : mgr.createCredentialImpl(cred);
  }

  /**
   * False without a mechanism context, so an acceptor before its first token and any disposed
   * context report false.
   */
  public boolean isInitiator()
  {
    return spi != null && spi.isInitiator();
  }
}
