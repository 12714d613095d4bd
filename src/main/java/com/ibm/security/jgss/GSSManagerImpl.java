package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;

import org.ietf.jgss.GSSException;

public class GSSManagerImpl extends org.ietf.jgss.GSSManager 
{

  public static org.ietf.jgss.Oid MECH_TYPE_KRB5 = null;
  public static org.ietf.jgss.Oid MECH_TYPE_KRB5_RFC1510 = null;
  public static org.ietf.jgss.Oid MECH_TYPE_SPKM1 = null;
  public static org.ietf.jgss.Oid MECH_TYPE_SPKM2 = null;
  public static org.ietf.jgss.Oid MECH_TYPE_SPNEGO = null;
  private MechanismList mechanisms   = null;

  //property prefix
  public static final String GSS_PROVIDER_PROPERTY_PREFIX =
    "GssApiMechanism.";
  public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
    GSS_PROVIDER_PROPERTY_PREFIX.length();
  
  
  
  private static String[]
    strs = {

      /*[0]*/
      toStr(toChars("$\u001c(JY,\">\u0007_\u0000\u00005\u0010R;\u001b")),
      /*[1]*/
      toStr(toChars("7\u001d.\u0001")),
      /*[2]*/
      toStr(toChars("$\u001c(JY,\">\u0007_\r\u000e6\u0001")),
      /*[3]*/
      toStr(toChars("$\u001c(JY,\">\u0007_\u0000\u001d>\u0000R-\u001b2\u0005[")),
      /*[4]*/
      toStr(toChars("rAiJ\u000fw_uU\u0006pZnP\u0019rAiJ\u0005")),
      /*[5]*/
      toStr(toChars("rAhJ\u0001m^uQ\u0019vAjJ\u0006")),
      /*[6]*/
      toStr(toChars("rAhJ\u0001m^uQ\u0019vAi")),
      /*[7]*/
      toStr(toChars("rAhJ\u0002m^uQ\u0019q")),
      /*[8]*/
      toStr(toChars("rAhJ\u0001m^uQ\u0019vAjJ\u0005")),

    };
  
  static
  {
    try
    {
      MECH_TYPE_KRB5 =
        new org.ietf.jgss.Oid(strs[ 4 ]);
      MECH_TYPE_KRB5_RFC1510 =
        new org.ietf.jgss.Oid(strs[ 7 ]);

      MECH_TYPE_SPKM1 =
        new org.ietf.jgss.Oid(strs[ 5 ]);
      MECH_TYPE_SPKM2 =
        new org.ietf.jgss.Oid(strs[ 8 ]);

      MECH_TYPE_SPNEGO =
        new org.ietf.jgss.Oid(strs[ 6 ]);
    }
    catch (Exception e)
    {
      Debug debugLog =
        new Debug();
      debugLog.out(Debug.OPTS_CAT_CREDENTIAL,
                   toStr(toChars("\u0004<\u0008)V-\u000e<\u0001E\n\u0002+\u0008\rc\u000c:\nY,\u001b{\u0007E&\u000e/\u0001\u00177\u0007>DZ&\u000c3\u0005Y*\u001c6Dx\n+(^\u0017")) + e);
    }
  }
  
  
  public GSSManagerImpl(GSSCaller caller) throws org.ietf.jgss.GSSException
  {    
    mechanisms   = 
      new MechanismList(caller);
  }

  public GSSManagerImpl() throws org.ietf.jgss.GSSException
  {
    mechanisms   = 
      new MechanismList(GSSCaller.CALLER_UNKNOWN);
  }  
  
  public org.ietf.jgss.Oid[] getMechs()
  {
    return mechanisms.getMechs();
  }

  public org.ietf.jgss.Oid[] getMechsForName(org.ietf.jgss.Oid nametype)
  {
    // Treat the alternate host-based service name type as the standard one
    if(nametype != null && nametype.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_ALT))
    {
    	  nametype = org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE;
    }
    
      return mechanisms.getMechsForName(nametype);
  }

  public org.ietf.jgss.GSSName createName(String name, org.ietf.jgss.Oid nameType)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSNameImpl(this, name, nameType);
  }

  public org.ietf.jgss.GSSName createName(byte[] name, org.ietf.jgss.Oid nameType)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSNameImpl(this, name, nameType);
  }

  public org.ietf.jgss.GSSName createName(String name,
                                          org.ietf.jgss.Oid nameType,
                                          org.ietf.jgss.Oid mech)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSNameImpl(this, name, nameType, mech);
  }

  public org.ietf.jgss.GSSName createName(byte[] name,
                                          org.ietf.jgss.Oid nameType,
                                          org.ietf.jgss.Oid mech)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSNameImpl(this, name, nameType, mech);
  }

  public org.ietf.jgss.GSSCredential createCredential(int usage)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSCredentialImpl(this, usage);
  }

  public org.ietf.jgss.GSSCredential createCredential(org.ietf.jgss.GSSName aName,
                                                      int lifetime,
                                                      org.ietf.jgss.Oid mech,
                                                      int usage) 
    throws org.ietf.jgss.GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, 
                                 mech, usage);
  }

  public org.ietf.jgss.GSSCredential createCredential(org.ietf.jgss.GSSName aName,
                                                      int lifetime,
                                                      org.ietf.jgss.Oid[] mechs,
                                                      int usage) 
    throws org.ietf.jgss.GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, 
                                 mechs, usage);
  }

  public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSName peer,
                                                org.ietf.jgss.Oid mech,
                                                org.ietf.jgss.GSSCredential myCred,
                                                int lifetime) 
    throws org.ietf.jgss.GSSException
  {
    return new GSSContextImpl(this, peer, mech, myCred, lifetime);
  }

  public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSCredential myCred) 
    throws org.ietf.jgss.GSSException
  {
    return new GSSContextImpl(this, myCred);
  }

  public org.ietf.jgss.GSSContext createContext(byte[] interProcessToken) 
    throws org.ietf.jgss.GSSException 
  {
    return new GSSContextImpl(this, interProcessToken);
  }    
  
  public void addProviderAtFront(java.security.Provider p,
                                 org.ietf.jgss.Oid mech) 
    throws org.ietf.jgss.GSSException 
  {
    mechanisms.addProviderAtFront(p, mech);
  }

  public void addProviderAtEnd(java.security.Provider p,
                               org.ietf.jgss.Oid mech) 
    throws org.ietf.jgss.GSSException 
  {
    mechanisms.addProviderAtEnd(p, mech);
  }

  public static boolean useSubjectCredsOnly() 
  {
    String prop = AccessController.doPrivileged
      (new UseSubjectCredsOnlyAction());
    
    if (prop == null)
      return true;

    return (new Boolean(prop)).booleanValue();
  }

  // Returns the default Kerberos mechanism oid
  static final org.ietf.jgss.Oid getKrb5Mech()
  {
    return MECH_TYPE_KRB5;
  }
  
  MechanismFactory getFactory(org.ietf.jgss.Oid caller_mech) 
  {    
    return mechanisms.getFactory(caller_mech);
  }

  /*
   * Returns a mechanism specific GSSNameSpi object
   */
  GSSNameSpi createNameElement(String nameStr,
                               org.ietf.jgss.Oid nameType,
                               org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException
  {
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 2 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getNameElement(nameStr, nameType);
  }

  /*
   * Returns a mechanism specific GSSNameSpi object
   */
  GSSNameSpi createNameElement(byte[] name, org.ietf.jgss.Oid nameType, org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException 
  {
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 2 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getNameElement(name, nameType);

  }

  public GSSCredentialSpi createMechCredential(GSSNameSpi name,
                                               int initLifetime,
                                               int acceptLifetime,
                                               int usage,
                                               org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException
  {    
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 3 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getCredentialElement(name,
                                            initLifetime,
                                            acceptLifetime,
                                            usage);
  }

  public GSSContextSpi createMechContext(GSSNameSpi peer_name,
                                         GSSCredentialSpi mech_cred,
                                         int lifetime,
                                         org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException
  {
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 0 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getMechanismContext(peer_name,
                                           mech_cred,
                                           lifetime);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi mech_cred,
                                         org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException
  {
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 0 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getMechanismContext(mech_cred);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi myCred,
                                         org.ietf.jgss.Oid caller_mech,
                                         org.ietf.jgss.GSSContext gssContextWrapper)
    throws org.ietf.jgss.GSSException
  {
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 0 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getMechanismContext(myCred, gssContextWrapper);
  }

  public GSSContextSpi createMechContext(byte[] interProcessToken,
                                         org.ietf.jgss.Oid caller_mech)
    throws org.ietf.jgss.GSSException
  {    
    MechanismFactory mechFactory =
      getFactory(caller_mech);
      if (mechFactory == null)
      {
        I18NException.throwGSSException
        (GSSException.BAD_MECH,
         0,
         strs[ 0 ],
         new String[]{caller_mech.toString()});
      }
    
    return mechFactory.getMechanismContext(interProcessToken);
  }

  public com.ibm.security.jgss.GSSNameImpl createName
    (GSSNameSpi mech_name)
    throws org.ietf.jgss.GSSException 
  {
    return new GSSNameImpl( this, mech_name);
  }
  
  GSSCredentialImpl createCredentialImpl(GSSCredentialSpi credElement)
    throws GSSException 
  {
    return new GSSCredentialImpl(this, credElement);
  }
  
  public org.ietf.jgss.Oid[] getNamesForMech(org.ietf.jgss.Oid mech)
    throws org.ietf.jgss.GSSException 
  {
    return mechanisms.getNamesForMech(mech);
  }

  public static boolean useAllCreds() 
  {
    String prop = AccessController.doPrivileged
      (new UseAllCredsAction());
    
    if (prop != null)
    {
      if (strs[ 1 ].equalsIgnoreCase(prop))
        return true;
    }
    
    return false;
  }

  private static char[] toChars(String s) 
  {
    // Single-character strings carry one extra mask on their first character
    char r[] = s.toCharArray();
    if (r.length == 1)
      r[0] = (char)(r[0] ^ '7');
    return r;
  }

  private static String toStr(char[] c) 
  {
    char h[] = c;
    int i = 0;
    int i0 = h.length;
    while (i < i0) 
    {
      i0 = h.length;
      int k0 = h[i];
      switch(i%5) 
      {
        case 0: k0 ^= 'C'; break;
        case 1: k0 ^= 'o'; break;
        case 2: k0 ^= '['; break;
        case 3: k0 ^= 'd'; break;
        default: k0 ^= '7';
      }
      h[i++] = (char)k0;
    }
    String r1 = (new String(h)).intern();
    return r1;
  }
}
