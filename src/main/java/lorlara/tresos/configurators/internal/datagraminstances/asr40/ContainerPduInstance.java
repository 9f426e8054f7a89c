package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IpduMInfoCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.RxAcceptContainedIPduEnum;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link ContainerPduInstance} represents {@link IContainerIPdu}s
 * (containers) as instances, including the containment information of the
 * contained PDUs.
 */
public class ContainerPduInstance extends AbstractContainerPduInstance {

    private final Collection<AbstractPduInstance> m_containedPduInsts;

    /**
     * Creates a {@link ContainerPduInstance} of the given container PDU, and
     * updates the containment information of the given contained PDU instances.
     * 
     * @param containment containment of this container PDU instance
     * @param containerPdu container PDU to retrieve instances of
     * @param containedPduInsts {@link AbstractPduInstance}s contained in the
     *        container PDU
     * @param nm name mangler
     */
    public ContainerPduInstance(AbstractContainment containment, IContainerIPdu containerPdu,
            Collection<AbstractPduInstance> containedPduInsts, INameMangler nm) {

        super(containment, containerPdu, nm);
        m_containedPduInsts = containedPduInsts;
        updateContainerPduInsts();
    }

    @Override
    public Collection<AbstractPduInstance> getDirectChildPduInstances() {
        return m_containedPduInsts;
    }

    /**
     * @return true if this instance is a dynamic Rx container instance,
     *         i.e. Rx container PDU with the property "rxAcceptContainedIPdu"
     *         having the value "ACCEPTALL"
     */
    public boolean isDynamicRxContainer() {

        boolean ret = false;

        if (CommunicationDirectionType.IN == getDirection()) {

            IContainerIPdu pdu = (IContainerIPdu) getPdu();
            ret = (pdu.isRxAcceptContainedIPduValid() &&
                    (pdu.getRxAcceptContainedIPdu() ==
                    RxAcceptContainedIPduEnum.ACCEPTALL));
        }

        return ret;
    }

    private void updateContainerPduInsts() {

        Map<IPdu, IContainedIPduProps> containedIPduProps =
                getContainedIPduProps();

        for (AbstractPduInstance containedPduInst : m_containedPduInsts) {

            IContainedIPduProps aggregatedProps =
                    containedIPduProps.get(containedPduInst.getPdu());
            if (aggregatedProps != null) {

                ContainerPduContainment containment =
                        new ContainerPduContainment(this, aggregatedProps);
                containedPduInst.setContainment(containment);
            }
        }
    }

    private Map<IPdu, IContainedIPduProps> getContainedIPduProps() {

        Map<IPdu, IContainedIPduProps> ret =
                new LinkedHashMap<IPdu, IContainedIPduProps>();

        for (Pair<IContainedIPduProps, IPduTriggering> propsAndPT :
            IpduMInfoCollector.getContainedIPduProps(
                (IContainerIPdu) getPdu())) {

            ret.put(propsAndPT.getLast().getIPdu(), propsAndPT.getFirst());
        }

        return ret;
    }

}
