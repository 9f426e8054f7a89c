/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;

public interface IJ1939TpConfig extends ITpConfig
{
  IARPackage getARPackage();
  Collection<? extends IJ1939TpConnection> getTpConnections();
  Map<String, ? extends IJ1939TpNode> getTpNodes();
}
