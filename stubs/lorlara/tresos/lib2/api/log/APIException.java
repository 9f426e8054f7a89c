/*
 * Stand-in for EB tresos Studio's API exception, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.api.log;

/**
 * Exception of the host's APIs (unchecked: NameMangler throws it from methods that do not declare it).
 */
public class APIException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public APIException(String message)
  {
    super(message);
  }
}
