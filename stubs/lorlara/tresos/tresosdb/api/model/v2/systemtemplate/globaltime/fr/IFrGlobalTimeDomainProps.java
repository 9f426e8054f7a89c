/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;

public interface IFrGlobalTimeDomainProps extends IAbstractGlobalTimeDomainProps
{
  long[] getOfsDataIDLists();

  long[] getSyncDataIDLists();
}
