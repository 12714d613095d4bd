/*
 * Shows the library end to end in one process. It registers a Kerberos provider at the front of a
 * GSSManagerImpl and builds an initiator and an acceptor for the same host-based service. It then
 * passes tokens between them until neither has more to send. The established pair wraps and
 * unwraps MESSAGE, then makes a MIC over it and checks it. Last, it derives an AES key from
 * PASSWORD and SALT and uses that key to encrypt and decrypt MESSAGE.
 */
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.krb5.internal.crypto.AesCtsHmacSha1Etype;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

import standin.Krb5Provider;

/**
 * Sends a message over a security context and encrypts it with a key made
 * from a password: java -cp target/secure-messaging-1.0.jar example/Example.java MESSAGE PASSWORD SALT
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // All three arguments are needed; with fewer, it prints the usage and returns before any
    // provider is touched.
    if (args.length < 3)
    {
      System.out.println("usage: java -cp target/secure-messaging-1.0.jar example/Example.java MESSAGE PASSWORD SALT");
      return;
    }
    byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
    HexFormat hex = HexFormat.of();

    // the mechanism comes from a provider, here the stand-in Kerberos one
    GSSManagerImpl manager = new GSSManagerImpl();
    manager.addProviderAtFront(new Krb5Provider(), GSSManagerImpl.MECH_TYPE_KRB5);

    GSSName service = manager.createName("echo@localhost", GSSName.NT_HOSTBASED_SERVICE);
    // A null credential asks the mechanism for the default one. requestMutualAuth must come before
    // the first initSecContext, because flag requests are dropped once the context has started.
    GSSContext initiator = manager.createContext(service, GSSManagerImpl.MECH_TYPE_KRB5,
                                                 null, GSSContext.DEFAULT_LIFETIME);
    initiator.requestMutualAuth(true);
    // The acceptor gets only a credential. Its mechanism context is built when the first token
    // arrives and names the mechanism.
    GSSContext acceptor = manager.createContext(manager.createCredential
      (service, GSSCredential.DEFAULT_LIFETIME, GSSManagerImpl.MECH_TYPE_KRB5,
       GSSCredential.ACCEPT_ONLY));
    // Each side's output becomes the other's input. A null from either side ends the loop, and the
    // acceptor's null is checked before the initiator is called again.
    byte[] token = initiator.initSecContext(new byte[0], 0, 0);
    while (token != null)
    {
      System.out.println("initiator sent " + token.length + " bytes");
      token = acceptor.acceptSecContext(token, 0, token.length);
      if (token == null)
        break;
      System.out.println("acceptor sent " + token.length + " bytes");
      token = initiator.initSecContext(token, 0, token.length);
    }
    System.out.println("context: " + acceptor.getSrcName() + " to " + acceptor.getTargName()
                       + ", mechanism " + acceptor.getMech()
                       + ", mutual authentication " + initiator.getMutualAuthState());

    MessageProp prop = new MessageProp(0, true);
    byte[] wrapped = initiator.wrap(message, 0, message.length, prop);
    byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, prop);
    System.out.println("wrapped " + wrapped.length + " bytes, unwrapped: "
                       + new String(unwrapped, StandardCharsets.UTF_8));
    byte[] mic = acceptor.getMIC(message, 0, message.length, prop);
    initiator.verifyMIC(mic, 0, mic.length, message, 0, message.length, prop);
    System.out.println("MIC " + hex.formatHex(mic) + " verified");

    byte[] key = AesCtsHmacSha1Etype.stringToKeyWithSalt(args[1], args[2]);
    System.out.println("key from password and salt: " + hex.formatHex(key));
    AesCtsHmacSha1Etype etype = new AesCtsHmacSha1Etype();
    byte[] cipher = etype.encrypt(message, key, AesCtsHmacSha1Etype.KEY_USAGE_7);
    System.out.println("encrypted: " + hex.formatHex(cipher));
    etype.decrypt(cipher, key, AesCtsHmacSha1Etype.KEY_USAGE_7);
    System.out.println("decrypted: "
                       + new String(etype.decryptedData(cipher), StandardCharsets.UTF_8));
  }
}
