/*
 * Builds one container node under the supplied list node for each distinct collection of enable
 * conditions among the given groups. Each container holds references to enable-condition nodes
 * that the caller created beforehand. doRun walks the groups in set order and maps every group to
 * a container, either a new one or an existing one it shares. The result is read through
 * getEnableConditionGroupToDCtxtMap, so it is complete only after doRun.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticcondition.IDiagnosticEnableCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticconditiongroup.IDiagnosticEnableConditionGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DiagnosticEnableConditionGroupHandler extends AbstractCommonElementHandler

{
    private Set<IDiagnosticEnableConditionGroup> diagnosticEnableConditionGroups;
    private DCtxt demEnableConditionGroupList;
    /**
     * Supplied already filled by the caller; an enable condition missing from it gets no reference
     * in any group.
     */
    private Map<IDiagnosticEnableCondition, DCtxt> enableConditionToDCtxtMap;
    /**
     * Filled only by doRun; several groups can map to the same DCtxt, so values are not unique.
     */
    private Map<IDiagnosticEnableConditionGroup, DCtxt> enableConditionGroupToDCtxtMap = new HashMap<>();


    public DiagnosticEnableConditionGroupHandler(final INameMangler nameMangler, final APIOperationStatus status,
        final Set<IDiagnosticEnableConditionGroup> diagnosticEnableConditionGroups,
        final DCtxt demEnableConditionGroupList, final Map<IDiagnosticEnableCondition, DCtxt> enableConditionToDCtxtMap)
    {
        super(nameMangler, status);
        this.diagnosticEnableConditionGroups = diagnosticEnableConditionGroups;
        this.demEnableConditionGroupList = demEnableConditionGroupList;
        this.enableConditionToDCtxtMap = enableConditionToDCtxtMap;
    }

    @Override
	public void doRun()
    {

        for (IDiagnosticEnableConditionGroup diagnosticEnableConditionGroup : diagnosticEnableConditionGroups)
        {

            Collection<? extends IDiagnosticEnableCondition> enableConditionsSet =
                SystemModelAdaptor.getEnableConditions(diagnosticEnableConditionGroup);
            // The first group handled always gets its own container, because there is nothing yet
            // to compare it with.
            if (enableConditionGroupToDCtxtMap.isEmpty())
            {
                DCtxt demEnableConditiongroup =
                    demEnableConditionGroupList.ctr.nsAddCtr("IDENTIFIABLE", getShortName(diagnosticEnableConditionGroup));
                DCtxt demEnableConditionRef = demEnableConditiongroup.ctr.nsAddLst(null, "DemEnableConditionRef");
                createEnableConditionReference(diagnosticEnableConditionGroup, demEnableConditionRef);
                this.enableConditionGroupToDCtxtMap.put(diagnosticEnableConditionGroup, demEnableConditiongroup);
                continue;
            }

            // A group that is already a key is skipped, so a repeated group adds no node.
            if (!enableConditionGroupToDCtxtMap.keySet().contains(diagnosticEnableConditionGroup))
            {
                Set<Entry<IDiagnosticEnableConditionGroup, DCtxt>> entrySet = enableConditionGroupToDCtxtMap.entrySet();
                DCtxt value = null;
                // With A={c1,c2}, B={c1,c2} and C={c3} in that order, B matches A's entry and
                // reuses A's container, while C finds no match and gets a new one.
                for (Entry<IDiagnosticEnableConditionGroup, DCtxt> entry : entrySet)
                {
                    IDiagnosticEnableConditionGroup enableConditionGroup = entry.getKey();
                    Collection<? extends IDiagnosticEnableCondition> enableConditions =
                        SystemModelAdaptor.getEnableConditions(enableConditionGroup);
                    // The comparison uses the equals of the collections the adaptor returns, so
                    // whether order matters depends on that collection type.
                    if (enableConditions.equals(enableConditionsSet))
                    {
                        value = entry.getValue();
                        break;
                    }
                }

                // A match means the group reuses the existing container, and no new node or
                // references are created.
                if (value != null)
                {
                    this.enableConditionGroupToDCtxtMap.put(diagnosticEnableConditionGroup, value);

                }
                else
                {
                    DCtxt demEnableConditiongroup =
                        demEnableConditionGroupList.ctr.nsAddCtr("IDENTIFIABLE", getShortName(diagnosticEnableConditionGroup));
                    DCtxt demEnableConditionRef = demEnableConditiongroup.ctr.nsAddLst(null, "DemEnableConditionRef");

                    createEnableConditionReference(diagnosticEnableConditionGroup, demEnableConditionRef);
                    this.enableConditionGroupToDCtxtMap.put(diagnosticEnableConditionGroup, demEnableConditiongroup);

                }
            }
        }
    }

    private void createEnableConditionReference(IDiagnosticEnableConditionGroup diagnosticEnableConditionGroup,
        DCtxt demEnableConditionRef)
    {
        // References are added in the order the adaptor yields the group's conditions.
        for (IDiagnosticEnableCondition enableCondition : SystemModelAdaptor.getEnableConditions(diagnosticEnableConditionGroup))
        {
            DCtxt enableConditionCtxt = this.enableConditionToDCtxtMap.get(enableCondition);
            // Conditions with no node in the map are skipped silently, which can leave the
            // reference list short or empty.
            if (enableConditionCtxt != null)
            {
                demEnableConditionRef.ref.nsAddRef("REFERENCE", null, enableConditionCtxt);

            }
        }

    }

    /**
     * Returns the live map rather than a copy, so later calls to doRun change what the caller
     * sees.
     */
    public Map<IDiagnosticEnableConditionGroup, DCtxt> getEnableConditionGroupToDCtxtMap()
    {
        return this.enableConditionGroupToDCtxtMap;
    }

}
