/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration;

import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswoverview.IBswModuleDescription;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IModeSwitchInterface;

public interface IModeDeclarationGroupPrototype extends IIdentifiable
{
  IBswModuleDescription getBswModuleDescriptionOfProvidedModeGroup();
  IModeSwitchInterface getModeSwitchInterface();
}
