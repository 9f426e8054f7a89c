/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;

public interface IFlexrayFrameTriggering extends IFrameTriggering
{
  Collection<? extends IFlexrayAbsolutelyScheduledTiming> getAbsolutelyScheduledTimings();

  Boolean getAllowDynamicLSduLength();
  boolean isAllowDynamicLSduLengthValid();

  Long getMessageId();
  boolean isMessageIdValid();

  Boolean getPayloadPreambleIndicator();
  boolean isPayloadPreambleIndicatorValid();
}
