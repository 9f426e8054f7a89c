/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ICanClusterBusOffRecovery extends IEntity
{
  long getBorCounterL1ToL2();
  boolean isBorCounterL1ToL2Valid();

  Double getBorTimeL1();
  boolean isBorTimeL1Valid();

  Double getBorTimeL2();
  boolean isBorTimeL2Valid();

  Double getBorTimeTxEnsured();
  boolean isBorTimeTxEnsuredValid();
}
