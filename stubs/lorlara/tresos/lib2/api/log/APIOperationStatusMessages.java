/*
 * Stand-in for EB tresos Studio's messages of its own operation statuses, which cannot be had:
 * written from the project's callers (the OK status of APIOperationStatus.getOkStatus()).
 */
package lorlara.tresos.lib2.api.log;

import java.util.ListResourceBundle;

/**
 * The resource bundle of {@link APIOperationStatus} itself (registered as "APIOperationStatus").
 */
public class APIOperationStatusMessages extends ListResourceBundle
{
  @Override
  protected Object[][] getContents()
  {
    return new Object[][] { { APIOperationStatus.CODE_OK, "OK" } };
  }
}
