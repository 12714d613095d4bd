package standin;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Stand-in for a Kerberos V5 mechanism's security context (see
 * Krb5Provider). The initiator's first token carries its state: both names,
 * the requested flags, the lifetime and the channel binding's data. An
 * acceptor with a named credential refuses a token for another target, and
 * answers with the token's digest when mutual authentication was asked for.
 * There is no key: wrap carries the message after its SHA-256 digest, with no
 * confidentiality, and a MIC is that digest. Export carries the state.
 */
class Krb5Context implements GSSContextSpi
{
  private static final int DIGEST_LENGTH = 32;

  private Krb5Name src;
  private Krb5Name targ;
  private Krb5Credential cred;
  private int flags = INTEG;
  private int lifetime;
  private byte[] binding = new byte[0];
  private byte[] firstToken;
  private boolean initiator;
  private boolean established;

  Krb5Context(Krb5Name peer, Krb5Credential cred, int lifetime)
  {
    this.src = cred == null ? Krb5Name.login() : cred.getName();
    this.targ = peer;
    this.lifetime = Krb5Credential.lifetime(lifetime);
    this.initiator = true;
  }

  Krb5Context(Krb5Credential cred)
  {
    this.cred = cred;
  }

  private static byte[] digest(byte[] data) throws GSSException
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new GSSException(GSSException.FAILURE, -1, e.toString());
    }
  }

  private byte[] state() throws GSSException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(src.toString());
      out.writeUTF(src.getStringNameType().toString());
      out.writeUTF(targ.toString());
      out.writeUTF(targ.getStringNameType().toString());
      out.writeInt(flags);
      out.writeInt(lifetime);
      out.writeBoolean(initiator);
      out.writeBoolean(established);
      out.writeInt(binding.length);
      out.write(binding);
    }
    catch (IOException e)
    {
      throw new GSSException(GSSException.FAILURE, -1, e.toString());
    }
    return bytes.toByteArray();
  }

  /** Takes the state that a first token or an exported context carries. */
  void read(byte[] token) throws GSSException
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(token));
      src = new Krb5Name(in.readUTF(), new Oid(in.readUTF()));
      targ = new Krb5Name(in.readUTF(), new Oid(in.readUTF()));
      flags = in.readInt();
      lifetime = in.readInt();
      initiator = in.readBoolean();
      established = in.readBoolean();
      byte[] received = new byte[in.readInt()];
      in.readFully(received);
      if (binding.length > 0 && !Arrays.equals(binding, received))
        throw new GSSException(GSSException.BAD_BINDINGS);
      binding = received;
    }
    catch (IOException | NegativeArraySizeException e)
    {
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
  }

  private void establish()
  {
    established = true;
    flags = (flags & ~(CONF | ANON)) | PROT_READY | TRANS;
  }

  public void requestFlag(int flag, boolean state)
  {
    flags = state ? flags | flag : flags & ~flag;
  }

  public boolean getFlag(int flag)
  {
    return (flags & flag) != 0;
  }

  public void requestLifetime(int lifetime)
  {
    this.lifetime = Krb5Credential.lifetime(lifetime);
  }

  public void setChannelBinding(ChannelBinding cb)
  {
    byte[] data = cb == null ? null : cb.getApplicationData();
    binding = data == null ? new byte[0] : data;
  }

  public byte[] initSecContext(byte[] inToken) throws GSSException
  {
    if (firstToken == null)
    {
      // The first token is this stub's serialized state; a Kerberos V5 initiator token under RFC
      // 4121 carries a token ID and an AP-REQ instead.
      firstToken = state();
      if (!getFlag(MUTUAL))
        establish();
      return firstToken;
    }
    if (!Arrays.equals(inToken, digest(firstToken)))
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    establish();
    return null;
  }

  public byte[] acceptSecContext(byte[] inToken) throws GSSException
  {
    read(inToken);
    if (cred != null && cred.name != null && !cred.name.equals(targ))
      throw new GSSException(GSSException.NO_CRED, -1,
                             "the token is for " + targ + ", not " + cred.name);
    initiator = false;
    establish();
    return getFlag(MUTUAL) ? digest(inToken) : null;
  }

  public boolean isEstablished()
  {
    return established;
  }

  public boolean isInitiator()
  {
    return initiator;
  }

  public int getLifetime()
  {
    return lifetime;
  }

  public Oid getMech()
  {
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  public Krb5Name getSrcName()
  {
    return src;
  }

  public Krb5Name getTargName()
  {
    return targ;
  }

  public Krb5Credential getDelegCred()
  {
    return !initiator && getFlag(DELEG)
      ? new Krb5Credential(src, 0, 0, GSSCredential.INITIATE_ONLY) : null;
  }

  public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
  {
    return Math.max(0, maxTokenSize - DIGEST_LENGTH);
  }

  private void check(MessageProp prop) throws GSSException
  {
    if (!established)
      throw new GSSException(GSSException.NO_CONTEXT);
    // Privacy is always set off, even when confidentiality was asked for; a Kerberos V5 mechanism
    // under RFC 4121 encrypts the wrap token in that case.
    prop.setQOP(0);
    prop.setPrivacy(false);
  }

  public byte[] wrap(byte[] message, MessageProp prop) throws GSSException
  {
    check(prop);
    ByteArrayOutputStream token = new ByteArrayOutputStream();
    token.writeBytes(digest(message));
    token.writeBytes(message);
    return token.toByteArray();
  }

  public byte[] unwrap(byte[] token, MessageProp prop) throws GSSException
  {
    check(prop);
    if (token.length < DIGEST_LENGTH)
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    byte[] message = Arrays.copyOfRange(token, DIGEST_LENGTH, token.length);
    verifyMIC(Arrays.copyOf(token, DIGEST_LENGTH), message, prop);
    return message;
  }

  public byte[] getMIC(byte[] message, MessageProp prop) throws GSSException
  {
    check(prop);
    // An unkeyed digest that any party can compute, whereas an RFC 4121 MIC is a checksum keyed
    // with the context's session key.
    return digest(message);
  }

  public void verifyMIC(byte[] token, byte[] message, MessageProp prop)
    throws GSSException
  {
    check(prop);
    if (!Arrays.equals(token, digest(message)))
      throw new GSSException(GSSException.BAD_MIC);
  }

  public byte[] export() throws GSSException
  {
    return state();
  }
}
