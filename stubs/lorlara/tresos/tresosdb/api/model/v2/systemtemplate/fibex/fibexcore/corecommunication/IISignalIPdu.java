/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Map;

public interface IISignalIPdu extends IIPdu
{
  IIPduTiming getIPduTimingSpecification();
  Map<String, ? extends IISignalToIPduMapping> getISignalToPduMappings();
  long getUnusedBitPattern();
  boolean isUnusedBitPatternValid();
}
