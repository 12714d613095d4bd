/*
 * Builds a message by looking up a key in PropertyResource's bundle and filling its placeholders
 * with MessageFormat. It then throws the message as the named exception type, so the throw methods
 * never return normally.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages are texts of the resources, with
 * their arguments put in.
 */
public class I18NException
{
  public static void throwGSSException(int major, int minor, String key, String[] args)
    throws GSSException
  {
    throw new GSSException(major, minor, message(key, args));
  }

  public static void throwIllegalArgumentException(String key)
  {
    throw new IllegalArgumentException(message(key, null));
  }

  public static void throwIllegalArgumentException(String key, Object[] args)
  {
    throw new IllegalArgumentException(message(key, args));
  }

  public static void throwUnsupportedOperationException(String key)
  {
    throw new UnsupportedOperationException(message(key, null));
  }

  /**
   * A key missing from the bundle throws MissingResourceException instead of the intended
   * exception.
   */
  public static String message(String key, Object[] args)
  {
    return MessageFormat.format(PropertyResource.getGeneralInstance().getString(key), args);
  }
}
