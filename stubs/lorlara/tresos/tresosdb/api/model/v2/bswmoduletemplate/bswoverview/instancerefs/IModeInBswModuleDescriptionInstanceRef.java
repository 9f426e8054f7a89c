/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswoverview.instancerefs;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclarationGroupPrototype;

public interface IModeInBswModuleDescriptionInstanceRef extends IEntity
{
  IModeDeclarationGroupPrototype getContextModeDeclarationGroup();
  IModeDeclaration getTargetMode();
}
