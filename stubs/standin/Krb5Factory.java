package standin;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Stand-in for a Kerberos V5 mechanism's factory (see Krb5Provider): its
 * names are user names and host-based service names.
 */
public class Krb5Factory implements MechanismFactory
{
  public Oid[] getNameTypes()
  {
    return new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE,
                       GSSName.NT_EXPORT_NAME };
  }

  public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException
  {
    if (nameType == null)
      nameType = GSSName.NT_USER_NAME;
    // Only user and host-based service names pass; the Kerberos principal name type, which a real
    // Kerberos mechanism accepts, throws BAD_NAMETYPE here.
    if (!nameType.equals(GSSName.NT_USER_NAME)
        && !nameType.equals(GSSName.NT_HOSTBASED_SERVICE))
      throw new GSSException(GSSException.BAD_NAMETYPE);
    return new Krb5Name(name, nameType);
  }

  // an exported name holds the principal, a user name
  public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException
  {
    return getNameElement(new String(name, StandardCharsets.UTF_8),
                          GSSName.NT_EXPORT_NAME.equals(nameType)
                          ? GSSName.NT_USER_NAME : nameType);
  }

  public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                               int acceptLifetime, int usage)
  {
    return new Krb5Credential((Krb5Name) name, initLifetime, acceptLifetime, usage);
  }

  public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
                                           int lifetime)
  {
    return new Krb5Context((Krb5Name) peer, (Krb5Credential) cred, lifetime);
  }

  public GSSContextSpi getMechanismContext(GSSCredentialSpi cred)
  {
    return new Krb5Context((Krb5Credential) cred);
  }

  public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext wrapper)
  {
    return getMechanismContext(cred);
  }

  public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException
  {
    Krb5Context context = new Krb5Context((Krb5Credential) null);
    context.read(exportedContext);
    return context;
  }
}
