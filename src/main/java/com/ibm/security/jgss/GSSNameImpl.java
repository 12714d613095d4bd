/*
 * Holds either the caller's raw name (text or bytes plus a name type) or a mechanism element, and
 * converts between them through the manager. getElement reuses the stored element when the
 * mechanism matches. Otherwise it rebuilds the name from the element's text and type, or from the
 * raw form. Comparison and canonicalization rest on that conversion. Export needs an element and
 * writes RFC 2743's exported name token, which the byte constructor reads back.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A name. It is a mechanism name (MN) once it holds a mechanism's element;
 * until then it keeps the text or bytes and the name type it was given.
 */
public class GSSNameImpl implements GSSName
{
  /** RFC 2743's deprecated host-based service name type, 1.3.6.1.5.6.2. */
  public static Oid NT_HOSTBASED_SERVICE_ALT;

  /**
   * A bad OID here fails class initialization instead of leaving the field null.
   */
  static
  {
    try
    {
      NT_HOSTBASED_SERVICE_ALT = new Oid("1.3.6.1.5.6.2");
    }
    catch (GSSException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  // the token identifier of RFC 2743 section 3.2's exported name
  private static final int EXPORT_TOKEN_ID = 0x0401;

  private final GSSManagerImpl mgr;
  private String nameStr;
  /**
   * The raw constructors set exactly one of nameStr and nameBytes; both stay null when the name is
   * built from an element.
   */
  private byte[] nameBytes;
  private Oid nameType;
  private GSSNameSpi element;

  public GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType)
    throws GSSException
  {
    this(mgr, name, nameType, null);
  }

  public GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType, Oid mech)
    throws GSSException
  {
    this.mgr = mgr;
    this.nameStr = name;
    this.nameType = nameType;
    if (mech != null)
      element = mgr.createNameElement(name, nameType, mech);
  }

  public GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType)
    throws GSSException
  {
    this(mgr, name, nameType, null);
  }

  public GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType, Oid mech)
    throws GSSException
  {
    this.mgr = mgr;
    this.nameBytes = name;
    this.nameType = nameType;
    // For an exported name, the OID inside the token replaces the given mech, and only the inner
    // name bytes go to the mechanism. nameBytes still holds the whole token.
    if (GSSName.NT_EXPORT_NAME.equals(nameType))
    {
      // TOK_ID, OID length, OID, name length, name
      try
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(name));
        if (in.readUnsignedShort() != EXPORT_TOKEN_ID)
          throw new GSSException(GSSException.BAD_NAME);
        // The OID length is skipped, because new Oid(in) reads the OID's DER, which carries its
        // own length.
        in.readUnsignedShort();
        mech = new Oid(in);
        // A negative length, or a token shorter than it claims, ends in BAD_NAME through the catch
        // below.
        name = new byte[in.readInt()];
        in.readFully(name);
      }
      catch (IOException | NegativeArraySizeException e)
      {
        throw new GSSException(GSSException.BAD_NAME);
      }
    }
    if (mech != null)
      element = mgr.createNameElement(name, nameType, mech);
  }

  public GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi element)
  {
    this.mgr = mgr;
    this.element = element;
  }

  /** The mechanism's element for this name. */
  GSSNameSpi getElement(Oid mech) throws GSSException
  {
    if (element != null)
      return element.getMechanism().equals(mech) ? element
        : mgr.createNameElement(element.toString(), element.getStringNameType(), mech);
    return nameStr != null ? mgr.createNameElement(nameStr, nameType, mech)
      : mgr.createNameElement(nameBytes, nameType, mech);
  }

  public boolean equals(GSSName other) throws GSSException
  {
    GSSNameImpl that = (GSSNameImpl) other;
    // Two raw names compare by text and name type without asking any mechanism.
    if (element == null && that.element == null)
      return toString().equals(that.toString())
        && Objects.equals(nameType, that.nameType);
    // Otherwise both sides are converted to the mechanism of this name's element, or of the
    // other's if this one has none, and the elements' own equals decides.
    Oid mech = (element != null ? element : that.element).getMechanism();
    return getElement(mech).equals(that.getElement(mech));
  }

  public boolean equals(Object other)
  {
    try
    {
      // A failed conversion counts as not equal instead of propagating.
      return other instanceof GSSNameImpl && equals((GSSName) other);
    }
    catch (GSSException e)
    {
      return false;
    }
  }

  // a name and a mechanism name of another text may be equal, so all hash alike
  public int hashCode()
  {
    return 1;
  }

  public GSSName canonicalize(Oid mech) throws GSSException
  {
    return new GSSNameImpl(mgr, getElement(mech));
  }

  public byte[] export() throws GSSException
  {
    if (element == null)
      throw new GSSException(GSSException.NAME_NOT_MN);
    // The token is 0x0401 in two bytes, the OID DER's length in two bytes, the DER, the name's
    // length in four bytes, then the mechanism's name bytes, all big-endian as DataOutputStream
    // writes them.
    byte[] oid = element.getMechanism().getDER();
    byte[] name = element.export();
    ByteArrayOutputStream token = new ByteArrayOutputStream();
    try
    {
      DataOutputStream out = new DataOutputStream(token);
      out.writeShort(EXPORT_TOKEN_ID);
      out.writeShort(oid.length);
      out.write(oid);
      out.writeInt(name.length);
      out.write(name);
    }
    catch (IOException e)
    {
      throw new GSSException(GSSException.FAILURE, -1, e.toString());
    }
    return token.toByteArray();
  }

  public String toString()
  {
    if (element != null)
      return element.toString();
    // Bytes are decoded with the platform default charset.
    return nameStr != null ? nameStr : new String(nameBytes);
  }

  public Oid getStringNameType()
  {
    return element != null ? element.getStringNameType() : nameType;
  }

  public boolean isAnonymous()
  {
    return GSSName.NT_ANONYMOUS.equals(getStringNameType());
  }

  public boolean isMN()
  {
    return element != null;
  }
}
