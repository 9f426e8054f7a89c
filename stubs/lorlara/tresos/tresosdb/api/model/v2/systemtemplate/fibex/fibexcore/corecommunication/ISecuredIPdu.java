/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ISecuredIPdu extends IIPdu
{
  IEntity getAuthenticationProps();
  boolean isAuthenticationPropsValid();
  IEntity getFreshnessProps();
  boolean isFreshnessPropsValid();
  IPduTriggering getPayload();
  boolean isPayloadValid();
  ISecureCommunicationProps getSecureCommunicationProps();
  boolean getUseAsCryptographicIPdu();
  boolean isUseAsCryptographicIPduValid();
  SecuredPduHeaderEnum getUseSecuredPduHeader();
}
