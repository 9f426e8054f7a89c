/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;

public interface ICanGlobalTimeDomainProps extends IAbstractGlobalTimeDomainProps
{
  long[] getFupDataIDLists();

  long[] getOfnsDataIDLists();

  long[] getOfsDataIDLists();

  long[] getSyncDataIDLists();
}
