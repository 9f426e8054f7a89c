/*
 * Creates one Dem indicator container per diagnostic indicator under the given list, named by the
 * indicator's short name, and records each pairing in a map that callers read through the getter
 * after doRun.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DiagnosticIndicatorHandler extends AbstractCommonElementHandler {

  private Set<IDiagnosticIndicator> diagnosticIndicators;
  private DCtxt                     demIndicatorList;
  private Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap = new LinkedHashMap<IDiagnosticIndicator, DCtxt>();
  
  public DiagnosticIndicatorHandler(INameMangler nameMangler, APIOperationStatus status,
      Set<IDiagnosticIndicator> diagnosticIndicators, DCtxt demIndicatorList) {
    super(nameMangler, status);
    this.diagnosticIndicators = diagnosticIndicators;
    this.demIndicatorList = demIndicatorList;
  }

  @Override
  public void doRun() {
    for (IDiagnosticIndicator diagnosticIndicator : diagnosticIndicators) {
      // Indicators already mapped are skipped, so running doRun again adds no duplicate
      // containers.
      if (!(diagnosticIndicatorToDCtxtMap.keySet().contains(diagnosticIndicator))) {
        DCtxt demIndicator = demIndicatorList.ctr.nsAddCtr("IDENTIFIABLE", diagnosticIndicator.getShortName());
        diagnosticIndicatorToDCtxtMap.put(diagnosticIndicator, demIndicator);
      }
    }
  }
  
  /**
   * Returns the field itself, not a copy, with entries in input order.
   */
  public Map<IDiagnosticIndicator, DCtxt> getDiagnosticIndicatorToDCtxtMap() {
    return diagnosticIndicatorToDCtxtMap;
  }

}
