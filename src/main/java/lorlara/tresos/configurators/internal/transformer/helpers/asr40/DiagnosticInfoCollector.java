package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticEcuInstanceProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Common helper class to collect infos about Diagnostics
 *
 */
public class DiagnosticInfoCollector {

	/**
	 * Creates a {@link DiagnosticInfoCollector}.
	 */
	private DiagnosticInfoCollector() {
		// private constructor to prevent instantiation
	}

	/**
	 * Obtain the {@link IDiagnosticContributionSet}s, which belong to the IEcuInstance of the Diagnostic model ASR40
	 *
	 * @param ecu the {@link IEcuInstance}
	 * @return a {@link List} of {@link IDiagnosticContributionSet}
	 */
	public static Collection<IDiagnosticContributionSet> getDiagnosticContributionSetsOfEcu(IEcuInstance ecu) {
		final List<IDiagnosticContributionSet> ret = new LinkedList<>();

		final Collection<? extends IEntity> allDiagnosticContributionSets = SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(ecu), IDiagnosticContributionSet.class);

		for (final IEntity ent : allDiagnosticContributionSets) {
			final IDiagnosticContributionSet dcs = (IDiagnosticContributionSet) ent;
			if (isDiagnosticContribSetBeloningToEcu(dcs, ecu)) {
				ret.add(dcs);
			}
		}
		return ret;
	}

	/**
	 * Return true if the given DiagnosticContribSet belongs to the given EcuInstance. In ASR_4.2.2, the {@link IDiagnosticContributionSet} has a direct link to an
	 * {@link IEcuInstance}.<br>
	 * In ASR 4.3, this is no longer the case so we are using the {@link IDiagnosticEcuInstanceProps} which is still a common element of a {@link IDiagnosticContributionSet}.
	 *
	 * @param dcs the {@link IDiagnosticContributionSet}
	 * @param ecu the {@link IEcuInstance}
	 * @return true if the {@link IDiagnosticContributionSet} belongs to the given {@link IEcuInstance}
	 */
	private static boolean isDiagnosticContribSetBeloningToEcu(IDiagnosticContributionSet dcs, IEcuInstance ecu) {
		return isASR422DiagnosticContribSetBeloningToEcu(dcs, ecu) || isASR430DiagnosticContribSetBeloningToEcu(dcs, ecu);
	}

	/**
	 * Return true if the given DiagnosticContribSet belongs to the given EcuInstance. In ASR_4.2.2, the {@link IDiagnosticContributionSet} has a direct link to an
	 * {@link IEcuInstance}.
	 *
	 * @param dcs the {@link IDiagnosticContributionSet}
	 * @param ecu the {@link IEcuInstance}
	 * @return true if the {@link IDiagnosticContributionSet} belongs to the given {@link IEcuInstance}
	 */
	private static boolean isASR422DiagnosticContribSetBeloningToEcu(IDiagnosticContributionSet dcs, IEcuInstance ecu) {
		return dcs.getEcuInstances().contains(ecu);
	}

	/**
	 * In ASR 4.3, {@link IDiagnosticContributionSet} no longer links to an {@link IEcuInstance}. This is why we will use the {@link IDiagnosticEcuInstanceProps} which is still a
	 * common element of a {@link IDiagnosticContributionSet} and which is linked with and ECU instance.
	 *
	 * @param dcs the {@link IDiagnosticContributionSet}
	 * @param ecu the {@link IEcuInstance}
	 * @return true if the {@link IDiagnosticContributionSet} belongs to the given {@link IEcuInstance}
	 */
	private static boolean isASR430DiagnosticContribSetBeloningToEcu(IDiagnosticContributionSet dcs, IEcuInstance ecu) {
		boolean ret = false;
		for (final IDiagnosticCommonElement dce : SystemModelAdaptor.getElements(dcs)) {
			if (dce instanceof IDiagnosticEcuInstanceProps && ((IDiagnosticEcuInstanceProps) dce).getEcuInstances().contains(ecu)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Collect all {@link IDiagnosticServiceSwMapping} for a given {@link IEcuInstance}.
	 *
	 * @param ecuInstance the {@link IEcuInstance}
	 * @return all {@link IDiagnosticServiceSwMapping} for the given {@link IEcuInstance}
	 */
	public static Set<IDiagnosticServiceSwMapping> getIDiagnosticServiceSwMapping(IEcuInstance ecuInstance) {

		final Set<IDiagnosticServiceSwMapping> diagServiceSwMapping = new LinkedHashSet<>();

		for (final IDiagnosticContributionSet dcs : getDiagnosticContributionSetsOfEcu(ecuInstance)) {
			final Collection<? extends IDiagnosticCommonElement> elements = SystemModelAdaptor.getElements(dcs);
			for (final IDiagnosticCommonElement commonElem : elements) {
				if (commonElem instanceof IDiagnosticServiceSwMapping) {
					diagServiceSwMapping.add((IDiagnosticServiceSwMapping) commonElem);
				}
			}
		}
		return diagServiceSwMapping;
	}

	/**
	 * @param ecu IEcuInstance.
	 * @return a set of {@link IDiagnosticServiceDataMapping}
	 */
	public static Set<IDiagnosticServiceDataMapping> getDiagnosticServiceDataMappings(IEcuInstance ecu) {

		final Set<IDiagnosticServiceDataMapping> diagServiceDataMapping = new LinkedHashSet<>();

		for (final IDiagnosticContributionSet dcs : getDiagnosticContributionSetsOfEcu(ecu)) {
			final Collection<? extends IDiagnosticCommonElement> elements = SystemModelAdaptor.getElements(dcs);
			for (final IDiagnosticCommonElement commonElem : elements) {
				if (commonElem instanceof IDiagnosticServiceDataMapping) {
					diagServiceDataMapping.add((IDiagnosticServiceDataMapping) commonElem);
				}
			}
		}
		return diagServiceDataMapping;
	}

	/**
	 * @param ecuInstance assigned.
	 * @return true if there is at least one DiagnosticTroubleCodeObd configured with a optObdDTCValue3Byte.
	 */
	public static boolean isObdDTCValue3ByteConfigured(IEcuInstance ecuInstance) {
		for (final IDiagnosticContributionSet dcs : getDiagnosticContributionSetsOfEcu(ecuInstance)) {
			for (final IDiagnosticCommonElement commonElement : SystemModelAdaptor.getElements(dcs)) {
				if (commonElement instanceof IDiagnosticTroubleCodeObd) {
					final IDiagnosticTroubleCodeObd troubleCodeObd = (IDiagnosticTroubleCodeObd) commonElement;
					final Optional<Long> optObdDTCValue3Byte = SystemModelAdaptor.getObdDTCValue3Byte(troubleCodeObd);
					if (optObdDTCValue3Byte.isPresent()) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
