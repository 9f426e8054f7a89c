package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.EthSwtModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.CouplingPortRoleEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.EthernetCouplingPortSchedulerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.EthernetMacLayerTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.EthernetPhysicalLayerTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.EthernetSwitchVlanEgressTaggingEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortDetails;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortFifo;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortScheduler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortShaper;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortStructuralElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortTrafficClassAssignment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPriorityRegeneration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IVlanMembership;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the actual mapping of System-Description data to EthSwt
 * configuration-data for transforming to definition files for ASR 4.0.
 * 
 */
public class EthSwtTransformer extends AbstractV2ComTransformer {

    /**
     * Creates a new EthSwtTransformer for transforming System data to EthSwt
     * configuration definition files for ASR 4.0.
     */
    public EthSwtTransformer() {
        super("EthSwt");
    }

    @Override
    public void doTransform(ISystem systemModel,
            IEcuInstance ecuInstance,
            Map<String, ModuleConfiguration> modules,
            Map<String, String> options,
            DCtxt dataContext,
            INameMangler nm) throws APIException {

        Collection<ICouplingElement> switchesOfEcu = EthernetInfoCollector.getSwitchesOfEcu(ecuInstance);
        if (!switchesOfEcu.isEmpty()) {
            DCtxt ethSwtConfigList = dataContext.ctr.nsAddCtrLst("EthSwtConfig");
            for (ICouplingElement switchOfEcu : switchesOfEcu) {
                exportSwitch(ethSwtConfigList, switchOfEcu, nm);
            }
        } else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("ethernet switch"));
        }
    }

    private void exportSwitch(DCtxt ethSwtConfigList, ICouplingElement ethSwitch, INameMangler nm) {
        String switchName = EthernetInfoCollector.getEthSwtCtrNameOfSwitch(ethSwitch, nm);
        DCtxt ethSwithCtr = ethSwtConfigList.ctr.nsAddCtr("IDENTIFIABLE", switchName);
        Collection<? extends ICouplingPort> ethPorts = ethSwitch.getCouplingPorts().values();
        if (!ethPorts.isEmpty()) {
            DCtxt ethSwtPortList = ethSwithCtr.ctr.nsAddCtrLst("EthSwtPort");
            for (ICouplingPort ethPort : ethPorts) {
                exportPort(ethSwtPortList, ethPort, nm);
            }
        }
    }

    private void exportPort(DCtxt ethSwtPortList, ICouplingPort port, INameMangler nm) {
        String portName = EthernetInfoCollector.getEthSwtCtrNameOfSwitchPort(port, nm);
        DCtxt ethSwtPortCtr = ethSwtPortList.ctr.nsAddCtr("IDENTIFIABLE", portName);

        // set fix Port configuration
        exportPortRole(port, ethSwtPortCtr);

        // machine specific configuration
        exportPortPhysicalLayerType(port, ethSwtPortCtr);
        exportPortMacLayerType(port, ethSwtPortCtr);

        // pre-defined MAC addresses
        exportPortMACAddresses(port, ethSwtPortCtr);

        // export port-egress configuration
        exportEgress(port, ethSwtPortCtr, nm);

        // export port-ingress configuration
        exportIngress(port, ethSwtPortCtr, nm);

        // export the VLAN membership list
        exportVLANMembershipList(port, ethSwtPortCtr);
    }

    private void exportPortRole(ICouplingPort port, DCtxt ethSwtPortCtr) {
        String role = COUPLING_PORT_ROLE_ENUM_MAP.get(port.getCouplingPortRole());
        if (role != null) {
            ethSwtPortCtr.var.nsAddValue("ENUMERATION", "EthSwtPortRole", role);
        }
    }

    private void exportIngress(ICouplingPort port, DCtxt ethSwtPortCtr, INameMangler nm) {
        DCtxt ingressCtr = ethSwtPortCtr.ctr.nsAddCtr("IDENTIFIABLE", "EthSwtPortIngress");

        // export the configured VLAN-modification value of the port
        exportIngressVlanModification(port, ingressCtr);

        Collection<? extends IEthernetPriorityRegeneration> prioReGenEntries = Collections.emptyList();
        Collection<? extends ICouplingPortTrafficClassAssignment> trafficClassAssignmentEntries = Collections.emptyList();
        ICouplingPortDetails portDetails = port.getCouplingPortDetails();
        if (portDetails != null) {
            // get the ingress specific configuration stuff
            prioReGenEntries = SystemModelAdaptor.getEthernetPriorityRegenerations(portDetails);
            trafficClassAssignmentEntries = SystemModelAdaptor.getEthernetTrafficClassAssignments(portDetails);
        }

        // write the collected regeneration entries to our configuration
        exportIngressPrioRegenEntries(prioReGenEntries, ingressCtr, nm);
        // write the collected traffic-class assignment entries to our
        // configuration
        exportIngressPrioToTrafficClassEntries(trafficClassAssignmentEntries, ingressCtr, nm);

        // configure the default-VLAN and default-priority for this ingress
        exportIngressDefaultVLANAndPriority(port, ingressCtr);
    }

    private void exportIngressDefaultVLANAndPriority(ICouplingPort port,
            DCtxt ingressCtr) {

        IEthernetPhysicalChannel defaultVlan = port.getDefaultVlan();
        Long defaultVLANId = defaultVlan != null ? EthernetInfoCollector.getVLANIdFromVLAN(defaultVlan) : null;
        ParameterSetter.setLong(defaultVLANId, ingressCtr, "EthSwtPortIngressDefaultVlan", false, m_status);
        Long priorityValue = this.getIngressDefaultPriorityForPort(port, defaultVlan);
        ParameterSetter.setLong(priorityValue, ingressCtr, "EthSwtPortIngressDefaultPriority", false, m_status);

    }

    /**
     * Determines the default priority to set on the ingress. This can be
     * retrieved from the port itself if an ingress default VLAN is given and we
     * can find that VLAN in the list of VLAN-memberships for this port. If the
     * default-VLAN is not available then it is tried to retrieve the default
     * priority from any of the VLAN-memberships for this port.
     * 
     * @param port
     *            the port for which to retrieve the default ingress priority
     * @param defaultVlan
     *            the default VLAN of this port
     * @return the default ingress priority
     */
    private Long getIngressDefaultPriorityForPort(ICouplingPort port,
            IEthernetPhysicalChannel defaultVlan) {

        Long ret = null;
        // default ret is null because we don't have a default-priority
        // try to retrieve the default priority for the configured default-VLAN
        // of the port.
        if (defaultVlan != null) {
            ret = getDefaultPrioForVLAN(defaultVlan, port);
        } // no else we cannot retrieve the default priority then

        if (ret == null) {
            // as we have no default priority for the default-VLAN we
            // have to retrieve the default priority from the list of
            // VLAN-memberships of this port or null if no default priority can
            // be determined!
            Set<Long> allDefaultPrios = this.getDefaultPrioritiesOfPortMemberships(port);
            if (allDefaultPrios.size() == 1) {
                // only in this case we can set the default priority for the
                // ingress!
                ret = allDefaultPrios.iterator().next();
            } // no else as we cannot determine a default priority for the port!
        }
        return ret;
    }

    /**
     * Retrieves all used default priorities of the port membership to all VLANs
     * of the given port. The values are returned as set to avoid duplicates in
     * the result. By that any configured VLAN membership that has not a valid
     * default priority is ignored and might not contribute to the set of
     * returned default priorities!
     * 
     * @param port
     *            the ICouplingPort of which to retrieve all default priorities
     *            of the configured VLAN memberships
     * @return the set of all configured default priorities
     */
    private Set<Long> getDefaultPrioritiesOfPortMemberships(ICouplingPort port) {
        Set<Long> ret = new LinkedHashSet<>();
        for (IVlanMembership membership : port.getVlanMemberships()) {
            if (membership.isDefaultPriorityValid()) {
                ret.add(membership.getDefaultPriority());
            }
        }
        return ret;
    }

    private void exportIngressVlanModification(ICouplingPort port, DCtxt ingress) {
        IEthernetPhysicalChannel vlanModifier = port.getVlanModifier();
        if (vlanModifier != null) {
            Long vlanID = EthernetInfoCollector.getVLANIdFromVLAN(vlanModifier);
            if (vlanID != null) {
                ingress.var.nsAddInt("INTEGER", "EthSwtPortIngressVlanModification", vlanID);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortIngressVlanModification", ingress.getPath()));
            }
        } // no else as the VLAN-modification can be null
    }

    private void exportIngressPrioRegenEntries(Collection<? extends IEthernetPriorityRegeneration> prioRegenAssignments,
            DCtxt ingressCtr, INameMangler nm) {
        // rebuild the ingressPriority-entries as map to avoid
        // duplicates in the map!
        Map<Long, Pair<Long, String>> ingressPrioToRegenPrioMap = this.getIngressPrioToRegenPrioMap(prioRegenAssignments, nm);
        if (!ingressPrioToRegenPrioMap.isEmpty()) {
            DCtxt ethPrioRegenList = ingressCtr.ctr.nsAddCtrLst("EthSwtPriorityRegeneration");
            exportIngressMappingEntries(ethPrioRegenList, ingressPrioToRegenPrioMap,
                    "EthSwtPriorityRegenerationIngressPriority",
                    "EthSwtPriorityRegenerationRegeneratedPriority");
        }
    }

    /**
     * Retrieves the mapping from priority to regenerated priority according to
     * the given iterable of EthernetPriorityRegeneration to add to the
     * configuration. This function removes any duplicates and configurations
     * with missing priority-information.
     * 
     * @param prioRegenAssignments
     *            the collection of ingress-priority entries
     * @param nm
     *            the name mangler for creating unique names for the
     *            configuration entries
     * @return a map of the distinct ingress-priority assignments to the
     *         regenerated priority
     */
    private Map<Long, Pair<Long, String>> getIngressPrioToRegenPrioMap(
            Collection<? extends IEthernetPriorityRegeneration> prioRegenAssignments,
            INameMangler nm) {

        Map<Long, Pair<Long, String>> ret = new LinkedHashMap<>();
        for (IEthernetPriorityRegeneration prioRegenAssignment : prioRegenAssignments) {
            if (prioRegenAssignment.isIngressPriorityValid()) {
                Long key = prioRegenAssignment.getIngressPriority();

                // we only fulfill the first configuration for the same ingress
                // priority - that means any duplicate entries for one ingress
                // priority are ignored!
                if (!ret.containsKey(key)) {
                    // no mapping exists, we only store the value for the
                    // ingress-priority if a regenerated priority is also
                    // defined!
                    if (prioRegenAssignment.isRegeneratedPriorityValid()) {
                        Long regenPrio = prioRegenAssignment.getRegeneratedPriority();
                        String ctrName = nm.getMangledName(prioRegenAssignment);
                        ret.put(key, new Pair<Long, String>(regenPrio, ctrName));
                    } // no else as we cannot add the entry if no regen-prio is
                      // defined - such an entry is skipped
                }
            } // no else
        }
        return ret;
    }

    private void exportIngressPrioToTrafficClassEntries(
            Collection<? extends ICouplingPortTrafficClassAssignment> trafficClassAssignments,
            DCtxt ingressCtr,
            INameMangler nm) {

        // If this assignment-list is empty then no traffic class can be
        // determined for this port!
        // if the list only contains ONE element and this element has NO
        // priorities mapped, we set a general traffic class assignment for the
        // port
        if (this.isSingleTrafficClassAssignment(trafficClassAssignments)) {
            // we allow the export of exactly ONE assignment if this is the case
            exportSingleTrafficClassAssignment(trafficClassAssignments.iterator().next(), ingressCtr);
        } else {
            // rebuild the ingressPriority-entries as map to avoid
            // duplicates in the map!
            Map<Long, Pair<Long, String>> trafficClassAssignmentMap = this.getIngressPrioToTrafficClassMap(trafficClassAssignments, nm);
            if (!trafficClassAssignmentMap.isEmpty()) {
                DCtxt trafficClassAssignmentList = ingressCtr.ctr.nsAddCtrLst("EthSwtPriorityTrafficClassAssignment");
                exportIngressMappingEntries(trafficClassAssignmentList, trafficClassAssignmentMap,
                        "EthSwtPriorityTrafficClassAssignmentPriority",
                        "EthSwtPriorityTrafficClassAssignmentTrafficClass");
            }
        }
    }

    /**
     * Fulfill the map with the configuration-Entries. The value of this entries
     * is the traffic class and the mangled Name of the ctrlItem as first and
     * last part of a Pair! The key of the entry is the priority to be mapped to
     * the Traffic Class in the ECU configuration.
     * 
     * @param trafficClassAssignments
     *            the traffic class assignments of the port
     * @param nm
     *            the name mangler for creating unique names
     * @return a map of the distinct priorities to their traffic class and
     *         container name
     */
    private Map<Long, Pair<Long, String>> getIngressPrioToTrafficClassMap(
            Collection<? extends ICouplingPortTrafficClassAssignment> trafficClassAssignments,
            INameMangler nm) {

        Map<Long, Pair<Long, String>> ret = new LinkedHashMap<>();
        for (ICouplingPortTrafficClassAssignment trafficClassAssignment : trafficClassAssignments) {
            if (trafficClassAssignment.isTrafficClassValid()) {
                String mangledName = nm.getMangledName(trafficClassAssignment);
                Long value = trafficClassAssignment.getTrafficClass();
                for (long prio : trafficClassAssignment.getPrioritys()) {
                    Long key = prio;
                    if (!ret.containsKey(key)) {
                        StringBuilder b = new StringBuilder();
                        b.append(mangledName);
                        b.append('_').append(key);
                        ret.put(key, new Pair<Long, String>(value, b.toString()));
                    } // no else - skip any duplicate priority
                }
            }
        }
        return ret;
    }

    /**
     * Exports the single mapping entries. The key of the mapping is written to
     * the key parameter whereas the value is written to the value parameter.
     * 
     * @param entryList
     *            the DCTXT that should contain the EntryElements
     * @param mappingEntries
     *            a map of the entries as Pair with their ctrName so we don't
     *            need to create again the name!
     */
    private void exportIngressMappingEntries(DCtxt entryList,
            Map<Long, Pair<Long, String>> mappingEntries,
            String keyParamName,
            String valueParamName) {

        for (Long key : mappingEntries.keySet()) {
            Pair<Long, String> value = mappingEntries.get(key);
            String ctrName = value.getLast();
            DCtxt entryCtr = entryList.ctr.nsAddCtr("IDENTIFIABLE", ctrName);
            entryCtr.var.nsAddInt("INTEGER", keyParamName, key);
            entryCtr.var.nsAddInt("INTEGER", valueParamName, value.getFirst());
        }
    }

    /**
     * Checks whether the given assignment-list has exactly one entry and that
     * this entry does not implement any Assignment of Prio to TrafficClass.
     * This case can be interpreted as a global TrafficClass assignment for the
     * port!
     * 
     * @param trafficClassAssignments
     *            the traffic class assignments of the port
     * @return true if the given List is "single" and can be interpreted as
     *         global traffic class assignment!
     */
    private boolean isSingleTrafficClassAssignment(
            Collection<? extends ICouplingPortTrafficClassAssignment> trafficClassAssignments) {

        return trafficClassAssignments.size() == 1
                && trafficClassAssignments.iterator().next().getPrioritys().length == 0;
    }

    /**
     * This function implements the exporting of the special assignment of
     * Ingress-Priority to Traffic-Class. According to this special assignment
     * EACH traffic is assigned to the given traffic-Class. This is only the
     * case if the list of Traffic-Classes to Priority is empty!
     * 
     * @param trafficClassAssignment
     *            the assignment to write to the configuration
     * @param ingressCtr
     *            the container of the Ingress section for adding the assignment
     *            parameter
     */
    private void exportSingleTrafficClassAssignment(
            ICouplingPortTrafficClassAssignment trafficClassAssignment,
            DCtxt ingressCtr) {
        if (trafficClassAssignment.isTrafficClassValid()) {
            ingressCtr.var.nsAddInt("INTEGER", "EthSwtPortTrafficClassAssignment", trafficClassAssignment.getTrafficClass());
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortTrafficClassAssignment", ingressCtr.getPath()));
        }
    }

    private void exportEgress(ICouplingPort port, DCtxt ethSwtPortCtr, INameMangler nm) {
        Collection<? extends ICouplingPortStructuralElement> structEls = Collections.emptyList();
        ICouplingPortScheduler lastEgressScheduler = null;
        ICouplingPortDetails portDetails = port.getCouplingPortDetails();
        if (portDetails != null) {
            structEls = portDetails.getCouplingPortStructuralElements().values();
            lastEgressScheduler = portDetails.getLastEgressScheduler();
        }
        if (!structEls.isEmpty()) {
            DCtxt egress = ethSwtPortCtr.ctr.nsAddCtr("IDENTIFIABLE", "EthSwtPortEgress");

            // first of all we export the FIFOs
            Collection<ICouplingPortStructuralElement> fifos = AbstractInstanceFilter.apply(FIFO_FILTER, structEls);
            Map<ICouplingPortStructuralElement, DCtxt> structElToCtrMap = new LinkedHashMap<>();
            if (!fifos.isEmpty()) {
                DCtxt fifoList = egress.ctr.nsAddCtrLst("EthSwtPortFifo"); // FIFOs
                structElToCtrMap.putAll(exportFifos(fifos, fifoList, nm));
            }

            // then we export all Shapers as they reference fifos
            Collection<ICouplingPortStructuralElement> shapers = AbstractInstanceFilter.apply(SHAPER_FILTER, structEls);
            if (!shapers.isEmpty()) {
                DCtxt shaperList = egress.ctr.nsAddCtrLst("EthSwtPortShaper"); // SHAPERs
                structElToCtrMap.putAll(exportShapers(shapers, shaperList, structElToCtrMap, nm));
            }

            // at last we export all schedulers as their predecessors may be
            // any of the structural elements
            Collection<ICouplingPortStructuralElement> schedulers = AbstractInstanceFilter.apply(SCHEDULER_FILTER, structEls);
            Map<ICouplingPortStructuralElement, DCtxt> schedulerToCtrMap = Collections.emptyMap();
            if (!schedulers.isEmpty()) {
                DCtxt schedulerList = egress.ctr.nsAddCtrLst("EthSwtPortScheduler"); // SCHEDULERs
                schedulerToCtrMap = exportSchedulers(schedulers, schedulerList, structElToCtrMap, nm);
            }

            // we have to fulfill the last egress scheduler
            DCtxt lastEgressSchedCtr = schedulerToCtrMap.get(lastEgressScheduler);
            if (lastEgressSchedCtr != null) {
                egress.ref.nsAddRef("REFERENCE", "EthSwtPortEgressLastSchedulerRef", lastEgressSchedCtr);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortEgressLastSchedulerRef", egress.getPath()));
            }
        }
    }

    /**
     * Retrieves the default priority for the given vlan if any
     * membership to that vlan exists that has a valid default
     * priority. If there is more than one membership configured to the given
     * vlan then the first configuration with a valid default priority is
     * returned. So the result is determined by the order of the
     * VLAN memberships of the port. This function returns null if no priority
     * configuration can be found!
     * 
     * @param vlan
     *            the vlan of which we want to retrieve the configured
     *            default priority
     * @param port
     *            the port from which we want to retrieve the default priority
     *            for the given VLAN!
     * @return the default priority for the given vlan or null if no
     *         default priority can be found
     */
    private Long getDefaultPrioForVLAN(IEthernetPhysicalChannel vlan, ICouplingPort port) {
        Long ret = null;
        for (IVlanMembership membership : port.getVlanMemberships()) {
            if (membership.getVlan() == vlan && membership.isDefaultPriorityValid()) {
                ret = membership.getDefaultPriority();
                break;
            }
        }
        return ret;
    }

    /**
     * writes the list of VLAN membership configuration of the port to the given
     * portCtr
     * 
     * @param port
     *            the port of which to export the VLAN memberships
     * @param ethSwtPortCtr
     *            the portCtr to add the VLAN configuration to
     */
    private void exportVLANMembershipList(ICouplingPort port, DCtxt ethSwtPortCtr) {
        Set<? extends IVlanMembership> vlanMemberships = port.getVlanMemberships();
        if (!vlanMemberships.isEmpty()) {
            DCtxt vlanMbList = ethSwtPortCtr.ctr.nsAddCtrLst("EthSwtPortVlanMembership");
            Set<Long> configuredVLANs = new LinkedHashSet<>();
            for (IVlanMembership vlanMembership : vlanMemberships) {
                Long vlanMembershipId = getVlanForwardingId(vlanMembership);
                if (vlanMembershipId != null) {
                    if (!configuredVLANs.contains(vlanMembershipId)) {
                        configuredVLANs.add(vlanMembershipId);
                        DCtxt vlanMbEntry = vlanMbList.ctr.nsAddCtr("IDENTIFIABLE", "EthSwtPortVlanMembership_" + vlanMembershipId);
                        ParameterSetter.setLong(vlanMembershipId, vlanMbEntry, "EthSwtPortVlanMembershipId", false, m_status);
                        String fwType = ETH_PORT_VLAN_TAGGING_ENUM_MAP.get(vlanMembership.getSendActivity());
                        if (fwType != null) {
                            vlanMbEntry.var.nsAddValue("ENUMERATION", "EthSwtPortVlanForwardingType", fwType);
                        } else {
                            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortVlanForwardingType", vlanMbEntry.getPath()));
                        }
                    } else {
                        // add a warning that we found a vlan-id more than once!
                        addStatus(EthSwtModelTransformerOperationStatus.VLAN_FW_VLAN_ID_FOUND_MULTIPLE_TIMES(vlanMembershipId, vlanMbList.getPath()));
                    }
                } else {
                    // add a status that there was no VLAN-Id found for the
                    // membership
                    addStatus(EthSwtModelTransformerOperationStatus.VLAN_FW_NO_VLAN_ID_FOUND(vlanMbList.getPath()));
                }
            }
        } // no else if no membership configured then there is no VLAN list to
          // export
    }

    /**
     * Retrieves the VLAN Id of the given membership's VLAN. If there is
     * no associated VLAN then this function returns null.
     * 
     * @param vlanMembership
     *            the vlanMembership of which we want to retrieve the vlanID
     * @return the VLAN Id of the associated VLAN
     */
    private Long getVlanForwardingId(IVlanMembership vlanMembership) {
        Long ret = null;
        IEthernetPhysicalChannel vlan = vlanMembership.getVlan();
        if (vlan != null) {
            ret = EthernetInfoCollector.getVLANIdFromVLAN(vlan);
        } // no else as we return null then for the VLAN-id
        return ret;
    }

    /**
     * exports all configured schedulers of the given scheduler-set and returns
     * the mapping to that given scheduler. This mapping has two main reasons.
     * First to connect each egress-configuration to its scheduler for easy
     * access and second for resolving the predecessors. The reverse mapping is
     * temporarily filled to be available for resolving the predecessor
     * requirements. With this scheme we have the possibility to always create
     * single references
     * 
     * @param schedulers
     *            the collected list of schedulers to export
     * @param schedulerList
     *            the list container to write the schedulers to
     * @param nm
     *            the name mangler for creating unique Ctr Names in the output
     *            configuration
     * @param predecessorToCtrMap
     *            the initial predecessorToCtrMap to access the predecessor
     *            Ctrs for all possible structural Elements (normally FIFOs)
     * @return a reverse mapping to all exported Containers to resolve all
     *         predecessors. This collection is also necessary to have a direct
     *         access to the last scheduler instance.
     */
    private Map<ICouplingPortStructuralElement, DCtxt> exportSchedulers(
            Collection<ICouplingPortStructuralElement> schedulers,
            DCtxt schedulerList,
            Map<ICouplingPortStructuralElement, DCtxt> predecessorToCtrMap,
            INameMangler nm) {
        Map<ICouplingPortStructuralElement, DCtxt> ret = new LinkedHashMap<>();
        for (ICouplingPortStructuralElement se : schedulers) {
            ICouplingPortScheduler scheduler = (ICouplingPortScheduler) se;
            DCtxt schedulerCtr = schedulerList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(scheduler));
            ret.put(scheduler, schedulerCtr);

            String schedulerType = ETH_PORT_SCHEDULER_ENUM_MAP.get(scheduler.getPortScheduler());
            if (schedulerType != null) {
                schedulerCtr.var.nsAddValue("ENUMERATION", "EthSwtPortSchedulerAlgorithm", schedulerType);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortSchedulerAlgorithm", schedulerCtr.getPath()));
            }
        }

        Map<ICouplingPortStructuralElement, DCtxt> allStructElsOfPort = new LinkedHashMap<>(predecessorToCtrMap);
        allStructElsOfPort.putAll(ret);

        // now we fill the results according to the new map for
        // each configured scheduler and export the predecessor-mapping
        for (ICouplingPortStructuralElement se : schedulers) {
            ICouplingPortScheduler scheduler = (ICouplingPortScheduler) se;
            DCtxt schedulerCtr = ret.get(se);

            // finally export all predecessors as single references
            // together with their order
            List<Pair<ICouplingPortStructuralElement, Long>> prioritizedPredecessors = EthernetInfoCollector.getCplPortSchedulerPredecessorsWithPriority(scheduler, 0L, 10L);
            if (!prioritizedPredecessors.isEmpty()) {
                DCtxt predecessorList = schedulerCtr.ctr.nsAddCtrLst("EthSwtPortSchedulerPredecessor");

                // add all predecessors as single references with their
                // priority as numeric value-parameter
                for (Pair<ICouplingPortStructuralElement, Long> prioritizedPredecessor : prioritizedPredecessors) {
                    ICouplingPortStructuralElement predecessor = prioritizedPredecessor.getFirst();

                    DCtxt predCtr = predecessorList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(predecessor));
                    predCtr.var.nsAddInt("INTEGER", "EthSwtPortSchedulerPredecessorOrder", prioritizedPredecessor.getLast());

                    // add the single predefined reference to the predecessor
                    DCtxt refPredCtr = allStructElsOfPort.get(predecessor);
                    if (refPredCtr != null) {
                        predCtr.ref.nsAddRef("REFERENCE", "EthSwtPortEgressPredecessorRef", allStructElsOfPort.get(predecessor));
                    } else {
                        addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortEgressPredecessorRef", predCtr.getPath()));
                    }
                }
            } // no else - no predecessors defined for this scheduler
        }
        return ret;
    }

    /**
     * exports all configured shapers of the given shaper-collection and returns
     * the mapping from that given shaper to the resulting DCTXT in the output.
     * The predecessor fifos of the shapers are referenced according to the
     * given fifo mapping.
     * 
     * @param shapers
     *            the collected list of shapers to export
     * @param shaperList
     *            the list container to write the shapers to
     * @param fifoToCtrMap
     *            a mapping from the configured fifos to their output
     *            containers! this cannot be null but can be an EMPTY map as
     *            input only!
     * @return a reverse mapping to all exported Containers to resolve all
     *         predecessors.
     */
    private Map<ICouplingPortStructuralElement, DCtxt> exportShapers(
            Collection<ICouplingPortStructuralElement> shapers,
            DCtxt shaperList,
            Map<ICouplingPortStructuralElement, DCtxt> fifoToCtrMap,
            INameMangler nm) {
        Map<ICouplingPortStructuralElement, DCtxt> ret = new LinkedHashMap<>();

        // For each available shaper we are setting the idle-slope value and
        // store the shaper-DCTXT to its list!
        for (ICouplingPortStructuralElement se : shapers) {
            ICouplingPortShaper shaper = (ICouplingPortShaper) se;

            DCtxt shaperCtr = shaperList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(shaper));
            ret.put(shaper, shaperCtr);

            // store the idle-slope if set
            if (shaper.isIdleSlopeValid()) {
                shaperCtr.var.nsAddInt("INTEGER", "EthSwtPortShaperIdleSlope", shaper.getIdleSlope());
            } // no else - this property is not mandatory

            // write the predefined reference to the predecessor fifo
            DCtxt predecessorFiFoCtr = fifoToCtrMap.get(shaper.getPredecessorFifo());
            if (predecessorFiFoCtr != null) {
                shaperCtr.ref.nsAddRef("REFERENCE", "EthSwtPortEgressPredecessorFifoRef", predecessorFiFoCtr);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthSwtPortEgressPredecessorFifoRef", shaperCtr.getPath()));
            }
        }
        return ret;
    }

    private Map<ICouplingPortStructuralElement, DCtxt> exportFifos(
            Collection<ICouplingPortStructuralElement> fifos,
            DCtxt fifoList,
            INameMangler nm) {

        Map<ICouplingPortStructuralElement, DCtxt> ret = new LinkedHashMap<>();
        for (ICouplingPortStructuralElement se : fifos) {
            ICouplingPortFifo fifo = (ICouplingPortFifo) se;
            // create a new CTR for the FIFO-configuration
            DCtxt fifoCtr = fifoList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(fifo));
            ret.put(fifo, fifoCtr);
            if (fifo.getAssignedTrafficClasss().length > 0) {
                DCtxt trafficClassList = fifoCtr.ctr.nsAddLst(null, "EthSwtPortFifoTrafficClassAssignment");
                Set<Long> configuredTrafficClasses = new LinkedHashSet<>();
                for (long trafficClass : fifo.getAssignedTrafficClasss()) {
                    Long configuredTrafficClass = trafficClass;
                    if (!configuredTrafficClasses.contains(configuredTrafficClass)) {
                        trafficClassList.var.nsAddInt("INTEGER", null, trafficClass);
                        configuredTrafficClasses.add(configuredTrafficClass);
                    } else {
                        // add a warning that we found a trafficClass more
                        // than once!
                        addStatus(EthSwtModelTransformerOperationStatus.FIFO_TRAFFIC_CLASS_FOUND_MULTIPLE_TIMES(trafficClass, fifoCtr.getPath()));
                    }
                }
            } // no else - no Traffic-Class assignment to this FIFO!
        }
        return ret;
    }

    private void exportPortPhysicalLayerType(ICouplingPort port, DCtxt ethSwtPortCtr) {
        String physLayer = ETH_PHYS_LAYER_TYPE_ENUM_MAP.get(port.getPhysicalLayerType());
        if (physLayer != null) {
            ethSwtPortCtr.var.nsAddValue("ENUMERATION", "EthSwtPortPhysicalLayerType", physLayer);
        }
    }

    private void exportPortMacLayerType(ICouplingPort port, DCtxt ethSwtPortCtr) {
        String macLayer = ETH_MAC_LAYER_TYPE_ENUM_MAP.get(port.getMacLayerType());
        if (macLayer != null) {
            ethSwtPortCtr.var.nsAddValue("ENUMERATION", "EthSwtPortMacLayerType", macLayer);
        }
    }

    /**
     * In this method we export the list of pre-configured MAC-addresses
     * 
     * @param port
     *            the port of which to export the MAC-addresses
     * @param ethSwtPortCtr
     *            the container to write new DCTXTs to
     */
    private void exportPortMACAddresses(ICouplingPort port, DCtxt ethSwtPortCtr) {
        Collection<String> macAddresses = EthernetInfoCollector.getMACAddressesOfSwitchPort(port);
        if (!macAddresses.isEmpty()) {
            DCtxt preDefMacMCastAddrList = ethSwtPortCtr.ctr.nsAddLst(null, "EthSwtPortPredefinedMacAddresses");
            for (String macAddress : macAddresses) {
                // check the configured mac address for validity
                if (EthernetInfoCollector.isValidMACAddress(macAddress)) {
                    preDefMacMCastAddrList.var.nsAddString("STRING", "EthSwtPortPredefinedMacAddresses", macAddress);
                } else {
                    addStatus(EthSwtModelTransformerOperationStatus.INVALID_PRECONFIGURED_MAC(macAddress, preDefMacMCastAddrList.getPath()));
                }
            }
        } // no else - no MAC-addresses defined for this Port
    }

    /**
     * maps EthernetPhysicalLayerTypeEnums to FW representations
     */
    private static final Map<EthernetPhysicalLayerTypeEnum, String> ETH_PHYS_LAYER_TYPE_ENUM_MAP = setupEthPhysLayerTypeEnumMap();

    /**
     * @return the EthPhysLayerTypeEnumMap
     */
    private static final Map<EthernetPhysicalLayerTypeEnum, String> setupEthPhysLayerTypeEnumMap() {
        Map<EthernetPhysicalLayerTypeEnum, String> ret = new LinkedHashMap<>();
        ret.put(EthernetPhysicalLayerTypeEnum._100BASE_TX, "ETHSWT_PORT_100BASE_TX");
        ret.put(EthernetPhysicalLayerTypeEnum._1000BASE_T, "ETHSWT_PORT_1000BASE_T");
        ret.put(EthernetPhysicalLayerTypeEnum._100BASE_T1, "ETHSWT_PORT_100BASE_T1");
        ret.put(EthernetPhysicalLayerTypeEnum._1000BASE_T1, "ETHSWT_PORT_1000BASE_T1");
        return ret;
    }

    /**
     * maps EthernetMacLayerTypeEnum to FW representations
     */
    private static final Map<EthernetMacLayerTypeEnum, String> ETH_MAC_LAYER_TYPE_ENUM_MAP = setupEthMacLayerTypeEnumMap();

    /**
     * @return the EthMacLayerTypeEnumMap
     */
    private static final Map<EthernetMacLayerTypeEnum, String> setupEthMacLayerTypeEnumMap() {
        Map<EthernetMacLayerTypeEnum, String> ret = new LinkedHashMap<>();
        ret.put(EthernetMacLayerTypeEnum.XMII, "ETHSWT_PORT_MAC_LAYER_TYPE_XMII");
        ret.put(EthernetMacLayerTypeEnum.XGMII, "ETHSWT_PORT_MAC_LAYER_TYPE_XGMII");
        ret.put(EthernetMacLayerTypeEnum.XXGMII, "ETHSWT_PORT_MAC_LAYER_TYPE_XXGMII");
        return ret;
    }

    /**
     * maps EthernetCouplingPortSchedulerEnums to FW representations
     */
    private static final Map<EthernetCouplingPortSchedulerEnum, String> ETH_PORT_SCHEDULER_ENUM_MAP = setupEthPortSchedulerEnumMap();

    /**
     * @return the PortSchedulerEnum map
     */
    private static Map<EthernetCouplingPortSchedulerEnum, String> setupEthPortSchedulerEnumMap() {
        Map<EthernetCouplingPortSchedulerEnum, String> ret = new LinkedHashMap<>();
        ret.put(EthernetCouplingPortSchedulerEnum.DEFICITROUNDROBIN, "ETHSWT_SCHEDULER_DEFICIT_ROUND_ROBIN");
        ret.put(EthernetCouplingPortSchedulerEnum.STRICTPRIORITY, "ETHSWT_SCHEDULER_STRICT_PRIORITY");
        ret.put(EthernetCouplingPortSchedulerEnum.WEIGHTEDROUNDROBIN, "ETHSWT_SCHEDULER_WEIGHTED_ROUND_ROBIN");
        return ret;
    }

    private static final Map<EthernetSwitchVlanEgressTaggingEnum, String> ETH_PORT_VLAN_TAGGING_ENUM_MAP = setupEthPortVLANTaggingEnumMap();

    /**
     * @return the EthPortVLANTaggingEnumMap
     */
    private static Map<EthernetSwitchVlanEgressTaggingEnum, String> setupEthPortVLANTaggingEnumMap() {
        Map<EthernetSwitchVlanEgressTaggingEnum, String> ret = new LinkedHashMap<>();
        ret.put(EthernetSwitchVlanEgressTaggingEnum.NOTSENT, "ETHSWT_NOT_SENT");
        ret.put(EthernetSwitchVlanEgressTaggingEnum.SENTTAGGED, "ETHSWT_SENT_TAGGED");
        ret.put(EthernetSwitchVlanEgressTaggingEnum.SENTUNTAGGED, "ETHSWT_SENT_UNTAGGED");
        return ret;
    }

    private static final Map<CouplingPortRoleEnum, String> COUPLING_PORT_ROLE_ENUM_MAP = setupCouplingPortRoleEnumMap();

    private static Map<CouplingPortRoleEnum, String> setupCouplingPortRoleEnumMap() {
        Map<CouplingPortRoleEnum, String> ret = new LinkedHashMap<>();
        ret.put(CouplingPortRoleEnum.HOSTPORT, "ETHSWT_HOST_PORT");
        ret.put(CouplingPortRoleEnum.UPLINKPORT, "ETHSWT_UP_LINK_PORT");
        return ret;
    }

    /**
     * A Filter for filtering a single type from a collection
     * 
     * @param <T>
     *            the type of the filtered instances
     */
    private static class SubClassFilter<T extends IEntity> extends AbstractInstanceFilter<T> {
        private final Class<? extends T> subClass;

        /**
         * creates a new instance
         * 
         * @param subClass
         *            the class to filter
         */
        SubClassFilter(Class<? extends T> subClass) {
            this.subClass = subClass;
        }

        @Override
        public boolean retainInst(T inst) {
            return this.subClass.isAssignableFrom(inst.getClass());
        }

    }

    /**
     * constant for SubClassFilter for filtering all fifos
     */
    private static final SubClassFilter<ICouplingPortStructuralElement> FIFO_FILTER = new SubClassFilter<>(ICouplingPortFifo.class);

    /**
     * constant for SubClassFilter for filtering all shapers
     */
    private static final SubClassFilter<ICouplingPortStructuralElement> SHAPER_FILTER = new SubClassFilter<>(ICouplingPortShaper.class);

    /**
     * constant for SubClassFilter for filtering all schedulers
     */
    private static final SubClassFilter<ICouplingPortStructuralElement> SCHEDULER_FILTER = new SubClassFilter<>(ICouplingPortScheduler.class);

}
