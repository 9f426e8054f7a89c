package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IComMgrUserNeeds;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 *
 *         Helper class to provide functions for the ComManagementMappings of a system, relating them to the ComM channels
 *         of an ECU.
 */
public class ComManagementMappingHelper {

    /**
     * Represents the ECU that this ComManagementMapping Helper is created for.
     */
    private final IEcuInstance ecu;

    /**
     * All ComManagementMappings related to the system where the ECU is part of.
     */
    private final Collection<IIdentifiable> comManagementMappings;

    /**
     * For every portGroup in the system a set of connected ComManagementMappings is contained in the LinkedHashMap.
     */
    private final LinkedHashMap<IPortGroup, Collection<IIdentifiable>> portGroupToComManagementMappings;

    /**
     * All ComMgrUserNeeds related to the passed System.
     */
    private final Collection<IComMgrUserNeeds> comMgrUserNeeds;

    /**
     * Constructor.
     *
     * @param system
     *            the system that the passed ecu is part of.
     * @param ecu
     *            the ecu that this ComManagementMapping Helper is created for.
     */
    public ComManagementMappingHelper(ISystem system, IEcuInstance ecu) {
        this.ecu = ecu;
        this.comManagementMappings =
                    SystemModelAdaptor.getComMManagementMappingsOfSystem(system);

        this.portGroupToComManagementMappings = collectComManagementMappingsOfPortGroups();
        this.comMgrUserNeeds = getComMgrUserNeeds(system);
    }

    /**
     * Getter for the comManagementMappings.
     *
     * @return
     *         Collection of {@link IIdentifiable} objects.
     */
    public Collection<IIdentifiable> getComManagementMappings() {
        return comManagementMappings;
    }

    /**
     * getter for comMgrUserNeeds.
     *
     * @return
     *         The list of comMgrUserNeeds in the system.
     */
    public Collection<IComMgrUserNeeds> getComMgrUserNeeds() {
        return comMgrUserNeeds;
    }

    /**
     * Generates map between comMgrUserNeeds and com PduChannels via PncManagementMapping - PduChannel conditions, e.g. SignalPduGroup ->
     * Pdu -> PduChannel exists
     *
     * @param pdus2ComMChns
     *            contains all pdu references made by the signalIPdus to their pduChannels
     * @return
     *         the map between comMgrUserNeeds and com PduChannels via PncManagementMapping - PduChannel conditions
     */
    public Map<IComMgrUserNeeds, Collection<IEntity>> getComMgrUserNeedsToComMChannelMap(
                LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2ComMChns) {
        LinkedHashMap<IIdentifiable, Collection<IEntity>> comManagementToComMChannelMap =
                    collectComMManagementMappingChannelsAndClustersConnectedToEcu(pdus2ComMChns);
        Collection<IComMgrUserNeeds> cmMgrUserNeeds = getComMgrUserNeeds();
        return getComMgrUserNeedsToComMChannelMap(cmMgrUserNeeds, comManagementToComMChannelMap);
    }

    /**
     * Generates Port Group To ComManagementMapping Map by one iteration over all comManagementMappings that are passed (should be all of the system).
     *
     * @return The constructed map.
     */
    private LinkedHashMap<IPortGroup, Collection<IIdentifiable>> collectComManagementMappingsOfPortGroups() {

        LinkedHashMap<IPortGroup, Collection<IIdentifiable>> ret =
                    new LinkedHashMap<>();

        // Prepare retrievers.
        ParameterRetrieverAR44<Set<? extends IIdentifiable>> entitySetRetriever = new ParameterRetrieverAR44<>();
        ParameterRetrieverAR44<IPortGroup> portGroupRetriever = new ParameterRetrieverAR44<>();

        // Process all comManagementMappings.
        for (IIdentifiable comManagementMapping : comManagementMappings) {
            // Get all pgInSystemInstanceRefs of the current mapping.
            Optional<Set<? extends IIdentifiable>> optPgInSysInstRefs =
                        entitySetRetriever.getAttribute(comManagementMapping, "ComManagementPortGroups");
            if (optPgInSysInstRefs.isPresent()) {
                // One optional portGroup per pgInSystemInstanceRef.
                for (IEntity pgInSystemInstanceRef : optPgInSysInstRefs.get()) {
                    Optional<IPortGroup> optPortGroup = portGroupRetriever.getAttribute(pgInSystemInstanceRef, "Target");
                    if (optPortGroup.isPresent()) {
                        // Store the currently processed comManagementMapping for the current portGroup.
                        IPortGroup portGroup = optPortGroup.get();
                        Collection<IIdentifiable> comManagementMappingsOfPortGroup = null;
                        if (ret.containsKey(portGroup)) {
                            comManagementMappingsOfPortGroup = ret.get(portGroup);
                        } else {
                            comManagementMappingsOfPortGroup =
                                        new LinkedHashSet<>();
                            ret.put(portGroup, comManagementMappingsOfPortGroup);
                        }
                        comManagementMappingsOfPortGroup.add(comManagementMapping);

                    }
                }
            }
        }

        return ret;
    }

    private Collection<IComMgrUserNeeds> getComMgrUserNeeds(ISystem system) {
        Collection<IComMgrUserNeeds> ret = new LinkedHashSet<>();

        for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(system),
                    IComMgrUserNeeds.class)) {
            ret.add((IComMgrUserNeeds) ent);
        }
        return ret;
    }

    /**
     * Generates and collects PncManagementMappings in mappings to PncChannels.
     *
     * @param pdus2ComMChns
     *            map between pdus and com PduChannels of vlan
     * @return
     *         returns the map between PncManagementMappings and their ComM channels connected to the ECU
     */
    private LinkedHashMap<IIdentifiable, Collection<IEntity>> collectComMManagementMappingChannelsAndClustersConnectedToEcu(
                LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2ComMChns) {
        LinkedHashMap<IIdentifiable, Collection<IEntity>> ret =
                    new LinkedHashMap<>();
        // pdus of each mapping that are also part of the pdu groups of the ecu
        LinkedHashMap<IIdentifiable, LinkedHashSet<IISignalIPdu>> comMMappingToPdusMap =
                    getComMMappingToSignalPduMappings();

        for (IIdentifiable comMMapping : comManagementMappings) {
            Set<IEntity> comMChannelsOfComMMapping =
                        getComMChnsOfComMMappingByReferencedPdusAndPhysChannels(pdus2ComMChns,
                                    comMMappingToPdusMap, comMMapping);
            ret.put(comMMapping, comMChannelsOfComMMapping);
        }
        return ret;
    }

    /**
     * Maps each comMgrUserNeed to the channels of the ComManagementMappings of its represented port group.
     *
     * @param cmMgrUserNeeds
     *            of System and ECU
     * @param comManagementToComMChannelMap
     *            map between PncManagementMappings and PduChannels
     * @return
     *         returns the filtered map between comMgrUserNeeds and PduChannels
     */
    private Map<IComMgrUserNeeds, Collection<IEntity>> getComMgrUserNeedsToComMChannelMap(
                Collection<IComMgrUserNeeds> cmMgrUserNeeds,
                LinkedHashMap<IIdentifiable, Collection<IEntity>> comManagementToComMChannelMap) {
        Map<IComMgrUserNeeds, Collection<IEntity>> ret =
                    new LinkedHashMap<>();
        for (IComMgrUserNeeds cmMgrUserNeed : cmMgrUserNeeds) {
            Collection<IEntity> pncEntitiesOfComMgrUserNeeds =
                        new LinkedHashSet<>();
            IPortGroup pgOfcmMgrUserNeed =
                        SystemModelAdaptor.getSwcServiceDependency(cmMgrUserNeed).getRepresentedPortGroup();
            if (portGroupToComManagementMappings.containsKey(pgOfcmMgrUserNeed)) {
                for (IEntity comManagementMappingOfPortGroup : portGroupToComManagementMappings.get(pgOfcmMgrUserNeed)) {
                    if (comManagementToComMChannelMap.containsKey(comManagementMappingOfPortGroup)) {
                        pncEntitiesOfComMgrUserNeeds.addAll(comManagementToComMChannelMap
                                    .get(comManagementMappingOfPortGroup));
                    }
                }
            }
            ret.put(cmMgrUserNeed, pncEntitiesOfComMgrUserNeeds);
        }
        return ret;
    }

    private LinkedHashMap<IIdentifiable, LinkedHashSet<IISignalIPdu>> getComMMappingToSignalPduMappings() {
        LinkedHashMap<IIdentifiable, LinkedHashSet<IISignalIPdu>> ret =
                    new LinkedHashMap<>();
        LinkedHashSet<IISignalIPdu> pdusOfPDUGroupsOfEcu =
                    ComMChannelHelper.getPdusOfISignalIPduGroups(ComMChannelHelper.getEcuISignalIPduGroups(this.ecu));
        for (IIdentifiable comMMapping : comManagementMappings) {
            LinkedHashSet<IISignalIPdu> pdusOfPduGroupsOfPncMappingAndEcu =
                        ComMChannelHelper.getPdusOfISignalIPduGroups(getComMMappingISignalIPduGroups(comMMapping));
            pdusOfPduGroupsOfPncMappingAndEcu.retainAll(pdusOfPDUGroupsOfEcu);
            ret.put(comMMapping, pdusOfPduGroupsOfPncMappingAndEcu);
        }
        return ret;
    }

    private LinkedHashSet<IISignalIPduGroup> getComMMappingISignalIPduGroups(IIdentifiable comMMapping) {
        LinkedHashSet<IISignalIPduGroup> ret =
                    new LinkedHashSet<>();
        ParameterRetrieverAR44<Set<? extends IISignalIPduGroup>> iSignalIpduGroupSetRetriever =
                    new ParameterRetrieverAR44<>();
        Optional<Set<? extends IISignalIPduGroup>> iSigPduGroupsOfComMMapping =
                    iSignalIpduGroupSetRetriever.getAttribute(comMMapping, "ComManagementGroups");
        if (iSigPduGroupsOfComMMapping.isPresent()) {
            for (IISignalIPduGroup topLevelComMSignalPduGroup : iSigPduGroupsOfComMMapping.get()) {
                ret.addAll(ComInfoCollector.getPduGroupsOfPduGroup(topLevelComMSignalPduGroup));
            }
        }
        return ret;
    }

    /**
     * Gets all PduChannels related to one comManagementMapping
     *
     * @param pdus2comMChns
     *            map between pdus and channels
     * @param comMMappingToPdusMap
     *            map between comMMappings and pdus
     * @param comMMapping
     *            used to determine results
     * @return
     *         returns the channels directly mapped to the comMMapping and the channels of its pdus
     */
    public LinkedHashSet<IEntity> getComMChnsOfComMMappingByReferencedPdusAndPhysChannels(
                LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2comMChns,
                Map<IIdentifiable, LinkedHashSet<IISignalIPdu>> comMMappingToPdusMap,
                IIdentifiable comMMapping) {
        // ComM channels directly mapped to the comMMapping and connected to the ecu
        LinkedHashSet<IEntity> comMChannelsOfMapping =
                    new LinkedHashSet<>(getMappedComMChnsOfComMMappingOfEcu(comMMapping));
        // add the ComM channels of the pdus related to the comMMapping
        if (comMMappingToPdusMap.containsKey(comMMapping)) {
            for (IISignalIPdu pduOfRelevantPncMapping : comMMappingToPdusMap.get(comMMapping)) {
                // pdus of the comMMapping
                if (pdus2comMChns.containsKey(pduOfRelevantPncMapping)) {
                    comMChannelsOfMapping.addAll(pdus2comMChns.get(pduOfRelevantPncMapping));
                }
            }
        }
        return comMChannelsOfMapping;
    }

    /**
     * If the mapping references PhysicalChannels, these will get filtered to determine the channels of the Ecu
     *
     * @param comMMapping
     *            the relevant Mapping
     * @return
     *         the ComM Channels directly mapped to ComMMapping of the ECU
     */
    private Collection<IEntity> getMappedComMChnsOfComMMappingOfEcu(IIdentifiable comMMapping) {
        Collection<IEntity> ret = Collections.emptySet();
        Optional<Set<? extends IPhysicalChannel>> optPhysChns =
                    new ParameterRetrieverAR44<Set<? extends IPhysicalChannel>>().getAttribute(comMMapping,
                                "PhysicalChannels");
        if (optPhysChns.isPresent()) {
            ret = ComMChannelHelper.getComMChnsOfPhysChnsOfEcu(optPhysChns.get(), ecu);
        }
        return ret;
    }
}
