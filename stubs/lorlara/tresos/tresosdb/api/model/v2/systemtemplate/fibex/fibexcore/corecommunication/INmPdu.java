/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Map;

public interface INmPdu extends IPdu
{
  Map<String, ? extends IISignalToIPduMapping> getISignalToIPduMappings();
  boolean getNmDataInformation();
  boolean isNmDataInformationValid();
  long getUnusedBitPattern();
  boolean isUnusedBitPatternValid();

  // read by name
  boolean getNmVoteInformation();
  boolean isNmVoteInformationValid();
}
