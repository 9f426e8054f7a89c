/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants;

import java.util.List;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.types.Numerical;

/** What IRuleBasedValueSpecification.getArguments() returns. */
public interface IRuleArguments extends IEntity
{
  List<? extends Numerical> getVs();
}
