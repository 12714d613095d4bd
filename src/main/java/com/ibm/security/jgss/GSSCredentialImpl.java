/*
 * Holds a list of per-mechanism credential elements, at most one per mechanism OID, and answers
 * GSSCredential queries from them. The manager makes each element from the name's element for that
 * mechanism, or from null, which asks for the default principal. Queries about one mechanism go
 * through getElement and throw NO_CRED when it is missing. Whole-credential queries throw NO_CRED
 * once the list is empty, as after dispose.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential: an element of each of its mechanisms.
 */
public class GSSCredentialImpl implements GSSCredential
{
  private final GSSManagerImpl mgr;
  /**
   * Kept in insertion order; the first element supplies getName().
   */
  private final List<GSSCredentialSpi> elements = new ArrayList<>();

  /** The default principal's credential of the default, Kerberos, mechanism. */
  public GSSCredentialImpl(GSSManagerImpl mgr, int usage) throws GSSException
  {
    this(mgr, null, DEFAULT_LIFETIME, (Oid) null, usage);
  }

  public GSSCredentialImpl(GSSManagerImpl mgr, GSSName name, int lifetime,
                           Oid mech, int usage)
    throws GSSException
  {
    this(mgr, name, lifetime,
         new Oid[] { mech != null ? mech : GSSManagerImpl.getKrb5Mech() }, usage);
  }

  public GSSCredentialImpl(GSSManagerImpl mgr, GSSName name, int lifetime,
                           Oid[] mechs, int usage)
    throws GSSException
  {
    this.mgr = mgr;
    if (mechs == null)
      mechs = new Oid[] { GSSManagerImpl.getKrb5Mech() };
    // A repeated OID in mechs makes add throw DUPLICATE_ELEMENT. The single lifetime serves as
    // both the init and the accept lifetime.
    for (Oid mech : mechs)
      add(name, lifetime, lifetime, mech, usage);
  }

  /**
   * Wraps one existing element without asking any mechanism.
   */
  public GSSCredentialImpl(GSSManagerImpl mgr, GSSCredentialSpi element)
  {
    this.mgr = mgr;
    elements.add(element);
  }

  /**
   * Linear search by OID equality; it returns null when absent, where getElement throws.
   */
  private GSSCredentialSpi find(Oid mech)
  {
    for (GSSCredentialSpi e : elements)
    {
      if (e.getMechanism().equals(mech))
        return e;
    }
    return null;
  }

  /** The element of the mechanism, or GSSException NO_CRED. */
  GSSCredentialSpi getElement(Oid mech) throws GSSException
  {
    GSSCredentialSpi e = find(mech);
    if (e == null)
      throw new GSSException(GSSException.NO_CRED);
    return e;
  }

  private List<GSSCredentialSpi> elements() throws GSSException
  {
    if (elements.isEmpty())
      throw new GSSException(GSSException.NO_CRED);
    return elements;
  }

  public void dispose()
  {
    elements.clear();
  }

  public GSSName getName() throws GSSException
  {
    return mgr.createName(elements().get(0).getName());
  }

  public GSSName getName(Oid mech) throws GSSException
  {
    return mgr.createName(getElement(mech).getName());
  }

  public int getRemainingLifetime() throws GSSException
  {
    // The minimum over each element's lifetime for every use it allows; an INITIATE_AND_ACCEPT
    // element counts both. An initiate-only element at 3600 and an accept-only one at 600 give
    // 600.
    int lifetime = INDEFINITE_LIFETIME;
    for (GSSCredentialSpi e : elements())
    {
      if (e.getUsage() != ACCEPT_ONLY)
        lifetime = Math.min(lifetime, e.getInitLifetime());
      if (e.getUsage() != INITIATE_ONLY)
        lifetime = Math.min(lifetime, e.getAcceptLifetime());
    }
    return lifetime;
  }

  public int getRemainingInitLifetime(Oid mech) throws GSSException
  {
    return getElement(mech).getInitLifetime();
  }

  public int getRemainingAcceptLifetime(Oid mech) throws GSSException
  {
    return getElement(mech).getAcceptLifetime();
  }

  public int getUsage() throws GSSException
  {
    // Usage is the union over all elements: one INITIATE_ONLY and one ACCEPT_ONLY element give
    // INITIATE_AND_ACCEPT.
    boolean initiate = false;
    boolean accept = false;
    for (GSSCredentialSpi e : elements())
    {
      initiate |= e.getUsage() != ACCEPT_ONLY;
      accept |= e.getUsage() != INITIATE_ONLY;
    }
    return initiate && accept ? INITIATE_AND_ACCEPT
      : initiate ? INITIATE_ONLY : ACCEPT_ONLY;
  }

  public int getUsage(Oid mech) throws GSSException
  {
    return getElement(mech).getUsage();
  }

  public Oid[] getMechs() throws GSSException
  {
    // elements() is called for its empty check; the loop then reads the field directly.
    Oid[] mechs = new Oid[elements().size()];
    for (int i = 0; i < mechs.length; i++)
      mechs[i] = elements.get(i).getMechanism();
    return mechs;
  }

  public void add(GSSName name, int initLifetime, int acceptLifetime,
                  Oid mech, int usage)
    throws GSSException
  {
    // This check keeps at most one element per mechanism, which find and getElement rely on.
    if (find(mech) != null)
      throw new GSSException(GSSException.DUPLICATE_ELEMENT);
    elements.add(mgr.createMechCredential
                 (name == null ? null : ((GSSNameImpl) name).getElement(mech),
                  initLifetime, acceptLifetime, usage, mech));
  }
}
