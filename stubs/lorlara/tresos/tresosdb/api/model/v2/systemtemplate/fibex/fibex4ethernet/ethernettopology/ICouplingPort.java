/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMappingIdent;

public interface ICouplingPort extends IIdentifiable
{
  ICouplingElement getCouplingElement();
  ICouplingPortDetails getCouplingPortDetails();
  CouplingPortRoleEnum getCouplingPortRole();
  IEthernetPhysicalChannel getDefaultVlan();
  EthernetMacLayerTypeEnum getMacLayerType();
  Collection<? extends IMacMulticastGroup> getMacMulticastAddresss();
  EthernetPhysicalLayerTypeEnum getPhysicalLayerType();
  Collection<? extends IPncMappingIdent> getPncMappings();
  Set<? extends IVlanMembership> getVlanMemberships();
  IEthernetPhysicalChannel getVlanModifier();
}
