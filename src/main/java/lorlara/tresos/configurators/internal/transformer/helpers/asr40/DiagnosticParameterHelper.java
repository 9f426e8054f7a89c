package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * General helper class for resolving details related to diagnostic parameters.
 *
 */
public class DiagnosticParameterHelper {

	/**
	 * Gets unique set of valid DiagnosticDataElements for a given List of
	 * DiagnosticParameters. The resulting list should not contain any duplicates.
	 *
	 * @param diagParams
	 * @return Unique Set of valid IDiagnosticDataElements
	 */
	public static Set<IDiagnosticDataElement> getValidDataElementsOfDiagnosticParameters(
			Collection<? extends IDiagnosticParameter> diagParams) {

		return diagParams.stream()
				.map(diagParam -> SystemModelAdaptor.getDataElement(diagParam).orElse(null))
				.filter(dataElement -> dataElement != null)
				.collect(Collectors.toCollection(LinkedHashSet<IDiagnosticDataElement>::new));
	}

}
