/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Set;

/** The Ethernet TP config; its implementation class is the one SystemModelAdaptor.isEthTpConfig names. */
public interface IEthTpConfig extends ITpConfig
{
  // read by name
  Set<? extends IEthTpConnection> getTpConnections();
}
