/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinErrorResponse;

public interface ILinSlave extends ILinCommunicationController
{
  Long getConfiguredNad();
  boolean isConfiguredNadValid();

  Long getFunctionId();
  boolean isFunctionIdValid();

  Long getSupplierId();
  boolean isSupplierIdValid();

  ILinErrorResponse getLinErrorResponse();
  boolean isLinErrorResponseValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Long getVariantId();

  Double getNasTimeout();

  String getProtocolVersion();
}
