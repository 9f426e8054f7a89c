/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;

/** getIdentifier() is primitive: callers cast it with (int) */
public interface ILinFrameTriggering extends IFrameTriggering
{
  boolean isFrameValid();

  long getIdentifier();
  boolean isIdentifierValid();

  LinChecksumType getLinChecksum();
  boolean isLinChecksumValid();
}
