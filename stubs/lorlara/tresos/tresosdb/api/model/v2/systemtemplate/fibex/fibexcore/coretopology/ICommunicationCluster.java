/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import java.math.BigInteger;
import java.util.Map;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface ICommunicationCluster extends IIdentifiable
{
  IARPackage getARPackage();
  BigInteger getBaudrate();
  boolean isBaudrateValid();
  Map<String, ? extends IPhysicalChannel> getPhysicalChannels();
  long getSpeed();
  boolean isSpeedValid();
}
