/*
 * Resolves a mechanism OID to a new MechanismFactory. It scans providers in a fixed order and
 * takes the first that lists the mechanism and yields a loadable MechanismFactory class. Installed
 * providers are read again on every lookup, so later changes take effect. Factories are never
 * cached, so each lookup builds a new instance. getMechs and getMechsForName build on getFactory.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl serves. A provider serves a mechanism when
 * its property GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's OID names a
 * MechanismFactory class. Those given to addProviderAtFront come first, the
 * latest first, then the installed security providers, then those given to
 * addProviderAtEnd. A provider given with a null mechanism serves all that
 * it lists.
 */
class MechanismList
{
  /**
   * addFirst makes the latest addProviderAtFront call win over earlier ones.
   */
  private final LinkedList<Map.Entry<Provider, Oid>> front = new LinkedList<>();
  private final List<Map.Entry<Provider, Oid>> end = new ArrayList<>();

  MechanismList(GSSCaller caller)
  {
  }

  private List<Map.Entry<Provider, Oid>> entries()
  {
    List<Map.Entry<Provider, Oid>> all = new ArrayList<>(front);
    // Installed providers carry no mechanism restriction.
    for (Provider p : Security.getProviders())
      all.add(new AbstractMap.SimpleEntry<Provider, Oid>(p, null));
    all.addAll(end);
    return all;
  }

  /** The provider's factory for the mechanism, or null. */
  private static MechanismFactory factory(Provider p, Oid mech)
  {
    String name =
      p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
    if (name == null)
      return null;
    try
    {
      // The class is loaded through the provider's own class loader without being initialized, and
      // it needs a no-argument constructor.
      Class<?> c = Class.forName(name, false, p.getClass().getClassLoader());
      if (MechanismFactory.class.isAssignableFrom(c))
        return (MechanismFactory) c.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e)
    {
      // not a mechanism of this manager's kind
    }
    // A class that fails to load or construct, or is not a MechanismFactory, gives null, so the
    // search moves on to the next provider.
    return null;
  }

  MechanismFactory getFactory(Oid mech)
  {
    for (Map.Entry<Provider, Oid> e : entries())
    {
      // A provider registered for one mechanism is skipped for all others: a front entry for X is
      // never asked about Y, even if it lists Y.
      if (e.getValue() == null || e.getValue().equals(mech))
      {
        MechanismFactory f = factory(e.getKey(), mech);
        if (f != null)
          return f;
      }
    }
    return null;
  }

  Oid[] getMechs()
  {
    // The LinkedHashSet drops mechanisms listed by several providers and keeps the order in which
    // they first appear.
    Set<Oid> mechs = new LinkedHashSet<>();
    for (Map.Entry<Provider, Oid> e : entries())
    {
      for (String key : e.getKey().stringPropertyNames())
      {
        if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
          continue;
        try
        {
          Oid mech =
            new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
          // A key counts only if getFactory builds a factory for it, possibly from a provider
          // other than the one listing it.
          if (getFactory(mech) != null)
            mechs.add(mech);
        }
        catch (GSSException ex)
        {
          // not an OID
        }
      }
    }
    return mechs.toArray(new Oid[0]);
  }

  /** The mechanisms that take the name type. */
  Oid[] getMechsForName(Oid nameType)
  {
    List<Oid> mechs = new ArrayList<>();
    for (Oid mech : getMechs())
    {
      if (Arrays.asList(getFactory(mech).getNameTypes()).contains(nameType))
        mechs.add(mech);
    }
    return mechs.toArray(new Oid[0]);
  }

  void addProviderAtFront(Provider p, Oid mech)
  {
    front.addFirst(new AbstractMap.SimpleEntry<>(p, mech));
  }

  void addProviderAtEnd(Provider p, Oid mech)
  {
    end.add(new AbstractMap.SimpleEntry<>(p, mech));
  }

  /** The name types of the mechanism. */
  Oid[] getNamesForMech(Oid mech) throws GSSException
  {
    MechanismFactory f = getFactory(mech);
    if (f == null)
      throw new GSSException(GSSException.BAD_MECH);
    return f.getNameTypes();
  }
}
