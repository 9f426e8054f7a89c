/*
 * Stand-in for EB tresos Studio's APIOperationStatus, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.api.log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;

import lorlara.tresos.lib2.util.ResourceHandler;

/**
 * The status of an operation: a code, a severity (the ints of {@link IStatus}: OK, INFO, WARNING,
 * ERROR), the parameters of its message, and child statuses.
 *
 * <p>The message is the entry for the code in the resource bundle registered (through
 * {@link ResourceHandler#registerResourceBundle(String, String, ClassLoader)}) under the name that
 * {@link #getResourceBundleName()} returns, formatted with {@link MessageFormat} and the parameters.
 */
public class APIOperationStatus
{
  /** The code of the statuses that {@link #getOkStatus()} creates. */
  public static final String CODE_OK = "OK";

  static
  {
    ResourceHandler.registerResourceBundle("APIOperationStatus", APIOperationStatusMessages.class.getName(),
      APIOperationStatus.class.getClassLoader());
  }

  private final String m_code;
  private final int m_severity;
  private final Object[] m_parameters;
  private final List<APIOperationStatus> m_children = new ArrayList<>();

  /**
   * Creates a status.
   *
   * @param code the code (the key of the message in the resource bundle)
   * @param severity the severity (IStatus.OK, INFO, WARNING or ERROR)
   * @param parameters the parameters of the message (can be <code>null</code>)
   * @param userStatus whether the status is user defined; the stand-in keeps no use for it
   */
  public APIOperationStatus(String code, int severity, Object[] parameters, boolean userStatus)
  {
    m_code = code;
    m_severity = severity;
    m_parameters = parameters != null ? parameters.clone() : new Object[0];
  }

  /**
   * Creates a status with a creation time; the stand-in keeps no timestamp, nothing reads it.
   */
  public APIOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp)
  {
    this(code, severity, parameters, userStatus);
  }

  /**
   * @return a new OK status without children, to which statuses can be added
   */
  public static APIOperationStatus getOkStatus()
  {
    return new APIOperationStatus(CODE_OK, IStatus.OK, null, false);
  }

  /**
   * @return the name under which the resource bundle with the messages of this status is registered
   */
  public String getResourceBundleName()
  {
    return "APIOperationStatus";
  }

  public String getCode()
  {
    return m_code;
  }

  /**
   * @return the highest severity of this status and all its descendants
   */
  public int getSeverity()
  {
    int severity = m_severity;
    for (APIOperationStatus child : m_children)
    {
      severity = Math.max(severity, child.getSeverity());
    }
    return severity;
  }

  /**
   * @return <code>true</code> if neither this status nor any of its descendants has a severity other than OK
   */
  public boolean isAbsolutelyOk()
  {
    return getSeverity() == IStatus.OK;
  }

  /**
   * Adds a child status (a <code>null</code> status is ignored).
   *
   * @param status the status to add
   */
  public void addStatus(APIOperationStatus status)
  {
    if (status != null)
    {
      m_children.add(status);
    }
  }

  /**
   * Removes a child status (the same object).
   *
   * @param status the child to remove
   * @return <code>true</code> if it was a child
   */
  public boolean removeChildStatus(APIOperationStatus status)
  {
    for (int i = 0; i < m_children.size(); i++)
    {
      if (m_children.get(i) == status)
      {
        m_children.remove(i);
        return true;
      }
    }
    return false;
  }

  /**
   * @return the direct children, in the order they were added (a copy)
   */
  public List<APIOperationStatus> getChilds()
  {
    return Collections.unmodifiableList(new ArrayList<>(m_children));
  }

  /**
   * Returns the message: the bundle entry for the code, formatted with the parameters.
   * A code that the bundle lacks gives <code>!code!</code> followed by the parameters.
   *
   * @param includeChildren if <code>true</code>, the messages of the children follow, one per line, indented
   * @return the message
   */
  public String getMessage(boolean includeChildren)
  {
    StringBuilder b = new StringBuilder(formatMessage());
    if (includeChildren)
    {
      for (APIOperationStatus child : m_children)
      {
        String childMessage = child.getMessage(true).replace("\n", "\n  ");
        b.append(System.lineSeparator()).append("  ").append(childMessage);
      }
    }
    return b.toString();
  }

  private String formatMessage()
  {
    Locale locale = Locale.getDefault();
    ResourceBundle bundle = ResourceHandler.getResourceBundle(getResourceBundleName(), locale);
    String pattern = null;
    if (bundle != null)
    {
      try
      {
        pattern = bundle.getString(m_code);
      }
      catch (MissingResourceException e)
      {
        pattern = null;
      }
    }
    if (pattern == null)
    {
      StringBuilder b = new StringBuilder("!").append(m_code).append('!');
      for (Object param : m_parameters)
      {
        b.append(' ').append(param);
      }
      return b.toString();
    }
    return new MessageFormat(pattern, locale).format(m_parameters);
  }

  @Override
  public String toString()
  {
    return severityName(getSeverity()) + " " + m_code + ": " + formatMessage();
  }

  private static String severityName(int severity)
  {
    switch (severity)
    {
      case IStatus.OK:
        return "OK";
      case IStatus.INFO:
        return "INFO";
      case IStatus.WARNING:
        return "WARNING";
      case IStatus.ERROR:
        return "ERROR";
      case IStatus.CANCEL:
        return "CANCEL";
      default:
        return "SEVERITY_" + severity;
    }
  }
}
