/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Collection;
import java.util.Set;
import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IDynamicPart extends IEntity
{
  Collection<? extends IDynamicPartAlternative> getDynamicPartAlternatives();
  Set<? extends ISegmentPosition> getSegmentPositions();
}
