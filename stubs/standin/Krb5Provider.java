package standin;

import com.ibm.security.jgss.GSSManagerImpl;

import java.security.Provider;

/**
 * Stand-in for a Kerberos V5 GSS-API mechanism (RFC 1964), which this code
 * does not hold: a security provider that names Krb5Factory as the factory
 * of GSSManagerImpl.MECH_TYPE_KRB5. It has no KDC, tickets or keys.
 */
public class Krb5Provider extends Provider
{
  public Krb5Provider()
  {
    super("Krb5StandIn", "1.0", "Stand-in Kerberos V5 GSS-API mechanism");
    put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + GSSManagerImpl.MECH_TYPE_KRB5,
        Krb5Factory.class.getName());
  }
}
