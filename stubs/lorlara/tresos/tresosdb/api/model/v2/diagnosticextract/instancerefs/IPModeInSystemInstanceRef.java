/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclarationGroupPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IAbstractProvidedPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition.ISwComponentPrototype;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.IRootSwCompositionPrototype;

public interface IPModeInSystemInstanceRef extends IEntity
{
  Set<? extends ISwComponentPrototype> getContextComponents();

  IRootSwCompositionPrototype getContextComposition();

  IModeDeclarationGroupPrototype getContextModeDeclarationGroup();

  IAbstractProvidedPortPrototype getContextPPort();

  IModeDeclaration getTargetMode();
}
