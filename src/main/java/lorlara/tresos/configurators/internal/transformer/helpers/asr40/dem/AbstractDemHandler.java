/*
 * Turns diagnostic data elements into DEM data element class containers inside a configuration
 * tree. A subclass must fill diagnosticDemProvidedDataMapping, demDataElementClassList and
 * diagnosticDataElementToDataElementClassMap (and may add to diagnosticDataElements) before
 * createDataElementClasses is called, because those fields start out null. Provided-data mappings
 * are handled first and give internal classes; any remaining data elements then get external CS
 * classes. The shared map makes sure each element gets at most one container, and each container's
 * data size is derived from the element's base type.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DemModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComDataTypeHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.IImplementationDataType;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticDemProvidedDataMapping;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The abstract DEM handler
 */
public abstract class AbstractDemHandler extends AbstractCommonElementHandler {

	private static final String DEM_DATA_ELEMENT_CLASS = "DemDataElementClass";
	private static final String DEM_INTERNAL_DATA_ELEMENT_CLASS = "DemInternalDataElementClass";
	private static final String DEM_EXTERNAL_CS_DATA_ELEMENT_CLASS = "DemExternalCSDataElementClass";
	private static final String DEM_INTERNAL_DATA_ELEMENT = "DemInternalDataElement";

	/**
	 * Only these provider values are written as the DemInternalDataElement enumeration; any other
	 * provider is reported through the status instead.
	 */
	private static final List<String> DEM_DATA_PROVIDER = getDemDataProviderType();

	private static List<String> getDemDataProviderType() {
		return Arrays.asList("DEM_AGINGCTR_DOWNCNT", "DEM_AGINGCTR_UPCNT", "DEM_CURRENT_FDC", "DEM_CYCLES_SINCE_FIRST_FAILED",
				"DEM_CYCLES_SINCE_LAST_FAILED", "DEM_OCCCTR", "DEM_OVFLIND", "DEM_SIGNIFICANCE");
	}

	/**
	 * Insertion order is kept, so external containers are created in the order the elements were
	 * added, and duplicates are stored only once.
	 */
	protected Set<IDiagnosticDataElement> diagnosticDataElements = new LinkedHashSet<>();

	protected DCtxt demDataElementClassList;
	/**
	 * Maps each data element to the class container made for it; later steps check it so that no
	 * element gets a second container.
	 */
	protected Map<IDiagnosticDataElement, DCtxt> diagnosticDataElementToDataElementClassMap;

	 protected Set<IDiagnosticDemProvidedDataMapping> diagnosticDemProvidedDataMapping;

	protected AbstractDemHandler(INameMangler nameMangler, APIOperationStatus status) {
		super(nameMangler, status);
	}

	public void createDataElementClasses() {

		// Null mappings, and mappings that lack a provider or a data element, are skipped.
		for (IDiagnosticDemProvidedDataMapping diagnosticDemProvidedDataMappingElement : diagnosticDemProvidedDataMapping ) {
			if (diagnosticDemProvidedDataMappingElement != null) {
				final IDiagnosticDataElement dataElement = diagnosticDemProvidedDataMappingElement.getDataElement();
				final String dataProvider = diagnosticDemProvidedDataMappingElement.getDataProvider();

				if (dataProvider != null && dataElement != null) {
					// If one element appears in several mappings, only the first mapping's
					// provider is used. Because this loop runs before the external loop, a mapped
					// element always ends up internal.
					if (!diagnosticDataElementToDataElementClassMap.containsKey(dataElement)) {
						createDemInternalDataElementClassContainer(dataElement, dataProvider);
					}
				}
			}
		}

		for (IDiagnosticDataElement dataElement : diagnosticDataElements) {
			if (dataElement != null) {
				// Elements that already got an internal class in the first loop are left out here.
				if (!diagnosticDataElementToDataElementClassMap.containsKey(dataElement)) {
					createDemExternalCSDataElementClassContainer(dataElement);
				}
			}
		}
	}

	/**
	 * Create the DemInternalDataElementClass (type * DemInternalDataElement).
	 * <p>
	 *
	 * @param diagnosticDataElement
	 *            the diagnostic data element
	 * @param dataProvider
	 *            the data provider
	 * @return <code>DemInternalDataElementClass</code>
	 */
	private DCtxt createDemInternalDataElementClassContainer(IDiagnosticDataElement diagnosticDataElement, String dataProvider) {
		final String shortName = getShortName(diagnosticDataElement);
		// For example, a mangled name "Speed" gives the choice name
		// "DemInternalDataElementClass_Speed".
		final String containerName = DEM_INTERNAL_DATA_ELEMENT_CLASS + "_" + shortName;

		final DCtxt demDataElementChoice = demDataElementClassList.chc.nsAddChc("IDENTIFIABLE",
				containerName, DEM_DATA_ELEMENT_CLASS);
		final DCtxt demInternalDataElementClassContainer = demDataElementChoice.ctr.nsAddCtr("IDENTIFIABLE",
				DEM_INTERNAL_DATA_ELEMENT_CLASS);

		// An unknown provider still leaves the container created, sized and recorded in the map,
		// just without the enumeration value.
		if (DEM_DATA_PROVIDER.contains(dataProvider)) {
			demInternalDataElementClassContainer.var.nsAddValue("ENUMERATION", DEM_INTERNAL_DATA_ELEMENT,
					dataProvider);
		} else {
			addStatus(
					DemModelTransformerOperationStatus.DEM_PROVIDER(demInternalDataElementClassContainer.getShortName(), dataProvider));
		}

		/* set DemDataElementDataSize (internal) */
		configureDemDataElementDataSize(diagnosticDataElement, demInternalDataElementClassContainer);
		// Recording the element here is what stops createDataElementClasses from building an
		// external container for it as well.
		diagnosticDataElementToDataElementClassMap.put(diagnosticDataElement, demInternalDataElementClassContainer);
		return demInternalDataElementClassContainer;
	}

	/**
	 * Create the DemExternalCSDataElementClass.
	 * <p>
	 *
	 * @param diagnosticDataElement
	 *            the diagnostic data element
	 * @return <code>DemExternalCSDataElementClass</code>
	 */
	private DCtxt createDemExternalCSDataElementClassContainer(IDiagnosticDataElement diagnosticDataElement) {
		final String shortName = getShortName(diagnosticDataElement);
		final String containerName = DEM_EXTERNAL_CS_DATA_ELEMENT_CLASS + "_" + shortName;

		final DCtxt demDataElementChoice = demDataElementClassList.chc.nsAddChc("IDENTIFIABLE",
				containerName, DEM_DATA_ELEMENT_CLASS);
		final DCtxt demExternalCSDataElementClassContainer = demDataElementChoice.ctr.nsAddCtr("IDENTIFIABLE",
				DEM_EXTERNAL_CS_DATA_ELEMENT_CLASS);

		/* set DemDataElementDataSize (external) */
		configureDemDataElementDataSize(diagnosticDataElement, demExternalCSDataElementClassContainer);
		diagnosticDataElementToDataElementClassMap.put(diagnosticDataElement, demExternalCSDataElementClassContainer);
		return demExternalCSDataElementClassContainer;
	}

	/**
	 * Configure DemDataElementDataSize of DEMDataElementClass
	 * <p>
	 *
	 * @param diagnosticDataElement
	 *            the diagnostic data element
	 * @param demDataElementClass
	 *            the DEMDataElementClass container
	 */
	private void configureDemDataElementDataSize(final IDiagnosticDataElement diagnosticDataElement,
			DCtxt demDataElementClass) {

		// Only the base type of the pair is used to work out the size.
		Pair<ISwBaseType, IImplementationDataType> baseAndImplDataTypes = ComDataTypeHelper
				.getBaseAndImplDataTypes(diagnosticDataElement.getSwDataDefProps());

		// When no base type can be resolved, no size is set and no status is reported.
		if ((baseAndImplDataTypes != null) && (baseAndImplDataTypes.getFirst() != null)) {

			final ISwBaseType baseType = baseAndImplDataTypes.getFirst();

			final Long demDataSize = getSize(baseType, diagnosticDataElement);

			if (demDataSize != null) {
				demDataElementClass.var.nsAddInt("INTEGER", "DemDataElementDataSize", demDataSize);
			} else {
				addStatus(DemModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DATA_SIZE(diagnosticDataElement.getShortName()));
			}
		}
	}

	/**
	 * Get the size in (byte) of given dataElement
	 * <p>
	 *
	 * @param baseType
	 *            the base type of the data element
	 * @param dataElem
	 *            the diagnostic data element
	 * @return the size in bytes, or null if the base type size is unknown
	 */
	private Long getSize(ISwBaseType baseType, IDiagnosticDataElement dataElem) {
		Long ret = null;

		Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(baseType);
		if (optSwBaseTypeSize.isPresent()) {
			// An element whose maximum element count is not valid is sized as a single element.
			long maxNumberOfElements = dataElem.isMaxNumberOfElementsValid() ? dataElem.getMaxNumberOfElements() : 1;
			 // The base type size is treated as bits and rounded up to whole bytes. For example, 3
			 // elements of 12 bits give (36 + 7) / 8 = 5 bytes, and 1 element of 8 bits gives 15 /
			 // 8 = 1 byte.
			 ret = (maxNumberOfElements * optSwBaseTypeSize.get() + 7)/8;
		}
		// A null result makes the caller report UNABLE_TO_DETERMINE_DATA_SIZE.
		return ret;
	}

}
