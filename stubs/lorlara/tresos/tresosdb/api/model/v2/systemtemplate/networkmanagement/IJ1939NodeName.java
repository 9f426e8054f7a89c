/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IJ1939NodeName extends IEntity
{
  boolean getArbitraryAddressCapable();
  boolean isArbitraryAddressCapableValid();
  long getEcuInstance();
  boolean isEcuInstanceValid();
  long getFunction();
  boolean isFunctionValid();
  long getFunctionInstance();
  boolean isFunctionInstanceValid();
  long getIdentitiyNumber();
  boolean isIdentitiyNumberValid();
  long getIndustryGroup();
  boolean isIndustryGroupValid();
  long getManufacturerCode();
  boolean isManufacturerCodeValid();
  long getVehicleSystem();
  boolean isVehicleSystemValid();
  long getVehicleSystemInstance();
  boolean isVehicleSystemInstanceValid();
}
