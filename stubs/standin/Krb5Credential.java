/*
 * Keeps a credential's name, usage and lifetimes without tickets; a default lifetime reads as
 * indefinite here, whereas real Kerberos reports the ticket's remaining time.
 */
package standin;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.Oid;

/**
 * Stand-in for a Kerberos V5 mechanism's credential (see Krb5Provider): it
 * keeps its name, usage and lifetimes; with no name given it is the
 * login's, and an acceptor that has no name given accepts for any target.
 */
class Krb5Credential implements GSSCredentialSpi
{
  final Krb5Name name;
  private final int initLifetime;
  private final int acceptLifetime;
  private final int usage;

  Krb5Credential(Krb5Name name, int initLifetime, int acceptLifetime, int usage)
  {
    this.name = name;
    this.initLifetime = usage == GSSCredential.ACCEPT_ONLY ? 0 : lifetime(initLifetime);
    this.acceptLifetime = usage == GSSCredential.INITIATE_ONLY ? 0 : lifetime(acceptLifetime);
    this.usage = usage;
  }

  static int lifetime(int lifetime)
  {
    return lifetime == GSSCredential.DEFAULT_LIFETIME
      ? GSSCredential.INDEFINITE_LIFETIME : lifetime;
  }

  public Oid getMechanism()
  {
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  public Krb5Name getName()
  {
    return name != null ? name : Krb5Name.login();
  }

  public int getUsage()
  {
    return usage;
  }

  public int getInitLifetime()
  {
    return initLifetime;
  }

  public int getAcceptLifetime()
  {
    return acceptLifetime;
  }
}
