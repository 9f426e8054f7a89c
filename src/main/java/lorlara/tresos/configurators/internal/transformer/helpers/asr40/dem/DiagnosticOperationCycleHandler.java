/*
 * Creates a Dem operation cycle container for each given operation cycle that some event uses,
 * either as its operation cycle or as one of its healing cycles. Each container is named by the
 * cycle's short name and gets a type enumeration from a fixed table, plus the automatic-end flag
 * when the model marks it valid. The created containers are kept in a map that callers read
 * through the getter.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.DiagnosticOperationCycleTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DiagnosticOperationCycleHandler extends AbstractCommonElementHandler {

  private Set<IDiagnosticOperationCycle>  diagnosticOperationCycles;
  private DCtxt                           demOperationCycleList;
  /**
   * Maps cycle types to configuration enumeration literals; keyed by Object so the lookup takes
   * getType() as it is, and a type outside the table gives null.
   */
  private static final LinkedHashMap<Object, String> DEM_OPERATION_CYCLE_TYPE;
  static {
    
    DEM_OPERATION_CYCLE_TYPE = getOperationCycleType();
  }

  private static LinkedHashMap<Object, String> getOperationCycleType() {
    
    LinkedHashMap<Object, String> ret = new LinkedHashMap<>();
    ret.put(DiagnosticOperationCycleTypeEnum.IGNITION, "DEM_OPCYC_IGNITION");
    ret.put(DiagnosticOperationCycleTypeEnum.OBDDRIVINGCYCLE, "DEM_OPCYC_OBD_DCY");
    ret.put(DiagnosticOperationCycleTypeEnum.OTHER, "DEM_OPCYC_OTHER");
    ret.put(DiagnosticOperationCycleTypeEnum.POWER, "DEM_OPCYC_POWER");
    ret.put(DiagnosticOperationCycleTypeEnum.TIME, "DEM_OPCYC_TIME");
    ret.put(DiagnosticOperationCycleTypeEnum.WARMUP, "DEM_OPCYC_WARMUP");    
    return ret;
  }  
  private Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap = new LinkedHashMap<IDiagnosticOperationCycle, DCtxt>();
  private Map<IDiagnosticEvent, IDiagnosticOperationCycle> eventsToOperationCyclesMap = new LinkedHashMap<IDiagnosticEvent, IDiagnosticOperationCycle>();
  private Map<IDiagnosticEvent, Set<IDiagnosticOperationCycle>> diagnosticEventsToHealingCyclesMap;
  
  public DiagnosticOperationCycleHandler(INameMangler nameMangler, APIOperationStatus status,
      Set<IDiagnosticOperationCycle> diagnosticOperationCycles, DCtxt demOperationCycleList, Map<IDiagnosticEvent, IDiagnosticOperationCycle> eventsToOperationCyclesMap, Map<IDiagnosticEvent, Set<IDiagnosticOperationCycle>> diagnosticEventsToHealingCyclesMap) {
    super(nameMangler, status);
    this.diagnosticOperationCycles = diagnosticOperationCycles;
    this.demOperationCycleList = demOperationCycleList;
    this.eventsToOperationCyclesMap = eventsToOperationCyclesMap;
    this.diagnosticEventsToHealingCyclesMap = diagnosticEventsToHealingCyclesMap;
  }

  @Override
  public void doRun() {

	  
	  // Values of the two event maps, used to test whether any event refers to a cycle.
	  Collection<IDiagnosticOperationCycle> values = eventsToOperationCyclesMap.values();
    Collection<Set<IDiagnosticOperationCycle>> operationCyclesCollection = diagnosticEventsToHealingCyclesMap.values();
	  for (IDiagnosticOperationCycle diagnosticOperationCycle : diagnosticOperationCycles) {
		  
		  // The loop assigns rather than accumulates, so the break is needed to keep a later set
		  // that lacks the cycle from resetting the flag to false.
		  boolean isHealingCycleRef = false;
		  for (Set<IDiagnosticOperationCycle> operationCycles : operationCyclesCollection) {
			isHealingCycleRef = operationCycles.contains(diagnosticOperationCycle);
      if (isHealingCycleRef) {
    		break;
      }
		  }
		  boolean isOperationCycleRef = values.contains(diagnosticOperationCycle);
		  // Cycles no event refers to are left out; the map check keeps a repeated run from
		  // creating a second container.
		  if ((isOperationCycleRef || isHealingCycleRef) && !(operationCycleToDCtxtMap.keySet().contains(diagnosticOperationCycle))) {
			  DCtxt demOperationCycle = demOperationCycleList.ctr.nsAddCtr("IDENTIFIABLE", getShortName(diagnosticOperationCycle));
			  String value = DEM_OPERATION_CYCLE_TYPE.get(diagnosticOperationCycle.getType());
        // A type missing from the table leaves DemOperationCycleType unset instead of failing.
        if (value != null) {
          demOperationCycle.var.nsAddValue("ENUMERATION", "DemOperationCycleType", value);
        }
        // The automatic-end parameter is written only when the model marks it valid.
        if (diagnosticOperationCycle.isAutomaticEndValid()) {
          boolean automaticEnd = diagnosticOperationCycle.getAutomaticEnd();
          demOperationCycle.var.nsAddBool("BOOLEAN", "DemOperationCycleAutomaticEnd", automaticEnd);
        }
        operationCycleToDCtxtMap.put(diagnosticOperationCycle, demOperationCycle);
    }
    }
  }
  
  /**
   * Returns the field itself, not a copy.
   */
  public Map<IDiagnosticOperationCycle, DCtxt> getOperationCycleToDCtxtMap() {
      return operationCycleToDCtxtMap;
}
}
