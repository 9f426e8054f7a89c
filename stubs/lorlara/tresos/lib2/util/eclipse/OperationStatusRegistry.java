/*
 * Stand-in for EB tresos Studio's OperationStatusRegistry, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.util.eclipse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the operation status codes of each operation status class: name and severity per code.
 */
public final class OperationStatusRegistry
{
  private static final class Entry
  {
    final String m_name;
    final int m_severity;

    Entry(String name, int severity)
    {
      m_name = name;
      m_severity = severity;
    }
  }

  private static final Map<Class<?>, Map<String, Entry>> REGISTRY = new LinkedHashMap<>();

  private OperationStatusRegistry()
  {
  }

  /**
   * Registers a code of an operation status class.
   *
   * @param statusClass the operation status class
   * @param name the message id (name of the status)
   * @param code the code
   * @param severity the severity (as in org.eclipse.core.runtime.IStatus)
   * @return the code
   * @throws IllegalStateException if the code is already registered for the class under another name
   */
  public static synchronized String register(Class<?> statusClass, String name, String code, int severity)
  {
    Map<String, Entry> codes = REGISTRY.computeIfAbsent(statusClass, c -> new LinkedHashMap<>());
    Entry old = codes.get(code);
    if (old != null && !old.m_name.equals(name))
    {
      throw new IllegalStateException("Code " + code + " of " + statusClass.getName() + " is registered twice: " + old.m_name + " and " + name);
    }
    codes.put(code, new Entry(name, severity));
    return code;
  }

  /**
   * Returns the severity registered for a code.
   *
   * @param statusClass the operation status class
   * @param code the code
   * @return the registered severity
   * @throws IllegalArgumentException if the code is not registered for the class
   */
  public static synchronized int getSeverity(Class<?> statusClass, String code)
  {
    Map<String, Entry> codes = REGISTRY.get(statusClass);
    Entry entry = codes != null ? codes.get(code) : null;
    if (entry == null)
    {
      throw new IllegalArgumentException("Code " + code + " is not registered for " + statusClass.getName());
    }
    return entry.m_severity;
  }
}
