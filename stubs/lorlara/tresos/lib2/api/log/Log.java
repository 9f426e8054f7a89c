/*
 * Stand-in for EB tresos Studio's logging API, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.api.log;

/**
 * The host's log: here everything goes to stderr.
 */
public final class Log
{
  private Log()
  {
  }

  /**
   * Logs a throwable with its stack trace.
   *
   * @param t the throwable to log
   */
  public static void log(Throwable t)
  {
    System.err.println("[log] " + t);
    t.printStackTrace(System.err);
  }
}
