/*
 * Supplies a shared grouper that assigns each PDU instance to the physical channel the instance
 * reports.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.filters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

public final class PduInstanceGrouper
{
  private PduInstanceGrouper()
  {
  }

  /**
   * Keeps no state, so this single shared instance can be reused across calls.
   */
  public static final AbstractInstanceGrouper<IPhysicalChannel, AbstractPduInstance> GRP_PHYS_CHN =
      new AbstractInstanceGrouper<IPhysicalChannel, AbstractPduInstance>()
      {
        @Override
        public IPhysicalChannel getGroup(AbstractPduInstance inst)
        {
          return inst.getPhysicalChannel();
        }
      };
}
