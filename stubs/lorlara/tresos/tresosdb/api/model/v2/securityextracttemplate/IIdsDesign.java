/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.securityextracttemplate;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

/** Looked up by name in SystemModelAdaptor (Class.forName): its members are read by name. */
public interface IIdsDesign extends IIdentifiable
{
  Set<? extends IIdsCommonElement> getElements();
}
