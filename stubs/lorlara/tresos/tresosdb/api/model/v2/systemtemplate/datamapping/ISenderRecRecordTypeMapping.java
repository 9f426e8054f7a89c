/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping;

import java.util.Collection;

public interface ISenderRecRecordTypeMapping extends ISenderRecCompositeTypeMapping
{
  Collection<? extends ISenderRecRecordElementMapping> getRecordElementMappings();
}
