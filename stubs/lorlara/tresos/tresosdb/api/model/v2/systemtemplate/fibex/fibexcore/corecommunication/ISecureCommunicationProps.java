/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ISecureCommunicationProps extends IEntity
{
  long getSecuredAreaLength();
  boolean isSecuredAreaLengthValid();
  long getSecuredAreaOffset();
  boolean isSecuredAreaOffsetValid();

  // read by name
  long getAuthDataFreshnessLength();
  boolean isAuthDataFreshnessLengthValid();
  long getAuthDataFreshnessStartPosition();
  boolean isAuthDataFreshnessStartPositionValid();
  long getAuthenticationBuildAttempts();
  boolean isAuthenticationBuildAttemptsValid();
  long getAuthenticationRetries();
  boolean isAuthenticationRetriesValid();
  long getAuthInfoTxLength();
  boolean isAuthInfoTxLengthValid();
  long getDataId();
  boolean isDataIdValid();
  long getFreshnessValueId();
  boolean isFreshnessValueIdValid();
  long getFreshnessValueLength();
  boolean isFreshnessValueLengthValid();
  long getFreshnessValueTxLength();
  boolean isFreshnessValueTxLengthValid();
  long getMessageLinkLength();
  boolean isMessageLinkLengthValid();
  long getMessageLinkPosition();
  boolean isMessageLinkPositionValid();
}
