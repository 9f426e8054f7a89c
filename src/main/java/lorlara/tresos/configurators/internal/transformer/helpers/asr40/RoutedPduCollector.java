package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Simple helper class to find out if a given direction and channel
 * of a certain PDU (IO-PDU or UL-PDU) actually triggers a routing
 * at runtime.
 *
 */
public class RoutedPduCollector {

  /**
   * Simple temp class for internal HashSet access.
   */
  public static class RoutedPdu {

    /**
     * Constructor.
     * @param pdu
     * @param dir
     * @param ch
     */
    public RoutedPdu(IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel ch) {
      this.pdu = pdu;
      this.dir = dir;
      this.ch = ch;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof RoutedPdu)) {
        return false;
      }
      RoutedPdu other = (RoutedPdu) o;
      return other.pdu == this.pdu && other.dir == this.dir && other.ch == this.ch;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      int ret = 17;
      ret = ret * 31 + this.pdu.hashCode();
      ret = ret * 31 + this.dir.hashCode();
      ret = ret * 31 + this.ch.hashCode();
      return ret;
    }

    public final IPdu pdu;
    public final CommunicationDirectionType dir;
    public final IPhysicalChannel ch;
  }

  /**
   * Constructor.
   * @param dic
   * @param pduFilterFunc PDU filter to reduce size of the
   *                      routedPduInstances set, the function
   *                      returns false for those elements that
   *                      are discarded and true otherwise.
   */
  public RoutedPduCollector(final DatagramInstanceCollector dic, final Function<IPdu, Boolean> pduFilterFunc) {
    routedPduInstances = getRoutedPduInstances(dic, pduFilterFunc);
  }

  /**
   * Determines if a certain PDU (IO-PDU or UL-PDU) with
   * given direction and physical channel results in a routing
   * at runtime.
   * @param pdu the real IO-PDU or UL-PDU
   * @param dir the direction of the message through the ECU
   * @param ch the physical channel of the message
   * @return true if the message is routed through the ECU at run-time
   */
  public boolean isRoutedPdu(final IPdu pdu, final CommunicationDirectionType dir, final IPhysicalChannel ch) {
    RoutedPdu tmp = new RoutedPdu(pdu, dir, ch);
    return this.routedPduInstances.contains(tmp);
  }

  /**
   * Collects those PDUs managed by a gateway
   * @param dic
   * @param pduFilterFunc
   * @return
   */
  private Set<RoutedPdu> getRoutedPduInstances(
      final DatagramInstanceCollector dic,
      final Function<IPdu, Boolean> pduFilterFunc) {

    Set<RoutedPdu> ret = new LinkedHashSet<RoutedPdu>();

    // get the routing paths / rules for this ECU.
    Map<IPduTriggering, Collection<IIPduMapping>> pduMappings = GatewayInfoCollector.getPduMappingsOfGateway(
        GatewayInfoCollector.getGatewayElementOfECUInstance(dic.getSystem(), dic.getEcu()));

        for (IPduTriggering ptSrc : pduMappings.keySet()) {

            IPdu srcPdu = ptSrc.getIPdu();

            if (pduFilterFunc.apply(srcPdu)) {
                RoutedPdu tmp = new RoutedPdu(srcPdu, CommunicationDirectionType.IN,
                        ptSrc.getPhysicalChannel());
                ret.add(tmp);
            }

            for (IIPduMapping pduMapping : pduMappings.get(ptSrc)) {
                IPduTriggering ptTgt;
                IPdu tgtPdu;

                ptTgt = pduMapping.getTargetIPdu().getTargetIPdu();
                tgtPdu = (ptTgt != null) ? ptTgt.getIPdu() : null;

                if (pduFilterFunc.apply(tgtPdu)) {
                    RoutedPdu tmp = new RoutedPdu(tgtPdu,
                            CommunicationDirectionType.OUT,
                            ptTgt.getPhysicalChannel());
                    ret.add(tmp);
                }
            }
        }
    return ret;
  }

  private final Set<RoutedPdu> routedPduInstances;
}
