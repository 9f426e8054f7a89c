/*
 * Creates Dem aging cycle containers for the operation cycles that diagnostic agings use as their
 * aging cycle. A container is made only for a cycle that some diagnostic event maps to and that
 * has no operation cycle container yet. doRun fills diagnosticAgingCycleToDCtxtMap, and the getter
 * hands out that same live map, so it stays empty until doRun has run.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticaging.IDiagnosticAging;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DiagnosticAgingHandler extends AbstractCommonElementHandler
{

    private final Set<IDiagnosticAging> diagnosticAgings;
    private final DCtxt demAgingCycleList;
    /**
     * Holds one entry per aging cycle for which doRun created a container, in the order the cycles
     * are first met while iterating diagnosticAgings.
     */
    private Map<IDiagnosticOperationCycle, DCtxt> diagnosticAgingCycleToDCtxtMap = new LinkedHashMap<>();
    private Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap = new LinkedHashMap<>();
    private Map<IDiagnosticEvent, IDiagnosticOperationCycle> diagnosticEventsToDiagnosticAgingCycleMap;

    public DiagnosticAgingHandler(final INameMangler nameMangler, final APIOperationStatus status,
        final Set<IDiagnosticAging> diagnosticAgings, final DCtxt demAgingCycleList,
        final Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap,
        final Map<IDiagnosticEvent, IDiagnosticOperationCycle> diagnosticEventsToDiagnosticAgingCycleMap)
    {
        super(nameMangler, status);
        this.diagnosticAgings = diagnosticAgings;
        this.demAgingCycleList = demAgingCycleList;
        this.operationCycleToDCtxtMap = operationCycleToDCtxtMap;
        this.diagnosticEventsToDiagnosticAgingCycleMap = diagnosticEventsToDiagnosticAgingCycleMap;
    }


    
    
    @Override
	public void doRun()
    {
        // This is a live view of the event-to-aging-cycle map, and contains() on it tells whether
        // any event uses a given cycle.
        Collection<IDiagnosticOperationCycle> values = diagnosticEventsToDiagnosticAgingCycleMap.values();
        for (IDiagnosticAging diagAging : diagnosticAgings)
        {
            IDiagnosticOperationCycle agingCycle =
                SystemModelAdaptor.getAgingCycle(diagAging).orElse(null);
            DCtxt operationCycle = this.operationCycleToDCtxtMap.get(agingCycle);
            boolean isRefferred = values.contains(agingCycle);
            // A cycle that already has an operation cycle container is skipped, so it never gets a
            // second container.
            if (operationCycle == null  && isRefferred )
            {
                // The null guard keeps getShortName from receiving a null cycle. The key check
                // makes several agings that share one cycle produce a single container.
                if((!diagnosticAgingCycleToDCtxtMap.keySet().contains(agingCycle)) && (agingCycle != null))
                {
                    DCtxt demOperationCycle =
                        this.demAgingCycleList.ctr.nsAddCtr("IDENTIFIABLE",
                            "DEM_AGCYCLE_" + getShortName(agingCycle).toUpperCase());
                    this.diagnosticAgingCycleToDCtxtMap.put(agingCycle, demOperationCycle);         
                }
            }
        }
        
    }

    public Map<IDiagnosticOperationCycle, DCtxt> getDiagnosticAgingToDCtxtMap()
    {
        return this.diagnosticAgingCycleToDCtxtMap;
    }

}
