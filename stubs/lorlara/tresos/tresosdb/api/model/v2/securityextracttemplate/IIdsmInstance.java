/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.securityextracttemplate;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

/** Looked up by name in SystemModelAdaptor (Class.forName): its members are read by name. */
public interface IIdsmInstance extends IIdsCommonElement
{
  IEcuInstance getEcuInstance();
  Map<String, ? extends IBlockState> getBlockStates();
  String getTimestampFormat();
  long getIdsmInstanceId();
  boolean isIdsmInstanceIdValid();
  IIdsmRateLimitation getRateLimitationFilter();
  IIdsmTrafficLimitation getTrafficLimitationFilter();
}
