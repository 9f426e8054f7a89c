/*
 * Stand-in for EB tresos Studio's ResourceHandler, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.util;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of resource bundles by name: the operation status classes register the bundle that
 * holds their messages under the name their getResourceBundleName() returns.
 */
public final class ResourceHandler
{
  private static final class Registration
  {
    final String m_baseName;
    final ClassLoader m_loader;

    Registration(String baseName, ClassLoader loader)
    {
      m_baseName = baseName;
      m_loader = loader;
    }
  }

  private static final Map<String, Registration> REGISTRATIONS = new ConcurrentHashMap<>();

  private ResourceHandler()
  {
  }

  /**
   * Registers a resource bundle.
   *
   * @param name the name the bundle is looked up by
   * @param bundleBaseName the base name of the bundle (as for {@link ResourceBundle#getBundle(String)})
   * @param classLoader the class loader to load the bundle with
   */
  public static void registerResourceBundle(String name, String bundleBaseName, ClassLoader classLoader)
  {
    REGISTRATIONS.put(name, new Registration(bundleBaseName,
      classLoader != null ? classLoader : ResourceHandler.class.getClassLoader()));
  }

  /**
   * Returns the bundle registered under the given name, loaded for the given locale.
   *
   * @param name the registered name
   * @param locale the locale
   * @return the bundle, or <code>null</code> if no bundle is registered under the name or it cannot be loaded
   */
  public static ResourceBundle getResourceBundle(String name, Locale locale)
  {
    Registration reg = name != null ? REGISTRATIONS.get(name) : null;
    if (reg == null)
    {
      return null;
    }
    try
    {
      return ResourceBundle.getBundle(reg.m_baseName, locale, reg.m_loader);
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }
}
