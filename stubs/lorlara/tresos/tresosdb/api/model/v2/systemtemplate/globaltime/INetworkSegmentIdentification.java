/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** The value of IGlobalTimeDomain.getNetworkSegmentId(), which GlobalTimeDomainCollector reads by name only. */
public interface INetworkSegmentIdentification extends IEntity
{
  Long getNetworkSegmentId();
}
