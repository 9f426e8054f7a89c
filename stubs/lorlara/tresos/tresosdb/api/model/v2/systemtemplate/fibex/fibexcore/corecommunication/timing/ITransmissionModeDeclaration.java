/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing;

import java.util.Collection;
import java.util.Set;
import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ITransmissionModeDeclaration extends IEntity
{
  Collection<? extends IEntity> getModeDrivenFalseConditions();
  Collection<? extends IEntity> getModeDrivenTrueConditions();
  Set<? extends ITransmissionModeCondition> getTransmissionModeConditions();
  ITransmissionModeTiming getTransmissionModeFalseTiming();
  ITransmissionModeTiming getTransmissionModeTrueTiming();
}
