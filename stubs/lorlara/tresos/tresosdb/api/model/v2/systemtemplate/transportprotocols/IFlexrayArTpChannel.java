/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface IFlexrayArTpChannel extends IEntity
{
  FrArTpAckType getAckType();
  boolean getCancellation();
  boolean isCancellationValid();
  Boolean getExtendedAddressing();
  boolean isExtendedAddressingValid();
  IFlexrayArTpConfig getFlexrayArTpConfig();
  long getMaxAr();
  boolean isMaxArValid();
  long getMaxAs();
  boolean isMaxAsValid();
  long getMaxBs();
  boolean isMaxBsValid();
  Long getMaxFcWait();
  boolean isMaxFcWaitValid();
  long getMaxRetries();
  boolean isMaxRetriesValid();
  MaximumMessageLengthType getMaximumMessageLength();
  Double getMinimumMulticastSeperationTime();
  boolean isMinimumMulticastSeperationTimeValid();
  Double getMinimumSeparationTime();
  boolean isMinimumSeparationTimeValid();
  boolean getMulticastSegmentation();
  boolean isMulticastSegmentationValid();
  Set<? extends INPdu> getNPdus();
  Double getTimeBr();
  boolean isTimeBrValid();
  Double getTimeCs();
  boolean isTimeCsValid();
  Double getTimeoutAr();
  boolean isTimeoutArValid();
  Double getTimeoutAs();
  boolean isTimeoutAsValid();
  Double getTimeoutBs();
  boolean isTimeoutBsValid();
  Double getTimeoutCr();
  boolean isTimeoutCrValid();
  Collection<? extends IFlexrayArTpConnection> getTpConnections();
}
