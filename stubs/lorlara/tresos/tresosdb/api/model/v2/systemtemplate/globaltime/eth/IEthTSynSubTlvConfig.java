/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** The value of IGlobalTimeEthMaster.getSubTlvConfig(), whose flags EthTSynTransformer reads by name only. */
public interface IEthTSynSubTlvConfig extends IEntity
{
  Boolean getOfsSubTlv();

  Boolean getStatusSubTlv();

  Boolean getTimeSubTlv();

  Boolean getUserDataSubTlv();
}
