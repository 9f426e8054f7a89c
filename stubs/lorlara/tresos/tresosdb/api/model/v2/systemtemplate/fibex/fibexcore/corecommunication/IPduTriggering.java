/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Set;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.securecommunication.ISecOcCryptoServiceMapping;

public interface IPduTriggering extends IIdentifiable
{
  IPdu getIPdu();
  Set<? extends IIPduPort> getIPduPorts();
  IPhysicalChannel getPhysicalChannel();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  ISecOcCryptoServiceMapping getSecOcCryptoMapping();
}
