/*
 * Creates one Dem enable condition container under the given list for each diagnostic enable
 * condition and records it in a map, which the getter returns once doRun has filled it.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticcondition.IDiagnosticEnableCondition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DiagnosticEnableConditionHandler extends AbstractCommonElementHandler
{

    private Set<IDiagnosticEnableCondition> diagnosticEnableConditions;
    private DCtxt demEnableConditionList;
    private Map<IDiagnosticEnableCondition, DCtxt> enableConditionToDCtxtMap = new HashMap<>();

    public DiagnosticEnableConditionHandler(final INameMangler nameMangler, final APIOperationStatus status,
        final Set<IDiagnosticEnableCondition> diagnosticEnableConditions, final DCtxt demEnableConditionList)
    {
        super(nameMangler, status);
        this.diagnosticEnableConditions = diagnosticEnableConditions;
        this.demEnableConditionList = demEnableConditionList;
    }

    @Override
	public void doRun()
    {
        for (IDiagnosticEnableCondition enableCondition : diagnosticEnableConditions)
        {
            // Conditions already in the map are skipped, so calling doRun again adds no duplicate
            // containers.
            if(!enableConditionToDCtxtMap.keySet().contains(enableCondition))
            {
                DCtxt demEnableCondition =
                    demEnableConditionList.ctr.nsAddCtr("IDENTIFIABLE", getShortName(enableCondition));
                // The status is written only when the model marks the init value as valid;
                // otherwise the container has no DemEnableConditionStatus entry.
                if(enableCondition.isInitValueValid())
                {
                    demEnableCondition.var.nsAddBool("BOOLEAN", "DemEnableConditionStatus", enableCondition.getInitValue());
                }
                // Every created container is mapped, including those written without a status
                // value.
                enableConditionToDCtxtMap.put(enableCondition, demEnableCondition);
            }
           
        }
    
    }

    public Map<IDiagnosticEnableCondition, DCtxt> getEnableConditionToDCtxtMap()
    {
        return enableConditionToDCtxtMap;
    }


}
