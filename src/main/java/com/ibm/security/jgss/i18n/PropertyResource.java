/*
 * Holds one ResourceBundle, loaded for the default locale when the class initializes and shared by
 * all callers.
 */
package com.ibm.security.jgss.i18n;

import java.util.ResourceBundle;

/**
 * The texts of the messages, read from messages.properties beside this class.
 */
public class PropertyResource
{
  /**
   * If the bundle cannot be found, class initialization fails and every later use of this class
   * fails with it.
   */
  private static final PropertyResource GENERAL =
    new PropertyResource(ResourceBundle.getBundle("com.ibm.security.jgss.i18n.messages"));

  private final ResourceBundle bundle;

  private PropertyResource(ResourceBundle bundle)
  {
    this.bundle = bundle;
  }

  public static PropertyResource getGeneralInstance()
  {
    return GENERAL;
  }

  public String getString(String key)
  {
    return bundle.getString(key);
  }
}
