/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Set;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IDataTransformation;

public interface IISignalGroup extends IIdentifiable
{
  IARPackage getARPackage();
  IDataTransformation getComBasedSignalGroupTransformation();
  Set<? extends IISignal> getISignals();
  ISystemSignalGroup getSystemSignalGroup();
}
