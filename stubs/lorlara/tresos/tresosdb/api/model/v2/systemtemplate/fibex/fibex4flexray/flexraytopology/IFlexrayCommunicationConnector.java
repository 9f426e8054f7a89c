/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology;

import java.math.BigInteger;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

public interface IFlexrayCommunicationConnector extends ICommunicationConnector
{
  Double getNmReadySleepTime();
  boolean isNmReadySleepTimeValid();

  BigInteger getPncFilterDataMask();
  boolean isPncFilterDataMaskValid();

  boolean getWakeUpChannel();
}
