/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology;

import java.math.BigInteger;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

public interface IAbstractCanCluster extends ICommunicationCluster
{
  BigInteger getCanFdBaudrate();
  boolean isCanFdBaudrateValid();
}
