/*
 * Keeps a name's text and type; its principal never gets a realm and login uses user.name, whereas
 * real Kerberos uses realm-qualified principals from its ticket cache.
 */
package standin;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Stand-in for a Kerberos V5 mechanism's name (see Krb5Provider): it keeps
 * the given text and type; its principal, which equality compares and
 * export carries, writes a host-based service@host as service/host.
 */
class Krb5Name implements GSSNameSpi
{
  private final String name;
  private final Oid type;

  Krb5Name(String name, Oid type)
  {
    this.name = name;
    this.type = type;
  }

  /** The login's name, for credentials given none. */
  static Krb5Name login()
  {
    return new Krb5Name(System.getProperty("user.name"), GSSName.NT_USER_NAME);
  }

  String principal()
  {
    return type.equals(GSSName.NT_HOSTBASED_SERVICE) ? name.replace('@', '/') : name;
  }

  public Oid getMechanism()
  {
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  public Oid getStringNameType()
  {
    return type;
  }

  public byte[] export()
  {
    return principal().getBytes(StandardCharsets.UTF_8);
  }

  public boolean equals(Object other)
  {
    return other instanceof Krb5Name
      && principal().equals(((Krb5Name) other).principal());
  }

  public int hashCode()
  {
    return principal().hashCode();
  }

  public String toString()
  {
    return name;
  }
}
