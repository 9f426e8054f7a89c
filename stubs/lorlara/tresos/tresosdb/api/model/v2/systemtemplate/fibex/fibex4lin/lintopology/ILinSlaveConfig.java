/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ILinSlaveConfig extends IEntity
{
  Long getConfiguredNad();
  boolean isConfiguredNadValid();

  Long getFunctionId();
  boolean isFunctionIdValid();

  ILinSlaveConfigIdent getIdent();
  boolean isIdentValid();

  Long getInitialNad();
  boolean isInitialNadValid();

  ILinMaster getLinMaster();

  Long getSupplierId();
  boolean isSupplierIdValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  String getProtocolVersion();

  Long getVariantId();

  Collection<? extends ILinConfigurableFrame> getLinConfigurableFrames();

  Collection<? extends ILinOrderedConfigurableFrame> getLinOrderedConfigurableFrames();
}
