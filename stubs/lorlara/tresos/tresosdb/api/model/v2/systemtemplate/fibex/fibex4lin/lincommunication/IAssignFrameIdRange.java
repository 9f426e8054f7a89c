/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication;

import java.util.Set;

public interface IAssignFrameIdRange extends ILinConfigurationEntry
{
  Set<? extends IFramePid> getFramePids();

  Long getStartIndex();
  boolean isStartIndexValid();
}
