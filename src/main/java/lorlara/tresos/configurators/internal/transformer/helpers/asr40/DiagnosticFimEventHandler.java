/*
 * Builds FiM event summary containers and event group containers under two given parent
 * containers, and records which container was made for which diagnostic element. Alias event
 * mappings are processed first and create a summary container for each mapped actual or alias
 * event; group mappings and the helper's plain group lists then create group containers. Each
 * group member's summary gets a "FiMOutputSumEventRef" reference to its group, and its summary
 * container is created on demand if it does not yet exist. A summary whose element belongs to no
 * processed group adds a "group not found" status to the shared operation status. The handler's
 * single FimEventInfo instance carries state between these steps.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.FiMModelTransformerOperationStatus;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticFimAliasEventMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimEventGroup;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *This class handle all DiagnosticEvent, DiagnosticFimAliasEvent and its groups
 *according to there mappings 
 *@see IDiagnosticFimEventGroup
 *@see IDiagnosticFimAliasEventMapping
 */
public class DiagnosticFimEventHandler {

    /**
     * Holds the containers created for FiM events, FiM alias events and FiM event groups.
     */
    public static class FimEventInfo {
        /** Contains the DCtxt of each configured FiM event group. */
        public final Map<IDiagnosticFimEventGroup, DCtxt> diagEventGroupToDCtxtMap;
        
        /** Contains all the DCtxt of the unique part of configured FiMEvent. 
        *@see IDiagnosticCommonElement#getShortName
        */
        public final Map<IDiagnosticEvent, DCtxt> diagEventToDCtxtMap;
        /** Contains all the DCtxt of the unique part of configured FiMAliasEvent. */
        public final Map<IDiagnosticFimAliasEvent, DCtxt> fimAliasEventToDCtxtMap;
        /**
         * Linked maps keep entries in creation order, so later iteration (for example the
         * unassigned-event report) follows the order in which containers were added.
         */
        public FimEventInfo() {
            diagEventGroupToDCtxtMap = new LinkedHashMap<IDiagnosticFimEventGroup, DCtxt>();
            diagEventToDCtxtMap = new LinkedHashMap<IDiagnosticEvent, DCtxt>();
            fimAliasEventToDCtxtMap = new LinkedHashMap<IDiagnosticFimAliasEvent, DCtxt>();
        }
    }
    
    //container name prefixes
    private static final String FIM_EVENT_SUMMARY = "FimEventSummary_";
    /**
     * Each container name is one of these prefixes plus the element's mangled name, e.g. a mangled
     * name "Ev1" under FIM_EVENT_SUMMARY gives "FimEventSummary_Ev1".
     */
    private static final String FIM_ALIAS_EVENT_GROUP = "FimAliasEventGroup_";
    private static final String FIM_ACTUAL_EVENT_GROUP = "FimEventGroup_";
    private static final String FIM_ALIAS_EVENT_SUMMARY = "FimAliasEventSummary_";

    private final INameMangler nameMangler;
    private final APIOperationStatus status;
    /**
     * Filled in place by every create step and returned as the same instance by
     * configureFimEventContainers, so the two parent containers and the maps stay consistent only
     * within one handler.
     */
    private final FimEventInfo fimEventInfo;
    private final FiMHelper helper; 
    

    /**
     * The status object is used to collect reports; warnings are added to it, never thrown.
     */
    public DiagnosticFimEventHandler(INameMangler nameMangler,
            APIOperationStatus status, FiMHelper helper) {
        super();
        this.nameMangler = nameMangler;
        this.status = status;
        this.helper = helper;
        this.fimEventInfo = new FimEventInfo();
    }

    /**
     * Create "FimEventSummary_" for all DiagnosticEvents which are referenced
     * in FimAliasEventMapping_elements(use their actualEvent or aliasEvent to reference these)
     * and then add these events to "FIMEventGroup_"
     * create the "FiMEventSummary_" folder and then add these events to particular"FIMEventGroup_"
     * @param eventGroupContainerList : the "FIMEventGroup_" folder
     * @param eventContainerList : the "FIMEventSummary_" folder
     * @return the {@link FimEventInfo} object that contains all the DCtxt of the unique(An element cannot be repeatedly referenced) part of the collection of configured elements.
     */
    public FimEventInfo configureFimEventContainers(DCtxt eventGroupContainerList, DCtxt eventContainerList) {
        // Must run before group creation, so that groups reuse the summary containers made from
        // the alias event mappings rather than creating them again.
        createFimEventContainersFromAliasEventMappings(eventContainerList);
        // Runs last because its unassigned-event report compares against every summary created so
        // far, including those created by this call.
        createFimEventGroupContainers(eventGroupContainerList, eventContainerList);
        return fimEventInfo;
    }

    /**
     * Container names depend on this mangler, so two entities that mangle to the same name would
     * get the same container name under a parent.
     */
    private String getMangledName(IEntity entity) {
        return nameMangler.getMangledName(entity);
    }

    /**
     * Adds the given status to the collected operation status.
     */
    private void addStatus(APIOperationStatus apiOperationStatus) {
        status.addStatus(apiOperationStatus);
    }

    private void createFimEventContainersFromAliasEventMappings(DCtxt eventContainerList ) {
        for (IDiagnosticFimAliasEventMapping iDiagnosticFimAliasEventMapping : helper.fimAliasEventMappings) {
            IDiagnosticEvent actualEvent = iDiagnosticFimAliasEventMapping.getActualEvent();
            IDiagnosticFimAliasEvent aliasEvent = iDiagnosticFimAliasEventMapping.getAliasEvent();
            // When a mapping has both an actual and an alias event, only the actual event gets a
            // summary. A mapping with neither is skipped silently.
            if (actualEvent != null) {
                createActualEventContainer(actualEvent, eventContainerList);
            } else if (aliasEvent != null) {
                createAliasEventContainer(aliasEvent, eventContainerList);
            }
        }
    }

    /**
     * Shared by both summary kinds; only the prefix tells an actual event summary from an alias
     * event summary under the same parent.
     */
    private DCtxt createEventContainer(IDiagnosticCommonElement eventOrFimAliasEvent, String prefix, DCtxt eventContainerList) {
        return  eventContainerList.ctr.nsAddCtr(
                "IDENTIFIABLE",
                prefix + getMangledName(eventOrFimAliasEvent));
    }
    
    /**
     * create the DCtxt of the unique part of DiagnosticEvent, use "FimEventSummary_"
     * add the container and the actualContainer to diagEventToDCtxtMap map
     * */
    private DCtxt createActualEventContainer(IDiagnosticEvent actualEvent, DCtxt eventContainerList) {
        DCtxt fimEventSummary =createEventContainer(actualEvent, FIM_EVENT_SUMMARY, eventContainerList);        
        // Put overwrites any earlier entry for the same event, so the map keeps the most recently
        // created container.
        fimEventInfo.diagEventToDCtxtMap.put(actualEvent, fimEventSummary);
        return fimEventSummary;
    }

    /**
    * create the DCtxt of the unique part of DiagnosticAliasEvent, use "FimAliasEventSummary_"
    * add the container and the AliasContainer to fimAliasEventToDCtxtMap map
    * */
    private DCtxt createAliasEventContainer(IDiagnosticFimAliasEvent aliasEvent, DCtxt eventContainerList) {
        DCtxt aliasFiMSummaryEventIds = createEventContainer(aliasEvent, FIM_ALIAS_EVENT_SUMMARY, eventContainerList);        
        // Registering the alias summary here is what lets createAliasEventGroupContainer reuse it
        // instead of making a second one.
        fimEventInfo.fimAliasEventToDCtxtMap.put(aliasEvent, aliasFiMSummaryEventIds);
        return aliasFiMSummaryEventIds;
    }

    /**
     * The three sets gather which events ended up in some group and which alias groups were
     * already handled via mappings, for the list passes and the report below.
     */
    private void createFimEventGroupContainers(DCtxt eventGroupContainerList, DCtxt eventContainerList) {    
        // collection of all configured actual diagnostic events
        Set<IDiagnosticEvent> diagEventsAssignedToEventGroups =new LinkedHashSet<IDiagnosticEvent>();
        // collection of all configured alias diagnostic events
        Set<IDiagnosticFimAliasEvent> fimAliasEventsAssignedToEventGroups =new LinkedHashSet<IDiagnosticFimAliasEvent>();
        // collection of all configured alias event groups        
        Set<IDiagnosticFimAliasEventGroup> configuredFimAliasEventGroups = new LinkedHashSet<IDiagnosticFimAliasEventGroup>();    
        for (IDiagnosticFimAliasEventGroupMapping  iDiagnosticFimAliasEventGroupMapping: helper.fimAliasEventGroupMappings) {
            IDiagnosticFimEventGroup actualGroupEvent = iDiagnosticFimAliasEventGroupMapping.getActualEvent();
            IDiagnosticFimAliasEventGroup aliasGroupEvent = iDiagnosticFimAliasEventGroupMapping.getAliasEvent();
            // As with event mappings, the actual group takes precedence when both sides of a group
            // mapping are set.
            if (actualGroupEvent != null) {
                diagEventsAssignedToEventGroups.addAll(createActualEventGroupContainer(actualGroupEvent, eventGroupContainerList, eventContainerList));
                configuredFimAliasEventGroups.add(aliasGroupEvent);
            } else if (aliasGroupEvent != null) {
                fimAliasEventsAssignedToEventGroups.addAll(createAliasEventGroupContainer(aliasGroupEvent, eventGroupContainerList, eventContainerList));
                configuredFimAliasEventGroups.add(aliasGroupEvent);
            }
        }
        // Groups from the helper's plain lists are processed after the mappings; each of these
        // calls skips groups already handled above.
        diagEventsAssignedToEventGroups.addAll(createActualEventGroupContainersFromEventGroupList(eventGroupContainerList, eventContainerList));
        fimAliasEventsAssignedToEventGroups.addAll(createAliasEventGroupContainersFromAliasEventGroupList(eventGroupContainerList, eventContainerList, configuredFimAliasEventGroups));
        reportUnassignedEvents(diagEventsAssignedToEventGroups, fimAliasEventsAssignedToEventGroups);
    }

    /**
     * An event counts as unassigned if it has a summary container but appears in no group's member
     * set. Members whose summaries were created lazily are always assigned.
     */
    private void reportUnassignedEvents(Set<IDiagnosticEvent> diagEventsAssignedToEventGroups, Set<IDiagnosticFimAliasEvent> fimAliasEventsAssignedToEventGroups) {
        //CHECKSTYLE.OFF: Indentation|LineLength - Do not agree on line length
        Set<IDiagnosticEvent> allConfiguredDiagEvents = fimEventInfo.diagEventToDCtxtMap.keySet();
        // Emits one status per unassigned actual event, named by its short name, in the order its
        // summary was created.
        for (IDiagnosticEvent iDiagnosticEvent : inFirstButNotInLast(allConfiguredDiagEvents, diagEventsAssignedToEventGroups)) {
            addStatus(FiMModelTransformerOperationStatus.GROUP_NOT_FOUND_ACTUAL_EVENT(iDiagnosticEvent.getShortName()));
        }
        Set<IDiagnosticFimAliasEvent> allConfiguredAliasEvents = fimEventInfo.fimAliasEventToDCtxtMap.keySet();
        for (IDiagnosticFimAliasEvent aliasEvent : inFirstButNotInLast(allConfiguredAliasEvents, fimAliasEventsAssignedToEventGroups)) {
            addStatus(FiMModelTransformerOperationStatus.GROUP_NOT_FOUND_ALIAS_EVENT(aliasEvent.getShortName()));
        }
        //CHECKSTYLE.ON
    }

    // set operation helper
    private <T> Set<T> inFirstButNotInLast(Set<T> first, Set<T> last) {
        // Copies the first set so neither input changes and its order is kept, e.g. first {A, B,
        // C} minus last {B} gives {A, C}.
        Set<T> ret = new LinkedHashSet<T>(first);
        ret.removeAll(last);
        return ret;
    }

    /**
     * Group containers go under the group parent, so summary and group names never collide even
     * when mangled names match.
     */
    private DCtxt createEventGroupContainer(IDiagnosticCommonElement eventGroupOrFimAliasEventGroup, String prefix, DCtxt eventGroupContainerList) {
        String eventGroupCtrName = getMangledName(eventGroupOrFimAliasEventGroup);
        return eventGroupContainerList.ctr.nsAddCtr(
                "IDENTIFIABLE",
                prefix + eventGroupCtrName);
    }

    /**
     * @param actualEventGroup
     * @param eventGroupContainerList "FIMEventGroup_" container
     * @param eventContainerList "FimEventSummary_" container
     */
    private Set<? extends IDiagnosticEvent> createActualEventGroupContainer(IDiagnosticFimEventGroup actualEventGroup, DCtxt eventGroupContainerList, DCtxt eventContainerList) {
        // Registering the group before walking its members lets
        // createActualEventGroupContainersFromEventGroupList detect that this group was already
        // built.
        DCtxt fimEventGroupCtr =  createEventGroupContainer(actualEventGroup, FIM_ACTUAL_EVENT_GROUP, eventGroupContainerList);        
        fimEventInfo.diagEventGroupToDCtxtMap.put(actualEventGroup, fimEventGroupCtr);
        // The whole member set is returned, so the caller counts every member as assigned whether
        // its summary already existed or was made here.
        Set<? extends IDiagnosticEvent> eventsOfActualEventGroup = actualEventGroup.getEvents();
        // add "FIMEventSummary_" to "FIMEventGroup_"
        for (IDiagnosticEvent eventOfActualEventGroup : eventsOfActualEventGroup) {
            DCtxt fimActualEventCtr = fimEventInfo.diagEventToDCtxtMap.get(eventOfActualEventGroup);
            // An event that appeared in no alias event mapping still gets a summary here, so
            // summaries can come from group membership alone.
            if (fimActualEventCtr == null) {
                fimActualEventCtr = createActualEventContainer(eventOfActualEventGroup, eventContainerList);
            }
            addFimEventToEventGroupRef(fimActualEventCtr, fimEventGroupCtr);
        }
        return eventsOfActualEventGroup;
    }

    /**
     * The reference sits on the summary container and points to the group container, so a summary
     * in several groups gets one reference per group.
     */
    private void addFimEventToEventGroupRef(DCtxt fimEventCtr, DCtxt fimEventGroupCtr) {
        fimEventCtr.ref.nsAddRef(
                "REFERENCE",
                "FiMOutputSumEventRef",
                fimEventGroupCtr);
    }

    /**
     * Unlike actual groups, alias group containers are not stored in FimEventInfo; duplicate
     * detection for them relies on the configuredFimAliasEventGroups set instead.
     */
    private Set<? extends IDiagnosticFimAliasEvent> createAliasEventGroupContainer(IDiagnosticFimAliasEventGroup aliasEventGroup, DCtxt eventGroupContainerList, DCtxt eventContainerList) {
        DCtxt fimAliasEventGroupCtr = createEventGroupContainer(aliasEventGroup, FIM_ALIAS_EVENT_GROUP, eventGroupContainerList);
        // Members are taken from the grouped alias events, and their summaries use the alias
        // prefix and live in the alias summary map.
        Set<? extends IDiagnosticFimAliasEvent> aliasEventsOfAliasEventGroup = aliasEventGroup.getGroupedAliasEvents();
        // add "FimAliasEventSummary_" to "FimAliasEventGroup_"
        for (IDiagnosticFimAliasEvent aliasEventOfAliasEventGroup : aliasEventsOfAliasEventGroup) {
            DCtxt fimEventSummary = fimEventInfo.fimAliasEventToDCtxtMap.get(aliasEventOfAliasEventGroup);
            if (fimEventSummary == null) {
                fimEventSummary = createAliasEventContainer(aliasEventOfAliasEventGroup, eventContainerList);           
            }
            addFimEventToEventGroupRef(fimEventSummary, fimAliasEventGroupCtr);
        }
        return aliasEventsOfAliasEventGroup;
    }

    /**
     * The result holds only the members of groups built here, which the caller merges with those
     * from the mapping pass.
     */
    private Set<IDiagnosticEvent> createActualEventGroupContainersFromEventGroupList(
            DCtxt eventGroupContainerList, DCtxt eventContainerList) {
        Set<IDiagnosticEvent> diagEventsOfConfiguredEventGroups = new LinkedHashSet<IDiagnosticEvent>();
        for (IDiagnosticFimEventGroup iDiagnosticFimEventGroup : helper.fimEventGroups) {
            // Skips groups already built from group mappings, so no group gets a second container
            // or a second set of references from this pass.
            if(!fimEventInfo.diagEventGroupToDCtxtMap.containsKey(iDiagnosticFimEventGroup)) {
                diagEventsOfConfiguredEventGroups.addAll(createActualEventGroupContainer(iDiagnosticFimEventGroup, eventGroupContainerList, eventContainerList));
            }
        }
        return diagEventsOfConfiguredEventGroups;
    }

    /**
     * The configured set comes from the mapping pass and decides which alias groups were already
     * built.
     */
    private Set<IDiagnosticFimAliasEvent> createAliasEventGroupContainersFromAliasEventGroupList(
            DCtxt eventGroupContainerList,
            DCtxt eventContainerList, 
            Set<IDiagnosticFimAliasEventGroup> configuredFimAliasEventGroups) {
        
        Set<IDiagnosticFimAliasEvent> aliasEventsOfConfiguredAliasEventGroups = new LinkedHashSet<IDiagnosticFimAliasEvent>();
        //CHECKSTYLE.OFF: LineLength - Do not agree on line length
        Set<IDiagnosticFimAliasEventGroup> fimAliasEventGroup = helper.fimAliasEventGroups;
        for (IDiagnosticFimAliasEventGroup iDiagnosticFimAliasEventGroup : fimAliasEventGroup) {
            //CHECKSTYLE.ON
            if(!configuredFimAliasEventGroups.contains(iDiagnosticFimAliasEventGroup)) {
                aliasEventsOfConfiguredAliasEventGroups.addAll(createAliasEventGroupContainer(iDiagnosticFimAliasEventGroup, eventGroupContainerList, eventContainerList));
            }
        }
        return aliasEventsOfConfiguredAliasEventGroups;
    }

}
