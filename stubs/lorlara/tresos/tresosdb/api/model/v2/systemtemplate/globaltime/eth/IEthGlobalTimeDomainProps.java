/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;

public interface IEthGlobalTimeDomainProps extends IAbstractGlobalTimeDomainProps
{
  long[] getFupDataIDLists();

  Collection<? extends IEthGlobalTimeManagedCouplingPort> getManagedCouplingPorts();

  EthGlobalTimeMessageFormatEnum getMessageCompliance();

  Long getVlanPriority();
  boolean isVlanPriorityValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  String getDestinationPhysicalAddress();

  IEthTSynCrcFlags getCrcFlags();
}
