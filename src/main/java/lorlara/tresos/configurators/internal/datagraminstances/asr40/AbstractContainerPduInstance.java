/*
 * Builds the instance-name suffix for a container PDU: it uses the owning frame instance's suffix
 * when there is one, otherwise a direction letter, and appends the collision suffix in either
 * case.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;

/**
 * {@link AbstractContainerPduInstance} represents a container PDU or a
 * pseudo/dummy container PDU for a TxFanOut.
 */
public abstract class AbstractContainerPduInstance extends AbstractPduInstance {

    public AbstractContainerPduInstance(AbstractContainment containment,
            IPdu muxPdu, INameMangler nm) {

        // The PDU's mangled name is computed here from the given mangler and passed up with it.
        super(containment, muxPdu, nm.getMangledName(muxPdu), nm);
    }

    @Override
    public String getInstanceSuffix() {

        AbstractFrameInstance fi = getFrameInstance();
        String ret;

        // A PDU tied to a frame takes that frame's suffix, so both get matching names.
        if (fi != null) {
            ret = fi.getInstanceSuffix();
        } else {

            String clstSuffix = "";
            // The cluster part is added only for Tx fan-out on an Ethernet channel; a cluster
            // mangled to X gives "_X".
            if (isActiveForTxFanout() &&
                    (getPhysicalChannel() instanceof IEthernetPhysicalChannel)) {
                clstSuffix = "_" +
                        m_nm.getMangledName(getCommunicationCluster());
            }
            // Direction IN yields "R" and any other direction yields "T", so Ethernet fan-out
            // gives "T_X".
            ret = ((getDirection() == CommunicationDirectionType.IN) ?
                    "R" : "T") + clstSuffix;
        }

        return ret + getResolveNameCollisionSuffix();
    }

}
