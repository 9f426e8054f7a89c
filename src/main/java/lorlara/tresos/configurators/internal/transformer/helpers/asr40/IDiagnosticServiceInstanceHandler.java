/*
 * Declares the contract for handlers that export one diagnostic service instance: getServiceClass
 * maps an instance to its service class, and doExport takes a DiagnosticContext and returns a list
 * of operation statuses. DiagnosticContext gathers the service instance and its shared lookup maps
 * into final fields set once by its constructor. The maps are keyed by integers, session and
 * security control names, memory identifiers and formula components, and each leads to a DCtxt
 * node. A handler therefore gets all of its shared lookup state through one argument.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryIdentifier;

import java.util.List;
import java.util.Map;

public interface IDiagnosticServiceInstanceHandler {

	public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance);
	public List<APIOperationStatus> doExport(DiagnosticContext diagnosticContext);
	
	public static class DiagnosticContext
	{
		public final Map<Integer, DCtxt> diagnosticServiceLst;
		public final DCtxt dsdService;
		public final IDiagnosticServiceInstance serviceInstance;
		public final Map<String, DCtxt> sessionControlRows;
		public final Map<String, DCtxt> securityControlRows;
		public final Map<IDiagnosticMemoryIdentifier, DCtxt> memoryIdentifiers;
		public final DcmCommonElementHelper dcmCommonElementHelper;
		/**
		 * Keyed by Object, so a component of any type can be looked up, and matching depends on
		 * that key's equals and hashCode.
		 */
		public final Map<Object, DCtxt> diagCondFormulaCompToDcxt;
		public final INameMangler nm;
		
		/**
		 * Each argument reference is stored as given, with no copying and no null checks, so a
		 * handler sees any later change the caller makes to a shared map.
		 */
		public DiagnosticContext(Map<Integer, DCtxt> diagnosticServiceLst, DCtxt dsdService, IDiagnosticServiceInstance serviceInstance, Map<String, DCtxt> sessionControlRows,
								 Map<String, DCtxt> securityControlRows, Map<IDiagnosticMemoryIdentifier, DCtxt> memoryIdentifiers, DcmCommonElementHelper dcmCommonElementHelper,
								 Map<Object, DCtxt> diagCondFormulaCompToDcxt, INameMangler nm) {
			this.diagnosticServiceLst = diagnosticServiceLst;
			this.dsdService = dsdService;
			this.serviceInstance = serviceInstance;
			this.sessionControlRows = sessionControlRows;
			this.securityControlRows = securityControlRows;
			this.memoryIdentifiers = memoryIdentifiers;
			this.dcmCommonElementHelper = dcmCommonElementHelper;
			this.diagCondFormulaCompToDcxt = diagCondFormulaCompToDcxt;
			this.nm = nm;
		}
	}	
}
