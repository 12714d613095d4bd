/*
 * Exercises GSSManagerImpl with the standin Kerberos provider: providers supplying mechanisms and
 * name types, names and their export token, credential elements, context establishment and flags,
 * wrap and MIC tokens, context export, the OID constants, the two property switches and BAD_MECH
 * errors. Each test gets its own manager with Krb5Provider at the front for KRB5. establish drives
 * the token exchange until neither side answers, and contexts uses it to return an established
 * initiator and acceptor for echo@host.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;

import standin.Krb5Factory;
import standin.Krb5Provider;

public class GSSManagerImplTest
{
  private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;

  /**
   * An instance field, so the new test instance JUnit makes for each test gives every test a fresh
   * manager, and providers one test adds never reach another.
   */
  private final GSSManagerImpl manager = newManager();

  private static GSSManagerImpl newManager()
  {
    try
    {
      GSSManagerImpl m = new GSSManagerImpl();
      m.addProviderAtFront(new Krb5Provider(), KRB5);
      return m;
    }
    catch (GSSException e)
    {
      // Rethrown unchecked because a field initializer cannot throw the checked GSSException.
      throw new AssertionError(e);
    }
  }

  /** A factory that takes user names only, to tell which provider serves. */
  public static class UserNamesFactory extends Krb5Factory
  {
    /**
     * One name type instead of the standin's three, so getNamesForMech has length 1 exactly when
     * this factory serves KRB5.
     */
    public Oid[] getNameTypes()
    {
      return new Oid[] { GSSName.NT_USER_NAME };
    }
  }

  private static Provider provider(String factory)
  {
    // An anonymous subclass because Provider's constructors are protected; the one property maps
    // the KRB5 OID, under the manager's prefix, to a factory class name.
    Provider p = new Provider("Test", "1.0", "test") { };
    p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + KRB5, factory);
    return p;
  }

  private static void assertMajor(int major, ThrowingRunnable call)
  {
    // call::run adapts the local interface to JUnit's ThrowingRunnable; the major code is compared
    // once assertThrows has checked the exception type.
    assertEquals(major, assertThrows(GSSException.class, call::run).getMajor());
  }

  interface ThrowingRunnable
  {
    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions such as GSSException.
     */
    void run() throws Exception;
  }

  /** Runs the token exchange; returns the initiator's first token. */
  private static byte[] establish(GSSContext initiator, GSSContext acceptor) throws GSSException
  {
    // The initiator starts from an empty token, then each side answers the other's last token
    // until one returns null: one token without mutual authentication, two with it (the acceptor's
    // digest reply, which the initiator checks and answers with null).
    byte[] first = initiator.initSecContext(new byte[0], 0, 0);
    byte[] token = first;
    while (token != null)
    {
      token = acceptor.acceptSecContext(token, 0, token.length);
      if (token != null)
        token = initiator.initSecContext(token, 0, token.length);
    }
    assertTrue(initiator.isEstablished() && acceptor.isEstablished());
    return first;
  }

  private GSSContext[] contexts(boolean mutual) throws GSSException
  {
    GSSName service = manager.createName("echo@host", GSSName.NT_HOSTBASED_SERVICE);
    // Null mechanism and null credential leave both choices to the manager; the lifetime asked for
    // is 600.
    GSSContext initiator = manager.createContext(service, null, null, 600);
    initiator.requestMutualAuth(mutual);
    // An acceptor with no credential, which the standin lets accept a token for any target.
    GSSContext acceptor = manager.createContext((GSSCredential) null);
    establish(initiator, acceptor);
    return new GSSContext[] { initiator, acceptor };
  }

  @Test
  public void mechanismsComeFromProviders() throws Exception
  {
    // the JDK's own providers name factories of another kind: passed over
    assertFalse(Arrays.asList(new GSSManagerImpl().getMechs()).contains(KRB5));
    // Only the provider added at the front serves anything here, so KRB5 is the single mechanism.
    assertEquals(List.of(KRB5), Arrays.asList(manager.getMechs()));
    assertTrue(Arrays.asList(manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE)).contains(KRB5));
    // The alternate hostbased-service name type is served as well as the standard one, while an
    // anonymous name type is served by no mechanism.
    assertTrue(Arrays.asList(manager.getMechsForName(GSSNameImpl.NT_HOSTBASED_SERVICE_ALT)).contains(KRB5));
    assertEquals(0, manager.getMechsForName(GSSName.NT_ANONYMOUS).length);
    assertEquals(3, manager.getNamesForMech(KRB5).length);

    // the front wins, a class that is no factory is passed over, a null mechanism takes all
    manager.addProviderAtFront(provider(UserNamesFactory.class.getName()), null);
    manager.addProviderAtFront(provider("java.lang.String"), KRB5);
    // Front to back the list is now String, UserNamesFactory, Krb5Provider; String is no factory
    // and is skipped, so UserNamesFactory answers with its single type.
    assertArrayEquals(new Oid[] { GSSName.NT_USER_NAME }, manager.getNamesForMech(KRB5));
    GSSManagerImpl atEnd = new GSSManagerImpl();
    // Adding at the end of an empty list also works, and the null mechanism lets the standin
    // provider serve KRB5 with all three types.
    atEnd.addProviderAtEnd(new Krb5Provider(), null);
    assertEquals(3, atEnd.getNamesForMech(KRB5).length);
  }

  @Test
  public void namesCanonicalizeCompareAndExport() throws Exception
  {
    GSSName user = manager.createName("alice", GSSName.NT_USER_NAME);
    assertFalse(user.isMN());
    assertEquals("alice", user.toString());
    assertEquals(GSSName.NT_USER_NAME, user.getStringNameType());
    assertFalse(user.isAnonymous());
    assertMajor(GSSException.NAME_NOT_MN, user::export);

    GSSName mn = user.canonicalize(KRB5);
    assertTrue(mn.isMN());
    // Equality holds both ways between the mechanism name and the plain name it came from.
    assertTrue(mn.equals(user) && user.equals(mn));
    assertFalse(mn.equals(manager.createName("bob", GSSName.NT_USER_NAME)));

    // Passing a mechanism makes a mechanism name directly, so it can be exported without
    // canonicalize.
    GSSName service = manager.createName("echo@host".getBytes(), GSSName.NT_HOSTBASED_SERVICE, KRB5);
    byte[] token = service.export();
    // RFC 2743 section 3.2: 04 01, OID length, OID, name length, name
    byte[] oid = KRB5.getDER();
    // The OID length takes two big-endian bytes, 0 then the length, which assumes the KRB5 OID's
    // DER is under 256 bytes.
    assertArrayEquals(new byte[] { 4, 1, 0, (byte) oid.length }, Arrays.copyOf(token, 4));
    assertArrayEquals(oid, Arrays.copyOfRange(token, 4, 4 + oid.length));
    GSSName imported = manager.createName(token, GSSName.NT_EXPORT_NAME);
    assertTrue(imported.isMN());
    // The imported name equals the exported service name but not alice's mechanism name.
    assertEquals(service, imported);
    assertFalse(imported.equals(mn));
    // A token ID of 04 02 instead of 04 01 is refused as BAD_NAME.
    assertMajor(GSSException.BAD_NAME,
                () -> manager.createName(new byte[] { 4, 2, 0, 0 }, GSSName.NT_EXPORT_NAME));
  }

  @Test
  public void credentialsHoldNameUsageLifetimeAndMechanisms() throws Exception
  {
    GSSCredential login = manager.createCredential(GSSCredential.INITIATE_ONLY);
    // With no name given, the credential takes the user.name system property.
    assertEquals(System.getProperty("user.name"), login.getName().toString());
    assertEquals(GSSCredential.INITIATE_ONLY, login.getUsage());
    assertArrayEquals(new Oid[] { KRB5 }, login.getMechs());
    assertEquals(GSSCredential.INDEFINITE_LIFETIME, login.getRemainingLifetime());

    GSSName service = manager.createName("echo@host", GSSName.NT_HOSTBASED_SERVICE);
    GSSCredential cred = manager.createCredential(service, 300, new Oid[] { KRB5 },
                                                  GSSCredential.ACCEPT_ONLY);
    assertEquals(service, cred.getName(KRB5));
    assertEquals(300, cred.getRemainingLifetime());
    assertEquals(300, cred.getRemainingAcceptLifetime(KRB5));
    // An ACCEPT_ONLY element has an initiate lifetime of 0, while its accept lifetime is the 300
    // asked for.
    assertEquals(0, cred.getRemainingInitLifetime(KRB5));
    assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage(KRB5));
    // A second KRB5 element is refused even with another usage and other lifetimes: one element
    // per mechanism.
    assertMajor(GSSException.DUPLICATE_ELEMENT,
                () -> cred.add(service, 0, 0, KRB5, GSSCredential.INITIATE_ONLY));
    cred.dispose();
    assertMajor(GSSException.NO_CRED, cred::getName);
  }

  @Test
  public void contextsEstablishWithTheRequestedFlags() throws Exception
  {
    GSSName service = manager.createName("echo@host", GSSName.NT_HOSTBASED_SERVICE);
    GSSContext initiator = manager.createContext(service, KRB5, null, 600);
    initiator.requestMutualAuth(true);
    initiator.requestCredDeleg(true);
    initiator.requestSequenceDet(true);
    // This acceptor's credential names echo@host, so the target carried in the first token is
    // checked against it.
    GSSContext acceptor = manager.createContext(manager.createCredential
      (service, 0, KRB5, GSSCredential.ACCEPT_ONLY));
    byte[] first = establish(initiator, acceptor);

    // RFC 2743 section 3.1: 0x60, length, the mechanism's OID, then the mechanism's token
    byte[] oid = KRB5.getDER();
    assertEquals(0x60, first[0]);
    // first[1] is a one-byte DER length counting everything after it, which holds only while the
    // token stays under 128 bytes.
    assertEquals(first.length - 2, first[1]);
    assertArrayEquals(oid, Arrays.copyOfRange(first, 2, 2 + oid.length));

    for (GSSContext c : new GSSContext[] { initiator, acceptor })
    {
      assertEquals(KRB5, c.getMech());
      assertEquals(System.getProperty("user.name"), c.getSrcName().toString());
      assertEquals(service, c.getTargName());
      // The acceptor reports the same flags and lifetime because it reads them from the first
      // token; replay detection was never requested.
      assertTrue(c.getMutualAuthState() && c.getCredDelegState() && c.getSequenceDetState());
      assertFalse(c.getReplayDetState());
      assertEquals(600, c.getLifetime());
    }
    assertTrue(initiator.isInitiator());
    assertFalse(acceptor.isInitiator());
    // The delegated credential carries the initiator's name, which is the acceptor's source name.
    assertEquals(acceptor.getSrcName(), acceptor.getDelegCred().getName());

    // no mutual authentication: one token
    GSSContext[] plain = contexts(false);
    assertFalse(plain[1].getMutualAuthState());
    assertNull(plain[1].getDelegCred());
  }

  @Test
  public void acceptorRefusesATokenForAnotherTarget() throws Exception
  {
    GSSContext initiator = manager.createContext
      (manager.createName("other@host", GSSName.NT_HOSTBASED_SERVICE), KRB5, null, 0);
    GSSContext acceptor = manager.createContext(manager.createCredential
      (manager.createName("echo@host", GSSName.NT_HOSTBASED_SERVICE), 0, KRB5,
       GSSCredential.ACCEPT_ONLY));
    byte[] token = initiator.initSecContext(new byte[0], 0, 0);
    assertMajor(GSSException.NO_CRED, () -> acceptor.acceptSecContext(token, 0, token.length));
    // Dropping the leading 0x60 tag breaks the framing; a fresh acceptor with no credential shows
    // the failure is DEFECTIVE_TOKEN and not a target mismatch.
    byte[] unframed = Arrays.copyOfRange(token, 1, token.length);
    assertMajor(GSSException.DEFECTIVE_TOKEN,
                () -> manager.createContext((GSSCredential) null).acceptSecContext(unframed, 0, unframed.length));
  }

  @Test
  public void messagesAreWrappedAndSigned() throws Exception
  {
    GSSContext[] c = contexts(true);
    byte[] message = "the message".getBytes();
    MessageProp prop = new MessageProp(0, true);
    byte[] token = c[0].wrap(message, 0, message.length, prop);
    assertArrayEquals(message, c[1].unwrap(token, 0, token.length, prop));
    // Privacy was requested at wrap, but unwrap sets the prop to no privacy, as this mechanism
    // gives none.
    assertFalse(prop.getPrivacy());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c[1].unwrap(new ByteArrayInputStream(token), out, prop);
    assertArrayEquals(message, out.toByteArray());

    out.reset();
    // The MIC goes the other way, acceptor to initiator, and both the byte-array and the stream
    // form of verifyMIC accept it.
    c[1].getMIC(new ByteArrayInputStream(message), out, prop);
    byte[] mic = out.toByteArray();
    c[0].verifyMIC(mic, 0, mic.length, message, 0, message.length, prop);
    c[0].verifyMIC(new ByteArrayInputStream(mic), new ByteArrayInputStream(message), prop);

    // Flipping one bit of the token makes its digest check fail.
    token[token.length - 1] ^= 1;
    assertMajor(GSSException.BAD_MIC, () -> c[1].unwrap(token, 0, token.length, prop));
    message[0] ^= 1;
    assertMajor(GSSException.BAD_MIC,
                () -> c[0].verifyMIC(mic, 0, mic.length, message, 0, message.length, prop));
  }

  @Test
  public void exportedContextGoesOnWithThePeer() throws Exception
  {
    GSSContext[] c = contexts(true);
    byte[] exported = c[0].export();
    // Export leaves the original context no longer established.
    assertFalse(c[0].isEstablished());
    GSSContext imported = manager.createContext(exported);
    assertTrue(imported.isEstablished() && imported.isInitiator());
    // The imported initiator goes on with the original acceptor, which unwraps its token.
    byte[] token = imported.wrap(new byte[] { 1, 2, 3 }, 0, 3, new MessageProp(0, false));
    assertArrayEquals(new byte[] { 1, 2, 3 },
                      c[1].unwrap(token, 0, token.length, new MessageProp(0, false)));
  }

  @Test
  public void mechanismConstantsAreSetAtLoad()
  {
    assertEquals("1.2.840.113554.1.2.2", GSSManagerImpl.MECH_TYPE_KRB5.toString());
    assertEquals("1.3.5.1.5.2", GSSManagerImpl.MECH_TYPE_KRB5_RFC1510.toString());
    assertEquals("1.3.6.1.5.5.1.1", GSSManagerImpl.MECH_TYPE_SPKM1.toString());
    assertEquals("1.3.6.1.5.5.1.2", GSSManagerImpl.MECH_TYPE_SPKM2.toString());
    assertEquals("1.3.6.1.5.5.2", GSSManagerImpl.MECH_TYPE_SPNEGO.toString());
  }

  @Test
  public void settingsComeFromSystemProperties()
  {
    String subject = "javax.security.auth.useSubjectCredsOnly";
    String all = "com.ibm.security.jgss.useAllCreds";
    try
    {
      System.clearProperty(subject);
      System.clearProperty(all);
      // With both properties unset, useSubjectCredsOnly defaults to true and useAllCreds to false.
      assertTrue(GSSManagerImpl.useSubjectCredsOnly());
      assertFalse(GSSManagerImpl.useAllCreds());
      System.setProperty(subject, "false");
      // "TRUE" turns useAllCreds on, so case is ignored, while "yes" below does not count as true.
      System.setProperty(all, "TRUE");
      assertFalse(GSSManagerImpl.useSubjectCredsOnly());
      assertTrue(GSSManagerImpl.useAllCreds());
      System.setProperty(all, "yes");
      assertFalse(GSSManagerImpl.useAllCreds());
    }
    finally
    {
      // Both properties end cleared whatever the outcome, not restored to earlier values.
      System.clearProperty(subject);
      System.clearProperty(all);
    }
  }

  @Test
  public void unservedMechanismFailsWithBadMech() throws Exception
  {
    Oid unknown = new Oid("1.2.3.4");
    GSSException e = assertThrows(GSSException.class,
      () -> manager.createName("alice", GSSName.NT_USER_NAME, unknown));
    assertEquals(GSSException.BAD_MECH, e.getMajor());
    // The minor string names the OID and what was being made: a name element, a credential element
    // or a security context.
    assertEquals("No provider serves mechanism 1.2.3.4 to make a name element",
                 e.getMinorString());
    e = assertThrows(GSSException.class,
      () -> manager.createCredential(null, 0, unknown, GSSCredential.INITIATE_ONLY));
    assertEquals("No provider serves mechanism 1.2.3.4 to make a credential element",
                 e.getMinorString());
    // The unknown OID's DER given as a context token reaches the same mechanism lookup and fails
    // the same way.
    e = assertThrows(GSSException.class, () -> manager.createContext(unknown.getDER()));
    assertEquals("No provider serves mechanism 1.2.3.4 to make a security context",
                 e.getMinorString());
    assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(unknown));
  }
}
