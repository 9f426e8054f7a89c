/*
 * Stand-in for EB tresos Studio's configuration data model (datamodel2), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.datamodel2.api.model;

/**
 * Thrown when a configuration tree is read at a path where no fitting node is.
 * Unchecked: the callers read through a java.util.function.BiFunction and still catch it.
 */
public class CtxtException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public CtxtException(String message)
  {
    super(message);
  }
}
