/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Collection;
import java.util.Map;

public interface IFlexrayTpConfig extends ITpConfig
{
  Collection<? extends IFlexrayTpConnection> getTpConnections();
  Map<String, ? extends IFlexrayTpNode> getTpNodes();
  Collection<? extends IFlexrayTpEcu> getTpEcus();
}
