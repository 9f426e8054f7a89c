/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** The value of IEthGlobalTimeDomainProps.getCrcFlags(), whose flags EthTSynTransformer reads by name only. */
public interface IEthTSynCrcFlags extends IEntity
{
  Boolean getCrcCorrectionField();

  Boolean getCrcDomainNumber();

  Boolean getCrcMessageLength();

  Boolean getCrcPreciseOriginTimestamp();

  Boolean getCrcSequenceId();

  Boolean getCrcSourcePortIdentity();
}
