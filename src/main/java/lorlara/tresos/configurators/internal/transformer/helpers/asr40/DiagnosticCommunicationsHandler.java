/*
 * Builds the Dcm communication-control configuration from the communication-control service
 * instances of a diagnostic service table. configureDcmDsp walks each such instance and makes sure
 * the DcmDspComControl container and its all-channel, specific-channel and sub-node lists exist
 * under dcmDsp. It then checks every referenced cluster against the ECU's topology and either adds
 * a container or records a status entry. Three sets, one per list, live for the whole call and
 * drop duplicates across instances; each set's size when a container is added becomes that
 * container's running number. Each container gets a reference to the matching ComM channel path,
 * and specific-channel and sub-node containers also get a number.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.AbstractCommonElementHandler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControlClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControlSpecificChannel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControlSubNodeChannel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Uses the inherited service table, dcmDsp context and status, together with its own system, ECU
 * and options, to fill the communication-control part of the Dcm model.
 */
public class DiagnosticCommunicationsHandler extends AbstractDiagnosticServiceProcessingHandler {

    /**
     * Short names of the containers and integer parameters that this handler looks up or creates
     * in the Dcm model.
     */
    private static final String DCM_DSP_COM_CONTROL = "DcmDspComControl";
    private static final String DCM_DSP_COM_CONTROL_ALL_CHANNEL = "DcmDspComControlAllChannel";
    private static final String DCM_DSP_COM_CONTROL_SPECIFIC_CHANNEL = "DcmDspComControlSpecificChannel";
    private static final String DCM_DSP_COM_CONTROL_SUB_NODE = "DcmDspComControlSubNode";
    private static final String DCM_DSP_SUBNET_NUMBER = "DcmDspSubnetNumber";
    private static final String DCM_DSP_SUBNODE_ID = "DcmDspComControlSubNodeId";

    /**
     * Names of the reference parameters that point each container at a ComM channel.
     */
    private static final String DCM_DSP_ALL_CHANNEL_REFERENCE = "DcmDspAllComMChannelRef";
    private static final String DCM_DSP_SPECIFIC_CHANNEL_REFERENCE = "DcmDspSpecificComMChannelRef";
    private static final String DCM_DSP_SUB_NODE_CHANNEL_REFERENCE = "DcmDspComControlSubNodeComMChannelRef";

    /**
     * Suffixes placed between a mangled channel name and its running number, so a mangled name
     * "CAN1" with all-channel number 0 becomes "CAN1_AC_0".
     */
    private static final String AC = "_AC_";
    private static final String SC = "_SC_";
    private static final String SUB_NODE = "_SubNode_";

    /**
     * Passed to RefHelper.getConfigPath to find where the ComM configuration lives.
     */
    private final Map<String, String> optionsMap;
    /**
     * The system and ECU are only used to decide which clusters are attached to this ECU.
     */
    private final ISystem sys;
    private final IEcuInstance ecu;

    /**
     * Hands the service table, mappings, dcmDsp context, row maps and status to the base class,
     * and keeps the system, ECU and options for channel checks and path building.
     */
    public DiagnosticCommunicationsHandler(ISystem sys, IEcuInstance ecu, IDiagnosticServiceTable dst,
                                           Set<IDiagnosticServiceSwMapping> dssm, DCtxt dcmDsp, Map<String, DCtxt> sessionControlrows, Map<String, DCtxt> securityControlrows,
                                           APIOperationStatus status, Map<String, String> optionsMap) {
        super(dst, dssm, dcmDsp, sessionControlrows, securityControlrows, status);
        this.sys = sys;
        this.ecu = ecu;
        this.optionsMap = optionsMap;
    }

    /**
     * Appends "/ComMConfigSet/" and the mangled name to the ComM path, so a base path P and name
     * "CAN1" give "P/ComMConfigSet/CAN1".
     */
    private String getComMConfiguration(String nameMangledComM) {
        return RefHelper.getConfigPath("ComM", optionsMap) + "/ComMConfigSet/" + nameMangledComM;
    }

    @Override
    public void configureDcmDsp(INameMangler nm) {

        // An existing DcmDspComControl is reused; otherwise it is created only when the first
        // communication-control instance is found, so a table without any leaves dcmDsp unchanged.
        DCtxt dcmDspComControl =
            AbstractCommonElementHandler.getChildByShortName(dcmDsp, DCM_DSP_COM_CONTROL);
        // These insertion-ordered sets span all service instances, so a cluster or pair named by
        // two instances yields only one container, and their sizes supply the running numbers.
        Set<ICommunicationCluster> existingAllChannelElements = new LinkedHashSet<>();
        Set<Pair<ICommunicationCluster, Long>> existingPairsOfSpecificChannelsContent = new LinkedHashSet<>();
        Set<Pair<ICommunicationCluster, Long>> existingPairsOfSubNodesContent = new LinkedHashSet<>();

        for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {

            // Service instances of any other kind are skipped.
            boolean isComControlType = (serviceInstance instanceof IDiagnosticComControl);
            if (isComControlType) {
                IDiagnosticComControl comControl = (IDiagnosticComControl) serviceInstance;
                IDiagnosticComControlClass comControlClassElement = comControl.getComControlClass();

                if (dcmDspComControl == null) {
                    dcmDspComControl = dcmDsp.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_COM_CONTROL);
                }

                // Each list is looked up before it is created, so lists already present under the
                // container are added to rather than duplicated.
                DCtxt dcmDspComControlAllChannelTable = AbstractCommonElementHandler.getChildByShortName(dcmDspComControl,
                                                        DCM_DSP_COM_CONTROL_ALL_CHANNEL);
                DCtxt dcmDspComContolSpecificChannelTable = AbstractCommonElementHandler.getChildByShortName(dcmDspComControl,
                        DCM_DSP_COM_CONTROL_SPECIFIC_CHANNEL);
                DCtxt dcmDspComControlSubNodeTable = AbstractCommonElementHandler.getChildByShortName(dcmDspComControl,
                                                     DCM_DSP_COM_CONTROL_SUB_NODE);

                if (dcmDspComControlAllChannelTable == null) {
                    dcmDspComControlAllChannelTable = dcmDspComControl.ctr.nsAddCtrLst(DCM_DSP_COM_CONTROL_ALL_CHANNEL);
                }

                if (dcmDspComContolSpecificChannelTable == null) {
                    dcmDspComContolSpecificChannelTable =
                        dcmDspComControl.ctr.nsAddCtrLst(DCM_DSP_COM_CONTROL_SPECIFIC_CHANNEL);
                }

                if (dcmDspComControlSubNodeTable == null) {
                    dcmDspComControlSubNodeTable = dcmDspComControl.ctr.nsAddCtrLst(DCM_DSP_COM_CONTROL_SUB_NODE);
                }

                // An invalid channel does not stop the loop; the status entry names the list, the
                // service instance and the channel.
                for (ICommunicationCluster allChannelElement : comControlClassElement.getAllChannelss()) {

                    if (isValidChannelForComControl(allChannelElement)) {
                        createComControlAllChannelContainer(existingAllChannelElements, dcmDspComControlAllChannelTable,
                                                            allChannelElement, nm);
                    } else {
                        status.addStatus(DcmModelTransformerOperationStatus.CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL(
                                             DCM_DSP_COM_CONTROL_ALL_CHANNEL, comControl.getShortName(), getChannelName(allChannelElement)));
                    }
                }

                for (IDiagnosticComControlSpecificChannel specificChannelChild : comControlClassElement
                        .getSpecificChannels()) {

                    // The cluster is read here only for the check; the create method reads it
                    // again from the same child.
                    ICommunicationCluster specificChannel = specificChannelChild.getSpecificChannel();
                    if (isValidChannelForComControl(specificChannel)) {
                        createComControlSpecificChannelContainer(existingPairsOfSpecificChannelsContent,
                                dcmDspComContolSpecificChannelTable, specificChannelChild, nm);
                    } else {
                        status.addStatus(DcmModelTransformerOperationStatus.CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL(
                                             DCM_DSP_COM_CONTROL_SPECIFIC_CHANNEL, comControl.getShortName(), getChannelName(specificChannel)));

                    }
                }

                // Sub-node channels follow the same check-then-create pattern as the two loops
                // above.
                for (IDiagnosticComControlSubNodeChannel subNodeChild : comControlClassElement.getSubNodeChannels()) {
                    ICommunicationCluster subNodeChannel = subNodeChild.getSubNodeChannel();
                    if (isValidChannelForComControl(subNodeChannel)) {
                        createComControlSubNodeContainer(existingPairsOfSubNodesContent, dcmDspComControlSubNodeTable,
                                                         subNodeChild, nm);
                    } else {
                        status.addStatus(DcmModelTransformerOperationStatus.CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL(
                                             DCM_DSP_COM_CONTROL_SUB_NODE, comControl.getShortName(), getChannelName(subNodeChannel)));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the set of clusters behind the ECU's physical channels on every call, then accepts
     * a channel only if it is non-null, not an Ethernet cluster and in that set.
     */
    private boolean isValidChannelForComControl(ICommunicationCluster comControlChannel) {
        Set<ICommunicationCluster> clustersAttachedToEcu =
            TopologyCollector.getPhysicalChannelsOfECUInstance(ecu, sys).stream()
            .map(physChn -> physChn.getCommunicationCluster()).collect(Collectors.toSet());
        // the channels used in ComControl have to be non-Ethernet and in the scope of the Ecu Instance
        return comControlChannel != null && !(comControlChannel instanceof IEthernetCluster) &&
               clustersAttachedToEcu.contains(comControlChannel);
    }

    /**
     * Gives "<unknown>" for a null channel so the status message can still be built.
     */
    private String getChannelName(ICommunicationCluster channel) {
        return channel != null ? channel.getShortName() : "<unknown>";
    }

    /**
     * Adds a specific-channel container only when the subnet number is valid; an invalid number is
     * skipped with no status entry. The key is the cluster paired with its subnet number, so one
     * cluster with subnet numbers 1 and 2 gives two containers.
     */
    private void createComControlSpecificChannelContainer(Set<Pair<ICommunicationCluster, Long>> existingPairsOfSpecificChannelsContent,
            DCtxt dcmDspComContolSpecificChannelTable, IDiagnosticComControlSpecificChannel specificChannelChild,
            INameMangler nm) {
        ICommunicationCluster specificChannel = specificChannelChild.getSpecificChannel();
        if (specificChannelChild.isSubnetNumberValid()) {
            Pair<ICommunicationCluster, Long> channelAndSubNetNr =
                new Pair<>(specificChannel, specificChannelChild.getSubnetNumber());
            if (!existingPairsOfSpecificChannelsContent.contains(channelAndSubNetNr)) {
                // The number is the set size before adding, so the first new pair gets 0 and the
                // second gets 1.
                int specificChannelContainerNumber = existingPairsOfSpecificChannelsContent.size();
                configureComControlSpecificChannelContainer(channelAndSubNetNr, dcmDspComContolSpecificChannelTable,
                        specificChannelContainerNumber, nm);
                // Adding only after configuring keeps the size read above equal to the number of
                // containers already made.
                existingPairsOfSpecificChannelsContent.add(channelAndSubNetNr);
            }
        }
    }

    /**
     * Adds at most one all-channel container per cluster, numbered by how many distinct clusters
     * came before it.
     */
    private void createComControlAllChannelContainer(Set<ICommunicationCluster> existingAllChannelElements,
            DCtxt dcmDspComControlAllChannelTable, ICommunicationCluster allChannelElement, INameMangler nm) {
        if (!existingAllChannelElements.contains(allChannelElement)) {
            int allChannelContainerNumber = existingAllChannelElements.size();
            configureComControlAllChannelContainer(allChannelElement, dcmDspComControlAllChannelTable,
                                                   allChannelContainerNumber, nm);
            existingAllChannelElements.add(allChannelElement);
        }
    }


    /**
     * Adds a sub-node container only when the sub-node number is valid, keyed by cluster and
     * sub-node number; invalid numbers are skipped with no status entry.
     */
    private void createComControlSubNodeContainer(Set<Pair<ICommunicationCluster, Long>> existingPairsOfSubNodesContent,
            DCtxt dcmDspComControlSubNodeTable, IDiagnosticComControlSubNodeChannel subNodeChannelChild,
            INameMangler nm) {
        if (subNodeChannelChild.isSubNodeNumberValid()) {
            Pair<ICommunicationCluster, Long> channelAndNodeNr = new Pair<>(subNodeChannelChild.getSubNodeChannel(),
                    subNodeChannelChild.getSubNodeNumber());
            if (!existingPairsOfSubNodesContent.contains(channelAndNodeNr)) {
                // As for specific channels, the set size before insertion is the running number,
                // starting at 0.
                int subNodeContainerNumber = existingPairsOfSubNodesContent.size();
                configureComControlSubNodeContainer(channelAndNodeNr, dcmDspComControlSubNodeTable,
                                                    subNodeContainerNumber, nm);
                existingPairsOfSubNodesContent.add(channelAndNodeNr);
            }
        }
    }

    /**
     * Creates a container named from the mangled cluster name plus "_AC_" and the running number,
     * and points its reference at that cluster's ComM channel path.
     */
    private void configureComControlAllChannelContainer(ICommunicationCluster allChannelElement,
            DCtxt dcmDspComControlAllChannelTable, int allChannelContainerNumber, INameMangler nm) {

        // The same mangled name serves both the container name and the ComM path, so the two
        // always match.
        String allChannelElementName = nm.getMangledName(allChannelElement);
        String path = getComMConfiguration(allChannelElementName);

        String suffix = AC + allChannelContainerNumber;
        String allChannelContainerName = allChannelElementName + suffix;
        DCtxt dcmDspComCtrlAllChannel =
            dcmDspComControlAllChannelTable.ctr.nsAddCtr("IDENTIFIABLE", allChannelContainerName);

        dcmDspComCtrlAllChannel.ref.nsAddValue("REFERENCE", DCM_DSP_ALL_CHANNEL_REFERENCE, path);
    }

    /**
     * Creates a container named from the mangled cluster name plus "_SC_" and the running number,
     * points it at the ComM channel and stores the subnet number.
     */
    private void configureComControlSpecificChannelContainer(Pair<ICommunicationCluster, Long> channelAndSubNetNr,
            DCtxt dcmDspComContolSpecificChannelTable, int specificChannelContainerNumber, INameMangler nm) {

        String specificChannelName = nm.getMangledName(channelAndSubNetNr.getFirst());
        String path = getComMConfiguration(specificChannelName);

        String suffix = SC + specificChannelContainerNumber;
        String specificChannelContainerName = specificChannelName + suffix;
        DCtxt dcmDspComCtrlSpecificChannel =
            dcmDspComContolSpecificChannelTable.ctr.nsAddCtr("IDENTIFIABLE",
                    specificChannelContainerName);

        dcmDspComCtrlSpecificChannel.ref.nsAddValue("REFERENCE", DCM_DSP_SPECIFIC_CHANNEL_REFERENCE,
                path);
        // The stored subnet number is the second half of the pair used as the key in the set.
        dcmDspComCtrlSpecificChannel.var.nsAddInt("INTEGER", DCM_DSP_SUBNET_NUMBER,
                channelAndSubNetNr.getLast());
    }

    /**
     * Creates a container named from the mangled cluster name plus "_SubNode_" and the running
     * number, points it at the ComM channel and stores the sub-node number.
     */
    private void configureComControlSubNodeContainer(Pair<ICommunicationCluster, Long> channelAndNodeNr,
            DCtxt dcmDspComControlSubNodeTable, int subNodeContainerNumber, INameMangler nm) {

        String subNodeChannelName = nm.getMangledName(channelAndNodeNr.getFirst());
        String path = getComMConfiguration(subNodeChannelName);

        String suffix = SUB_NODE + subNodeContainerNumber;
        String subNodeContainerName = subNodeChannelName + suffix;
        DCtxt dcmDspComControlSubNode =
            dcmDspComControlSubNodeTable.ctr.nsAddCtr("IDENTIFIABLE", subNodeContainerName);

        dcmDspComControlSubNode.ref.nsAddValue("REFERENCE", DCM_DSP_SUB_NODE_CHANNEL_REFERENCE, path);

        // The sub-node number from the pair is written as the sub-node id, so two sub-nodes on one
        // cluster differ here and in their running numbers.
        dcmDspComControlSubNode.var.nsAddInt("INTEGER", DCM_DSP_SUBNODE_ID,
                                             channelAndNodeNr.getLast());

    }

}
