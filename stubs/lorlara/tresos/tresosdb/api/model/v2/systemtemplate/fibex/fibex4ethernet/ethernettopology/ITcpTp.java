/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

public interface ITcpTp extends ITcpUdpConfig
{
  boolean getKeepAlives();
  boolean isKeepAlivesValid();
  boolean getNaglesAlgorithm();
  boolean isNaglesAlgorithmValid();
  ITpPort getTcpTpPort();
  boolean isKeepAliveIntervalValid();
  boolean isKeepAliveProbesMaxValid();
  boolean isKeepAliveTimeValid();
  // read by name (ParameterTransformer)
  double getKeepAliveInterval();
  long getKeepAliveProbesMax();
  double getKeepAliveTime();
}
