/*
 * Stand-in for EB tresos Studio's operation status factory interface, which cannot be had:
 * written from the project's callers (the generated operation status classes implement it).
 */
package lorlara.tresos.lib2.util;

import java.util.Date;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

/**
 * Creates operation statuses of one class from a registered code and the message parameters.
 */
public interface IOperationStatusFactory<T extends APIOperationStatus>
{
  T newStatus(String code, Object[] params);

  T newStatus(String code, Object[] params, Date timestamp);

  Class<T> getOperationStatusClass();
}
