/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticAccessPermissionValidityEnum implements IEnumValue
{
  ACCESSPERMISSIONSERVICEINSTANCE("ACCESS-PERMISSION-SERVICE-INSTANCE"),
  ACCESSPERMISSIONSERVICECLASS("ACCESS-PERMISSION-SERVICE-CLASS"),
  ACCESPERRMISSIONSERVICECLASS("ACCES-PERRMISSION-SERVICE-CLASS"),
  ACCESSPERMISSIONINSTANCEOVERRIDESCLASS("ACCESS-PERMISSION-INSTANCE-OVERRIDES-CLASS");

  private final String m_value;

  DiagnosticAccessPermissionValidityEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
