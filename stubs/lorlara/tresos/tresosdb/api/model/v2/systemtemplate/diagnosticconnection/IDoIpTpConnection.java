/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpLogicAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpTpConfig;

public interface IDoIpTpConnection extends ITpConnection
{
  IDoIpLogicAddress getDoIpSourceAddress();
  IDoIpLogicAddress getDoIpTargetAddress();
  IDoIpTpConfig getDoIpTpConfig();
  IPduTriggering getTpSdu();
}
