/*
 * Starts this class's main in a child JVM with chosen -D tracing properties, collects its merged
 * output as lines and compares them with what each setting should print. The last test works in
 * process, on the set and unset calls that change what is on after load.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.crypto.AesCtsHmacSha1Etype;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.Test;

/**
 * The tracing properties are read at class load, so each case runs main
 * in a JVM of its own.
 */
public class TracingTest
{
  private static final String JGSS = "com.ibm.security.jgss.debug";
  private static final String KRB5 = "com.ibm.security.krb5.debug";

  public static void main(String[] args) throws Exception
  {
    // main writes one message each in the application, context and wrap categories, each tracer's
    // toString, and last a key derivation that traces under crypto.
    Debug debug = new Debug();
    debug.out(Debug.OPTS_CAT_APPLICATION, "app-message");
    debug.out(Debug.OPTS_CAT_CONTEXT, "context-message");
    debug.out(Debug.OPTS_CAT_WRAP, "hi".getBytes());
    System.out.println(debug);
    Krb5Debug krb5 = new Krb5Debug();
    krb5.out(Krb5Debug.KDC, "kdc-message");
    System.out.println(krb5);
    AesCtsHmacSha1Etype.deriveKeyFromUsage(new byte[16], 1);
  }

  private static String[] run(int exitCode, String... properties) throws Exception
  {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    for (String p : properties)
      command.add("-D" + p);
    command.add(TracingTest.class.getName());
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The child's output is the failure message, so a wrong exit code shows what it printed.
    assertEquals(out, exitCode, process.waitFor());
    // \R splits on any line break, so the platform's separator does not matter.
    return out.split("\\R");
  }

  @Test
  public void withoutPropertiesOnlyApplicationMessagesPrint() throws Exception
  {
    String[] out = run(0);
    assertEquals("[JGSS_APPLICATION] main app-message", out[0]);
    assertEquals("com.ibm.security.jgss.Debug[application]", out[1]);
    assertEquals("Krb5Debug[off]", out[2]);
    assertEquals(3, out.length);
  }

  @Test
  public void tokensTurnOnTheirCategories() throws Exception
  {
    // Tokens may be split by ; or , with spaces; ctx turns on the context category, and an unknown
    // token is passed over.
    String[] out = run(0, JGSS + "=ctx;wrap,unknown", KRB5 + "=kdc, crypto");
    assertEquals("[JGSS_CONTEXT] main context-message", out[0]);
    // The dump of two bytes: 68 and 69, then 44 spaces (one after the last byte, 42 for the 14
    // empty slots, one before the text), then hi.
    assertEquals("[JGSS_WRAP] main 0000: 68 69" + " ".repeat(44) + "hi", out[1]);
    // Once the property is set, the application category is off unless named, so app-message no
    // longer prints.
    assertEquals("com.ibm.security.jgss.Debug[ context wrap]", out[2]);
    assertEquals("[KRB5_KDC] main kdc-message", out[3]);
    assertEquals("Krb5Debug[kdc crypto]", out[4]);
    assertTrue(out[5], out[5].startsWith("[KRB5_CRYPTO] [main]  AesCtsHmacSha1Etype: base key length 16"));
  }

  @Test
  public void allAndOff() throws Exception
  {
    String[] all = run(0, JGSS + "=all", KRB5 + "=ALL");
    // all prints a banner line before anything else.
    assertEquals("JGSS tracing: all categories are on", all[0]);
    assertEquals("[JGSS_CONTEXT] main context-message", all[2]);
    assertEquals("com.ibm.security.jgss.Debug[all categories]", all[4]);
    assertEquals("Krb5Debug[all]", all[6]);
    String[] off = run(0, JGSS + "=off", KRB5 + "=off");
    assertEquals("com.ibm.security.jgss.Debug[off]", off[0]);
    assertEquals("Krb5Debug[off]", off[1]);
    assertEquals(2, off.length);
  }

  @Test
  public void helpPrintsTheTokensAndExits() throws Exception
  {
    // JGSS help makes the child exit with 1 before main's first message; Kerberos help with ?
    // exits 0, comes third after the two JGSS lines, and leaves no Kerberos category on.
    String[] jgss = run(1, JGSS + "=help");
    assertTrue(jgss[0].startsWith("JGSS tracing: set " + JGSS));
    assertFalse(String.join("\n", jgss).contains("app-message"));
    String[] krb5 = run(0, KRB5 + "=?");
    assertTrue(krb5[2].startsWith("Kerberos tracing: set " + KRB5));
    assertFalse(String.join("\n", krb5).contains("kdc-message"));
  }

  @Test
  public void setAndUnsetChangeWhatIsOn()
  {
    // A Debug built from an empty BitSet starts with every category off, whatever the property
    // says.
    Debug debug = new Debug(new BitSet());
    assertFalse(debug.on());
    debug.set(Debug.OPTS_CAT_MIC);
    assertTrue(debug.on(Debug.OPTS_CAT_MIC));
    assertEquals("com.ibm.security.jgss.Debug[ mic]", debug.toString());
    debug.set(Debug.OPTS_ALL);
    assertTrue(debug.on(Debug.OPTS_CAT_QOP));
    debug.unset(Debug.OPTS_ALL);
    assertFalse(debug.on());

    Krb5Debug krb5 = new Krb5Debug();
    krb5.set(Krb5Debug.TGS);
    // on is static while set is called on an instance, so the Kerberos switches are shared across
    // instances.
    assertTrue(Krb5Debug.on(Krb5Debug.TGS));
    krb5.unset(Krb5Debug.TGS);
    assertFalse(Krb5Debug.on());
  }
}
