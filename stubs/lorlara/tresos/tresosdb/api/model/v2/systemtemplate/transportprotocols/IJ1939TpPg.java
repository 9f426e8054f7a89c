/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface IJ1939TpPg extends IEntity
{
  INPdu getDirectPdu();
  Long getPgn();
  boolean isPgnValid();
  Boolean getRequestable();
  boolean isRequestableValid();
  Collection<? extends IIPdu> getSdus();
}
