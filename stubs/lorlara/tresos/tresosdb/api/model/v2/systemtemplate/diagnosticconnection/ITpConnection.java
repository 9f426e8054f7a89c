/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection;

import java.util.Set;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface ITpConnection extends IEntity
{
  ITpConnectionIdent getIdent();

  // read by name
  Set<? extends IPduTriggering> getTpSdus();
}
