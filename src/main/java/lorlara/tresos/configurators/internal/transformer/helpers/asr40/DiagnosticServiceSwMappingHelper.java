package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior.IBswServiceDependency;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.DiagnosticProcessingStyleEnum;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagnosticValueNeeds;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IServiceNeeds;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs.ISwcServiceDependencyInCompositionInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs.ISwcServiceDependencyInSystemInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IBswServiceDependencyIdent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping.ISwcServiceDependency;

import java.util.Map;
import java.util.Optional;

/**
 * Provides common functions for the
 * {@link IDiagnosticServiceSwMapping}.
 *
 */
public class DiagnosticServiceSwMappingHelper {

	/**
	 * Retrieves the UsePort for the {@link IDiagnosticServiceSwMapping}, following
	 * the principal that the mapped SW service dependency defines the outgoing port or if no SWC mapping has
	 * been defined the mapped BSW service implementation defines the required port.
	 *
	 * <pre>
	 * <code>
	 * DCM
	 * 	DiagnosticServiceSwMapping
	 * 		MappedBswServiceDependency -> BswServiceDependency
	 * 		MappedSwcServiceDependency -> SwcServiceDependency
	 * 	</code>
	 * </pre>
	 *
	 * @param servSwMapping
	 *            the servSwMapping to get the UsePort for
	 * @param procStyleSwcMapping
	 *            the processingStyleMapping for the SWC service dependency
	 * @param procStyleBswMapping
	 *            the processingStyleMapping for the BSW service dependency
	 * @return the optional UsePort, if present. Otherwise the servSwMapping violated the structure of the model
	 *         or no respective mapping exists.
	 */
	public static Optional<String> getUsePortStringForDiagnosticServiceSwMapping(IDiagnosticServiceSwMapping servSwMapping,
			Map<DiagnosticProcessingStyleEnum, String> procStyleSwcMapping, Map<DiagnosticProcessingStyleEnum, String> procStyleBswMapping) {

		Optional<String> ret = Optional.empty();
		// The map must stay paired with the dependency that supplied the service needs: the SWC
		// map for SWC needs, the BSW map only after the fallback below.
		Map<DiagnosticProcessingStyleEnum, String> processingStyleMap = procStyleSwcMapping;

		IServiceNeeds serviceNeeds = getServiceNeedsForSwcServiceDependency(servSwMapping);
		// The BSW side is consulted only when the SWC side yields no service needs, either because
		// no SWC dependency is mapped or because its service needs are unset.
		if (serviceNeeds == null) {
			// Try to search for BSW service dependency in case no SWC service dependency is mapped.
			processingStyleMap = procStyleBswMapping;
			serviceNeeds = getServiceNeedsForBswServiceDependency(servSwMapping);
		}

		if (serviceNeeds != null) {
			// Optional.ofNullable is needed because the lookup returns null for needs that are not
			// diagnostic value needs or whose processing style has no entry; an SWC match that
			// resolves to no port does not fall back to the BSW side.
			ret = Optional.ofNullable(getUsePortStringForServiceNeedsAndMapping(serviceNeeds, processingStyleMap));
		}
		return ret;
	}

	/**
	 * Retrieves the UsePortString from the provided
	 * {@link DiagnosticProcessingStyleEnum} corresponding the provided svcNeeds.
	 *
	 * @param svcNeeds
	 *            the {@link IServiceNeeds} to retrieve the
	 *            {@link DiagnosticProcessingStyleEnum} from
	 * @param mapping
	 *            a {@link Map} of {@link DiagnosticProcessingStyleEnum}
	 *            to the UsePortString
	 * @return the UsePortString or <code>null</code> in case the svcNeeds do not provide
	 *         a {@link DiagnosticProcessingStyleEnum} or there is no respective mapping module mapping.
	 */
	private static String getUsePortStringForServiceNeedsAndMapping(IServiceNeeds svcNeeds, Map<DiagnosticProcessingStyleEnum, String> mapping) {
		String ret = null;
		// Only diagnostic value needs carry a processing style; any other service needs yield
		// null.
		if (svcNeeds instanceof IDiagnosticValueNeeds) {
			IDiagnosticValueNeeds diagnosticValueNeeds = (IDiagnosticValueNeeds) svcNeeds;
			ret = mapping.get(diagnosticValueNeeds.getProcessingStyle());
			}
		return ret;
		}

	/**
	 * Retrieves the {@link IServiceNeeds} of the
	 * {@link IBswServiceDependency} from the provided
	 * {@link IDiagnosticServiceSwMapping}
	 *
	 * @param servSwMapping
	 *            the servSwMapping to retrieve the
	 *            {@link IBswServiceDependency} from
	 * @return the {@link IServiceNeeds}, if present. In case it was not set or
	 *         the servSwMapping does not fulfill its basic structure
	 *         <code>null</code> is returned
	 */
	private static IServiceNeeds getServiceNeedsForBswServiceDependency(IDiagnosticServiceSwMapping servSwMapping) {
		IServiceNeeds ret = null;
		IBswServiceDependencyIdent mappedBswServiceDependency = servSwMapping.getMappedBswServiceDependency();
		// Each link of the chain may be missing; any missing link gives null rather than an
		// exception.
		if (mappedBswServiceDependency != null) {
			IBswServiceDependency bswServiceDependency = mappedBswServiceDependency.getBswServiceDependency();
			if (bswServiceDependency != null) {
				ret = bswServiceDependency.getServiceNeeds();
				}
			}
		return ret;
		}

	/**
	 * Returns null when no SWC service dependency can be resolved or when its service needs are
	 * unset.
	 */
	private static IServiceNeeds getServiceNeedsForSwcServiceDependency(IDiagnosticServiceSwMapping servSwMapping) {
		ISwcServiceDependency swcServiceDependency = getSwcServiceDependencyForDiagnosticServiceSwMapping(servSwMapping);
		return swcServiceDependency != null ? swcServiceDependency.getServiceNeeds() : null;
		}

	/**
	 * Retrieves the {@link ISwcServiceDependency} from the
	 * {@link IDiagnosticServiceSwMapping}.
	 * <p>
	 * In first instance this checks for a flat structure,
	 * if not present the system structure will be checked.
	 * If not present a composition will be checked.
	 * </p>
	 * @param servSwMapping
	 *            the servSwMapping to retrieve the {@link ISwcServiceDependency}
	 *            from
	 * @return the {@link ISwcServiceDependency} if present. In case the
	 *         servSwMapping does not fulfill the basic structure constraints or
	 *         the {@link ISwcServiceDependency} cannot be found
	 *         <code>null</code> is returned
	 */
	public static ISwcServiceDependency getSwcServiceDependencyForDiagnosticServiceSwMapping(IDiagnosticServiceSwMapping servSwMapping) {
		// The first non-null result wins, in the order flat, system, composition, so a mapping
		// with several references always resolves through the flat one.
		ISwcServiceDependency swcServiceDependency = servSwMapping.getMappedFlatSwcServiceDependency();
		if (swcServiceDependency == null) {
			ISwcServiceDependencyInSystemInstanceRef mappedSwcServiceDependencyInSystem = servSwMapping.getMappedSwcServiceDependencyInSystem();
			if (mappedSwcServiceDependencyInSystem != null) {
				swcServiceDependency = mappedSwcServiceDependencyInSystem.getTargetSwcServiceDependency();
				}
			}
		// This also runs when a system reference exists but its target is null, so the composition
		// reference is still tried.
		if (swcServiceDependency == null) {
			ISwcServiceDependencyInCompositionInstanceRef mappedSwcServiceDependency = servSwMapping.getMappedSwcServiceDependency();
			if (mappedSwcServiceDependency != null) {
				swcServiceDependency = mappedSwcServiceDependency.getTargetSwcServiceDependency();
				}
			}
		return swcServiceDependency;
		}
}
