/*
 * Derives the Com data type name (such as UINT16 or UINT8_N) for an ISignal from the system model.
 * getComSignalType first checks for transformed signals. Otherwise it obtains a base type and an
 * implementation data type through an ISwDataDefPropsHelper, maps them (or, failing that, the
 * signal length) to an ASRDataType, and turns that into the returned string via
 * ASR2COM_DATA_TYPES. SwDataDefPropsHelper precomputes, once per system, a map from system signals
 * to network representation props, or to a base type resolved by package path, taken from the
 * system's sender-receiver data mappings. Implementation data types are reduced to a non-reference
 * type by traverseTypeReferences. VALUE types without a base type are sized from their integer
 * constraint limits, and problems are recorded in the caller's APIOperationStatus rather than
 * thrown.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.generated.operationstatus.ComDataTypeHelperOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DataTypeInfoCollector.ASRDataType;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DataTypeInfoCollector.Encoding;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure.IAUTOSAR;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints.IDataConstr;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints.IDataConstrRule;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints.IInternalConstrs;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.IImplementationDataType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.IImplementationDataTypeElement;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.communication.ICompositeNetworkRepresentation;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.communication.IReceiverComSpec;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.communication.ISenderComSpec;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IAbstractProvidedPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IAbstractRequiredPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IAtomicSwComponentType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.ISwComponentType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition.ICompositionSwComponentType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition.ISwComponentPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IApplicationArrayElement;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IApplicationCompositeElementDataPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IApplicationRecordElement;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IVariableDataPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IApplicationDataType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IAutosarDataType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IDataTypeMap;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IDataTypeMappingSet;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints.IntervalTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.instancerefs.IApplicationCompositeElementInPortInterfaceInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.ISwcInternalBehavior;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.IRootSwCompositionPrototype;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystemMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.DataTypePolicyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IIndexedArrayElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderRecArrayElementMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderRecArrayTypeMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderRecCompositeTypeMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderRecRecordElementMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderRecRecordTypeMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderReceiverToSignalGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderReceiverToSignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISignalTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.instancerefs.IVariableDataPrototypeInSystemInstanceRef;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ComDataTypeHelper {

	/**
	 * Com data type names that getComSignalType returns and that isByteArray tests for.
	 */
	public static final String COM_DATATYPE_BOOLEAN = "BOOLEAN";
	public static final String COM_DATATYPE_SINT16 = "SINT16";
	public static final String COM_DATATYPE_SINT32 = "SINT32";
	public static final String COM_DATATYPE_SINT64 = "SINT64";
	public static final String COM_DATATYPE_SINT8 = "SINT8";
	public static final String COM_DATATYPE_UINT16 = "UINT16";
	public static final String COM_DATATYPE_UINT32 = "UINT32";
	public static final String COM_DATATYPE_UINT64 = "UINT64";
	public static final String COM_DATATYPE_UINT8 = "UINT8";
	public static final String COM_DATATYPE_UINT8_N = "UINT8_N";
	public static final String COM_DATATYPE_UINT8_DYN = "UINT8_DYN";
	public static final String COM_DATATYPE_FLOAT32 = "FLOAT32";
	public static final String COM_DATATYPE_FLOAT64 = "FLOAT64";

	/**
	 * Implementation data type categories compared against getCategory(); TYPE_REFERENCE types are
	 * followed by getStandardIdt, while ARRAY and VALUE select the sizing path in getASRDataType
	 * for implementation types.
	 */
	public static final String CATEGORY_ARRAY = "ARRAY";
	public static final String CATEGORY_VALUE = "VALUE";
	public static final String CATEGORY_TYPE_REFERENCE = "TYPE_REFERENCE";
	/**
	 * Short names compared case-insensitively; a boolean type referencing uint8 is kept as boolean
	 * during type-reference traversal so it can still be reported as BOOLEAN.
	 */
	private static final String SYST_DATATYPE_BOOLEAN = "boolean";
	private static final String SYST_DATATYPE_UINT8 = "uint8";

	/**
	 * Text form of the INFINITE interval type; a limit whose text equals it is treated as
	 * unbounded and left null in ImplDatatypeLimits.
	 */
	private static final String NUMBER_INFINITE = IntervalTypeEnum.INFINITE.getStringValue();

	/**
	 * Insertion-ordered lookup from the internal data type to the Com name, built once at class
	 * load; getComSignalType returns whatever this yields, so a null ASRDataType gives a null
	 * result.
	 */
	private static final LinkedHashMap<ASRDataType, String> ASR2COM_DATA_TYPES = getAsr2ComDataTypes();

	private static final LinkedHashMap<ASRDataType, String> getAsr2ComDataTypes() {
		LinkedHashMap<ASRDataType, String> ret = new LinkedHashMap<ASRDataType, String>();
		ret.put(ASRDataType.BOOLEAN, COM_DATATYPE_BOOLEAN);
		ret.put(ASRDataType.UINT8, COM_DATATYPE_UINT8);
		ret.put(ASRDataType.UINT16, COM_DATATYPE_UINT16);
		ret.put(ASRDataType.UINT32, COM_DATATYPE_UINT32);
		ret.put(ASRDataType.UINT64, COM_DATATYPE_UINT64);
		ret.put(ASRDataType.SINT8, COM_DATATYPE_SINT8);
		ret.put(ASRDataType.SINT16, COM_DATATYPE_SINT16);
		ret.put(ASRDataType.SINT32, COM_DATATYPE_SINT32);
		ret.put(ASRDataType.SINT64, COM_DATATYPE_SINT64);
		ret.put(ASRDataType.FLOAT32, COM_DATATYPE_FLOAT32);
		ret.put(ASRDataType.FLOAT64, COM_DATATYPE_FLOAT64);
		ret.put(ASRDataType.UINT8_N, COM_DATATYPE_UINT8_N);
		ret.put(ASRDataType.UINT8_DYN, COM_DATATYPE_UINT8_DYN);
		return ret;
	}

	/**
	 * Integer lower and upper limits of an implementation data type with their interval types; a
	 * limit is null when absent, infinite, empty or not an integer, and an interval type is null
	 * when the constraint gives none.
	 */
	private static class ImplDatatypeLimits {
		private final BigInteger ll;
		private final BigInteger ul;
		private final IntervalTypeEnum llIT;
		private final IntervalTypeEnum ulIT;

		public ImplDatatypeLimits(BigInteger ll, IntervalTypeEnum llIT, BigInteger ul, IntervalTypeEnum ulIT) {
			this.ll = ll;
			this.llIT = llIT;
			this.ul = ul;
			this.ulIT = ulIT;
		}

		/**
		 * Reads limits from every data constraint rule that has internal constraints, so later
		 * rules win. Interval types are overwritten by each such rule, even with null, while a
		 * limit is only overwritten when the rule supplies a finite non-empty value, which may
		 * still parse to null. Without data constraints all four values are null.
		 */
		public static ImplDatatypeLimits newInstance(IImplementationDataType idt) {
			IDataConstr dc = getDataConstraintsFromImplementationDataType(idt);
			BigInteger lowerLimit = null;
			BigInteger upperLimit = null;

			IntervalTypeEnum lowerLimitIT = null;
			IntervalTypeEnum upperLimitIT = null;

			if (dc != null) {
				for (IDataConstrRule dcr : dc.getDataConstrRules()) {
					IInternalConstrs ic = dcr.getInternalConstrs();
					if (ic != null) {
						Optional<String> optLowerLimit = SystemModelAdaptor.getLowerLimit(ic);
						Optional<String> optUpperLimit = SystemModelAdaptor.getUpperLimit(ic);

						if (optLowerLimit.isPresent() && !NUMBER_INFINITE.equals(optLowerLimit.get())) {
							if (!optLowerLimit.get().isEmpty()) {
								lowerLimit = parseIntegerLimit(optLowerLimit.get());
							}
						}

						if (optUpperLimit.isPresent() && !NUMBER_INFINITE.equals(optUpperLimit.get())) {
							if (!optUpperLimit.get().isEmpty()) {
								upperLimit = parseIntegerLimit(optUpperLimit.get());
							}
						}

						// Interval types are read whether or not a limit value was kept;
						// getASRDataTypeForRange requires both to be non-null before it uses the
						// limits at all.
						lowerLimitIT = SystemModelAdaptor.getLowerLimitIntervalType(ic).orElse(null);
						upperLimitIT = SystemModelAdaptor.getUpperLimitIntervalType(ic).orElse(null);
					}
				}
			}
			return new ImplDatatypeLimits(lowerLimit, lowerLimitIT, upperLimit, upperLimitIT);
		}

		/**
		 * Parses a decimal integer limit; for example "255" gives 255 and "2.5" gives null instead
		 * of throwing.
		 */
		private static BigInteger parseIntegerLimit(String limit) {
			try {
				return new BigInteger(limit);
			} catch (NumberFormatException e) {
				return null; // non-integer limits (e.g. floating-point) are left undefined
			}
		}
	}

	/**
	 * Resolves a base type from an absolute package path such as /A/B/T, caching each successful
	 * lookup by path for the lifetime of the resolver.
	 */
	public static class VolvoSwDataTypeResolver {

		private final IAUTOSAR m_asr;

		/**
		 * Only non-null results are cached, so a path that fails to resolve is traversed again on
		 * every call.
		 */
		private Map<String, ISwBaseType> pathToSwBaseTypeMap;

		public VolvoSwDataTypeResolver(IAUTOSAR asr) {
			m_asr = asr;
			pathToSwBaseTypeMap = new LinkedHashMap<>();
		}

		public ISwBaseType resolveSwBaseType(String path) {
			ISwBaseType ret = pathToSwBaseTypeMap.get(path);
			if (ret == null) {
				ret = resolveSwBaseTypeByPathTraversal(path);
				if (ret != null) {
					pathToSwBaseTypeMap.put(path, ret);
				}
			}
			return ret;
		}

		/**
		 * Splits the path on '/' and walks nested packages. For "/A/B/T" the parts are "", "A",
		 * "B", "T", so A is looked up at the model root, B inside A, and T as a base type in B.
		 * For "/A/T" the loop body never runs. A path without a leading slash, a path with fewer
		 * than two names, or any missing package yields null.
		 */
		private ISwBaseType resolveSwBaseTypeByPathTraversal(String path) {
			ISwBaseType ret = null;
			String[] packagesAndEntity = path.split("/");
			if (packagesAndEntity.length >= 3 && packagesAndEntity[0].length() == 0) {
				String entityShortName = packagesAndEntity[packagesAndEntity.length - 1];
				IARPackage pkg = SystemModelAdaptor.getARPackage(m_asr, packagesAndEntity[1]);
				int i = 2;
				// The loop stops as soon as a package lookup returns null, leaving pkg null so the
				// result is null.
				while (i <= packagesAndEntity.length - 2 && pkg != null) {
					pkg = SystemModelAdaptor.getARPackage(pkg, packagesAndEntity[i]);
					i++;
				}
				ret = pkg != null ? SystemModelAdaptor.getSwBaseType(pkg, entityShortName) : null;
			}
			return ret;
		}
	}

	/**
	 * Holds either network representation props or a fallback base type for one system signal.
	 * Each constructor sets one field and leaves the other null, and each ISwDataDefPropsHelper
	 * getter reads only its own field.
	 */
	private static class SwDataDefPropsOrSwBaseType {
		public final ISwBaseType swBaseType;
		public final ISwDataDefProps swDataDefProps;

		public SwDataDefPropsOrSwBaseType(ISwDataDefProps swDataDefProps) {
			this.swDataDefProps = swDataDefProps;
			swBaseType = null;
		}

		public SwDataDefPropsOrSwBaseType(ISwBaseType swBaseType) {
			this.swBaseType = swBaseType;
			swDataDefProps = null;
		}
	}

	/**
	 * Supplies, per ISignal, the props describing its network representation and a fallback base
	 * type; getBaseAndImplDataTypes consults the props first and the base type only when they
	 * yield nothing.
	 */
	public interface ISwDataDefPropsHelper {
		ISwDataDefProps getSwDataDefProps(IISignal sig);

		ISwBaseType getSwBaseType(IISignal sig);
	}

	/**
	 * Builds all signal mappings eagerly in the constructor, so data mappings added to the system
	 * afterwards are not seen by the getters.
	 */
	public static class SwDataDefPropsHelper implements ISwDataDefPropsHelper {

		private final LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> m_sysSigToDataDefProps;

		private final VolvoSwDataTypeResolver volvoSwDataTypeResover;

		public SwDataDefPropsHelper(ISystem sys) {
			super();
			// The resolver must exist before the map is built, because building the map already
			// resolves fallback base types for signal group mappings.
			this.volvoSwDataTypeResover = new VolvoSwDataTypeResolver(SystemModelAdaptor.getASR(sys));
			this.m_sysSigToDataDefProps = getSysSigsToDataDefProps(sys);
		}

		private LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> getSysSigsToDataDefProps(ISystem sys) {
			LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> sysSigToDataDefProps = new LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType>();
			// Entries from all data mappings of all system mappings are merged with putAll, so
			// when two mappings target the same system signal, the one visited later replaces the
			// earlier entry.
			for (ISystemMapping sysMapping : sys.getMappings().values()) {
				for (IDataMapping dataMapping : sysMapping.getDataMappings()) {
					sysSigToDataDefProps.putAll(getSysSigsToDataDefProps(dataMapping));
				}
			}
			return sysSigToDataDefProps;
		}

		private LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> getSysSigsToDataDefProps(IDataMapping dataMapping) {
			LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> sysSigsToDataDefProps = new LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType>();
			// A single-signal mapping contributes at most one entry; a signal group mapping
			// contributes one entry per group member that resolved to props or a base type.
			if (dataMapping instanceof ISenderReceiverToSignalMapping) {
				Pair<ISystemSignal, SwDataDefPropsOrSwBaseType> sysSigAndSwddp = getSysSigAndDataDefPropsFromSndRecToSigMapping((ISenderReceiverToSignalMapping) dataMapping);
				if (sysSigAndSwddp != null) {
					sysSigsToDataDefProps.put(sysSigAndSwddp.getFirst(), sysSigAndSwddp.getLast());
				}
			}
			if (dataMapping instanceof ISenderReceiverToSignalGroupMapping) {
				sysSigsToDataDefProps.putAll(getSysSigAndDataDefPropsFromSndRecToSigGrpMapping((ISenderReceiverToSignalGroupMapping) dataMapping));
			}
			return sysSigsToDataDefProps;
		}

		/**
		 * Pairs each system signal of the group, found through the composite type mapping, with
		 * the network representation the com specs give for the same composite element. An element
		 * without one falls back to a base type whose package path is read from the element and
		 * resolved by the resolver. Signals for which neither yields a value get no entry.
		 */
		private LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> getSysSigAndDataDefPropsFromSndRecToSigGrpMapping(ISenderReceiverToSignalGroupMapping dataMapping) {
			LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType> ret = new LinkedHashMap<ISystemSignal, SwDataDefPropsOrSwBaseType>();
			ISenderRecCompositeTypeMapping srctm = dataMapping.getTypeMapping();
			LinkedHashMap<ISystemSignal, IApplicationCompositeElementDataPrototype> sysSigsToAppCompEls = new LinkedHashMap<ISystemSignal, IApplicationCompositeElementDataPrototype>();
			collectAppCompElementToSystemSignalMappings(srctm, sysSigsToAppCompEls);

			LinkedHashMap<IApplicationCompositeElementDataPrototype, SwDataDefPropsOrSwBaseType> appCompElToSwddps = getAppCompElDataProtToSwddpMappings(dataMapping.getDataElement());

			for (Map.Entry<ISystemSignal, IApplicationCompositeElementDataPrototype> entry : sysSigsToAppCompEls.entrySet()) {
				ISystemSignal sysSig = entry.getKey();
				IApplicationCompositeElementDataPrototype acedp = entry.getValue();
				// The lookup is by the element object itself, as stored by
				// getAppCompElDataProtToSwddpMappings.
				if (appCompElToSwddps.containsKey(acedp)) {
					ret.put(sysSig, appCompElToSwddps.get(acedp));
				} else {
					String volvosBSWTypeRef = SystemModelAdaptor.getVolvoSWBaseTypeRef(acedp);
					if (volvosBSWTypeRef != null) {
						ISwBaseType swBaseTypeVolvoFallback = volvoSwDataTypeResover.resolveSwBaseType(volvosBSWTypeRef);
						if (swBaseTypeVolvoFallback != null) {
							ret.put(sysSig, new SwDataDefPropsOrSwBaseType(swBaseTypeVolvoFallback));
						}
					}

				}
			}

			return ret;
		}

		/**
		 * Gathers com specs of the context port and records the target prototype of each composite
		 * network representation that has both a leaf element and props. A later com spec naming
		 * the same element overwrites an earlier one, and a null instance reference yields an
		 * empty map.
		 */
		private LinkedHashMap<IApplicationCompositeElementDataPrototype, SwDataDefPropsOrSwBaseType> getAppCompElDataProtToSwddpMappings(IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef) {

			LinkedHashMap<IApplicationCompositeElementDataPrototype, SwDataDefPropsOrSwBaseType> ret = new LinkedHashMap<IApplicationCompositeElementDataPrototype, SwDataDefPropsOrSwBaseType>();

			for (IEntity comSpec : getComSpecsOfVariableDataPrototype(vdpInSysInstRef)) {

				// Com specs that are neither sender nor receiver contribute nothing.
				Set<? extends ICompositeNetworkRepresentation> cnrs = Collections.emptySet();
				if (comSpec instanceof ISenderComSpec) {
					cnrs = ((ISenderComSpec) comSpec).getCompositeNetworkRepresentations();
				} else if (comSpec instanceof IReceiverComSpec) {
					cnrs = ((IReceiverComSpec) comSpec).getCompositeNetworkRepresentations();
				}

				for (ICompositeNetworkRepresentation cnr : cnrs) {

					IApplicationCompositeElementInPortInterfaceInstanceRef iref = cnr.getLeafElement();
					ISwDataDefProps swddp = cnr.getNetworkRepresentation();

					if (iref != null && swddp != null) {
						IApplicationCompositeElementDataPrototype acedp = iref.getTargetDataPrototype();

						ret.put(acedp, new SwDataDefPropsOrSwBaseType(swddp));
					}

				}
			}

			return ret;

		}

		/**
		 * Walks record and array type mappings recursively, recording each element mapping that
		 * names both a system signal and an application element, then descending into its nested
		 * complex type mapping. A null or other mapping type matches neither instanceof test,
		 * which ends the recursion.
		 */
		private void collectAppCompElementToSystemSignalMappings(ISenderRecCompositeTypeMapping srctm, LinkedHashMap<ISystemSignal, IApplicationCompositeElementDataPrototype> maps) {
			if (srctm instanceof ISenderRecRecordTypeMapping) {
				ISenderRecRecordTypeMapping srrtm = (ISenderRecRecordTypeMapping) srctm;
				for (ISenderRecRecordElementMapping srrem : srrtm.getRecordElementMappings()) {
					ISystemSignal sysSig = srrem.getSystemSignal();
					IApplicationRecordElement are = srrem.getApplicationRecordElement();

					if (sysSig != null && are != null) {
						maps.put(sysSig, are);
					}

					collectAppCompElementToSystemSignalMappings(srrem.getComplexTypeMapping(), maps);
				}
			}

			if (srctm instanceof ISenderRecArrayTypeMapping) {
				ISenderRecArrayTypeMapping sratm = (ISenderRecArrayTypeMapping) srctm;

				for (ISenderRecArrayElementMapping sraem : sratm.getArrayElementMappings()) {
					ISystemSignal sysSig = sraem.getSystemSignal();
					IIndexedArrayElement iae = sraem.getIndexedArrayElement();
					IApplicationArrayElement aae = iae != null ? iae.getApplicationArrayElement() : null;

					if (sysSig != null && aae != null) {
						maps.put(sysSig, aae);
					}

					collectAppCompElementToSystemSignalMappings(sraem.getComplexTypeMapping(), maps);
				}
			}

		}

		/**
		 * Prefers the network representation from the com spec whose data element is the target
		 * prototype. When that is missing, or the mapping has no system signal, it falls back to
		 * the props of the prototype's data type. Returns null only if neither source yields
		 * props.
		 */
		private Pair<ISystemSignal, SwDataDefPropsOrSwBaseType> getSysSigAndDataDefPropsFromSndRecToSigMapping(ISenderReceiverToSignalMapping dataMapping) {
			Pair<ISystemSignal, SwDataDefPropsOrSwBaseType> ret = null;

			IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef = dataMapping.getDataElement();
			ISystemSignal sysSig = dataMapping.getSystemSignal();

			ISwDataDefProps swDataDefProps = getSwDataDefProps(vdpInSysInstRef);

			if (sysSig != null && swDataDefProps != null) {
				ret = new Pair<ISystemSignal, SwDataDefPropsOrSwBaseType>(sysSig, new SwDataDefPropsOrSwBaseType(swDataDefProps));
			} else {
				ISwDataDefProps swDataDefPropsViaDType = getSwDataDefPropsViaDataType(vdpInSysInstRef);
				if (swDataDefPropsViaDType != null) {
					ret = new Pair<ISystemSignal, SwDataDefPropsOrSwBaseType>(sysSig, new SwDataDefPropsOrSwBaseType(swDataDefPropsViaDType));
				}

			}
			return ret;
		}

		/**
		 * For an implementation data type, the props come from the type reached by following type
		 * references. For an application data type, the mapping sets of the innermost context
		 * component prototype are searched first, then those of the root composition, until props
		 * are found. Returns null for a null reference or any other data type.
		 */
		private ISwDataDefProps getSwDataDefPropsViaDataType(IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef) {
			ISwDataDefProps ret = null;
			if (vdpInSysInstRef != null) {
				IAutosarDataType vdpDataType = getDataTypeOfVDP(vdpInSysInstRef);
				if (vdpDataType instanceof IImplementationDataType) {
					ret = getSwDataDefPropsFromImplDataType((IImplementationDataType) vdpDataType);
				}
				if (vdpDataType instanceof IApplicationDataType) {
					ISwComponentPrototype innermostPrototype = getInnermostSwComponentPrototype(vdpInSysInstRef.getContextComponents());

					if (innermostPrototype != null) {
						ret = getSwDataDefPropsFromApplDataType((IApplicationDataType) vdpDataType, innermostPrototype);
					}

					if (ret == null) { //nothing found? Then try root composition prototype
						IRootSwCompositionPrototype rootSwCompProtoype = vdpInSysInstRef.getContextComposition();

						if (rootSwCompProtoype != null) {
							ret = getSwDataDefPropsFromRootCompositionPrototype((IApplicationDataType) vdpDataType, rootSwCompProtoype);
						}
					}
				}
			}

			return ret;
		}

		/**
		 * Returns the last prototype in the set's iteration order, or null for an empty set, so
		 * the result follows the order in which the context components are kept.
		 */
		private ISwComponentPrototype getInnermostSwComponentPrototype(Set<? extends ISwComponentPrototype> swCompPrototypes) {
			ISwComponentPrototype ret = null;

			Iterator<? extends ISwComponentPrototype> it = swCompPrototypes.iterator();

			while (it.hasNext()) {
				ret = it.next();
			}

			return ret;
		}

		/**
		 * Atomic components provide mapping sets through their internal behavior, compositions
		 * directly. Any other component type, or an atomic one without internal behavior, searches
		 * no mapping sets and gives null.
		 */
		private ISwDataDefProps getSwDataDefPropsFromApplDataType(IApplicationDataType applDataType, ISwComponentPrototype compPrototype) {

			Set<IDataTypeMappingSet> dTypeMappings = Collections.emptySet();
			ISwComponentType componentType = compPrototype.getType();

			if (componentType instanceof IAtomicSwComponentType) {
				dTypeMappings = getDataTypeMappingSets((IAtomicSwComponentType) componentType);
			}

			if (componentType instanceof ICompositionSwComponentType) {
				dTypeMappings = getDataTypeMappingSets((ICompositionSwComponentType) componentType);
			}

			// access data type map to get implementation data type
			IImplementationDataType implDataType = getImplDataType(applDataType, dTypeMappings);

			return getSwDataDefPropsFromImplDataType(implDataType);

		}

		private ISwDataDefProps getSwDataDefPropsFromRootCompositionPrototype(IApplicationDataType applDataType, IRootSwCompositionPrototype rootSwCompProtoype) {

			ICompositionSwComponentType compComponentType = rootSwCompProtoype.getSoftwareComposition();
			Set<IDataTypeMappingSet> dTypeMappings = (compComponentType != null) ? getDataTypeMappingSets(compComponentType) : Collections.<IDataTypeMappingSet> emptySet();

			IImplementationDataType implDataType = getImplDataType(applDataType, dTypeMappings);

			return getSwDataDefPropsFromImplDataType(implDataType);

		}

		private Set<IDataTypeMappingSet> getDataTypeMappingSets(IAtomicSwComponentType atomicSWCompType) {
			Set<IDataTypeMappingSet> ret = Collections.emptySet();

			Optional<ISwcInternalBehavior> optIB = SystemModelAdaptor.getInternalBehavior(atomicSWCompType);
			if (optIB.isPresent()) {
				ret = new LinkedHashSet<IDataTypeMappingSet>(optIB.get().getDataTypeMappings());
			}
			return ret;
		}

		private Set<IDataTypeMappingSet> getDataTypeMappingSets(ICompositionSwComponentType compositionSWCompType) {
			return new LinkedHashSet<IDataTypeMappingSet>(compositionSWCompType.getDataTypeMappings());
		}

		/**
		 * Returns the implementation type of the first data type map whose application type is the
		 * same object as applDataType, searching sets and maps in iteration order. A matching map
		 * without an implementation type gives null without trying later maps.
		 */
		private IImplementationDataType getImplDataType(IApplicationDataType applDataType, Set<IDataTypeMappingSet> dTypeMappings) {

			for (IDataTypeMappingSet dTypeMapping : dTypeMappings) {
				for (IDataTypeMap dTypeMap : dTypeMapping.getDataTypeMaps()) {
					if (dTypeMap.getApplicationDataType() == applDataType) {
						return SystemModelAdaptor.getImplementationDataType(dTypeMap).orElse(null);
					}
				}
			}

			return null;

		}

		/**
		 * Follows TYPE_REFERENCE chains first, so the props come from the type reached; a null
		 * input or a reference cycle gives null.
		 */
		private ISwDataDefProps getSwDataDefPropsFromImplDataType(IImplementationDataType implDataType) {

			IImplementationDataType traversedImplDType = traverseTypeReferences(implDataType);

			return traversedImplDType != null ? traversedImplDType.getSwDataDefProps() : null;
		}

		private IAutosarDataType getDataTypeOfVDP(IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef) {
			IVariableDataPrototype vdp = vdpInSysInstRef.getTargetDataPrototype();
			return vdp != null ? vdp.getType() : null;
		}

		/**
		 * Collects provided and required com specs of the context port into one insertion-ordered
		 * set. A null reference yields the immutable empty set, and a port of neither kind yields
		 * an empty new set.
		 */
		private Set<IEntity> getComSpecsOfVariableDataPrototype(IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef) {

			Set<IEntity> ret = Collections.emptySet();

			if (vdpInSysInstRef != null) {

				IPortPrototype pp = vdpInSysInstRef.getContextPort();
				ret = new LinkedHashSet<IEntity>();

				if (pp instanceof IAbstractProvidedPortPrototype) {
					ret.addAll(((IAbstractProvidedPortPrototype) pp).getProvidedComSpecs());
				}

				if (pp instanceof IAbstractRequiredPortPrototype) {
					ret.addAll(((IAbstractRequiredPortPrototype) pp).getRequiredComSpecs());
				}
			}

			return ret;
		}

		/**
		 * Scans com specs in order and stops at the first sender or receiver com spec whose data
		 * element is identical to the target prototype, returning its network representation,
		 * which may itself be null.
		 */
		private ISwDataDefProps getSwDataDefProps(IVariableDataPrototypeInSystemInstanceRef vdpInSysInstRef) {
			ISwDataDefProps swDataDefProps = null;

			IVariableDataPrototype targetProtoType = vdpInSysInstRef != null ? vdpInSysInstRef.getTargetDataPrototype() : null;

			if (targetProtoType != null) {

				for (IEntity comSpec : getComSpecsOfVariableDataPrototype(vdpInSysInstRef)) {

					if (comSpec instanceof ISenderComSpec) {
						ISenderComSpec senderComSpec = (ISenderComSpec) comSpec;
						if (senderComSpec.getDataElement() == targetProtoType) {
							swDataDefProps = senderComSpec.getNetworkRepresentation();
							break;
						}
					}

					if (comSpec instanceof IReceiverComSpec) {
						IReceiverComSpec receiverComSpec = (IReceiverComSpec) comSpec;
						if (receiverComSpec.getDataElement() == targetProtoType) {
							swDataDefProps = receiverComSpec.getNetworkRepresentation();
							break;
						}
					}

				}
			}
			return swDataDefProps;
		}

		@Override
		public final ISwDataDefProps getSwDataDefProps(IISignal sig) {
			ISwDataDefProps swDataDefProps = null;

			if (SystemModelAdaptor.getDataTypePolicy(sig).orElse(null) == DataTypePolicyEnum.NETWORKREPRESENTATIONFROMCOMSPEC) {
				SwDataDefPropsOrSwBaseType swddpOrSwBaseType = this.m_sysSigToDataDefProps.get(sig.getSystemSignal());
				return swddpOrSwBaseType != null ? swddpOrSwBaseType.swDataDefProps : null;
			} else {
				swDataDefProps = sig.getNetworkRepresentationProps();
			}

			return swDataDefProps;
		}

		@Override
		public ISwBaseType getSwBaseType(IISignal sig) {
			SwDataDefPropsOrSwBaseType swddpOrSwBaseType = this.m_sysSigToDataDefProps.get(sig.getSystemSignal());
			return swddpOrSwBaseType != null ? swddpOrSwBaseType.swBaseType : null;
		}

	}

	/**
	 * Resolves the Com type in three tiers. Transformed signals always become byte arrays, dynamic
	 * or fixed. Otherwise the base and implementation types from hlp decide. If neither exists, a
	 * known signal length of at most 64 bits is passed to the unsigned encoding and longer lengths
	 * give UINT8_N, with a status entry in both cases; for example, an untyped 100-bit signal
	 * gives UINT8_N. With no types and no length the result is null.
	 */
	public static String getComSignalType(IISignal sig, ISwDataDefPropsHelper hlp, APIOperationStatus status) {

		String ret = null;

		boolean isDynLengthSignal = isDynLengthSignal(sig);

		if (isTransformedISignal(sig)) {
			ret = isDynLengthSignal ? COM_DATATYPE_UINT8_DYN : COM_DATATYPE_UINT8_N;
		} else {
			ASRDataType asrDataType = null;

			// The length may be null; it also serves as the bit size fallback for base types that
			// state no size.
			Long sigLengthBits = ComInfoCollector.getSignalLength(sig);

			Pair<ISwBaseType, IImplementationDataType> baseAndImplDts = getBaseAndImplDataTypes(hlp, sig);

			// The qualified name is used only to identify the signal in status entries.
			String sigPath = Collector.getQualifiedName(sig, sig.getARPackage());

			if (baseAndImplDts != null) {
				// An ISignal without a valid type setting is treated as PRIMITIVE, which disables
				// the array handling in getASRDataType.
				ISignalTypeEnum iSigType = sig.isISignalTypeValid() ? sig.getISignalType() : ISignalTypeEnum.PRIMITIVE;
				asrDataType = getASRDataType(baseAndImplDts, sigLengthBits, isDynLengthSignal, iSigType, sigPath, status);
			} else {
				if (sigLengthBits != null) {
					asrDataType = sigLengthBits <= 64 ? Encoding.UNSIGNED.getASRDataType(sigLengthBits) : ASRDataType.UINT8_N;
					status.addStatus(ComDataTypeHelperOperationStatus.SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE(sigPath));
				}
			}

			ret = ASR2COM_DATA_TYPES.get(asrDataType);
		}

		return ret;
	}

	/**
	 * A signal counts as transformed when its data type policy is TRANSFORMINGISIGNAL or it
	 * carries a data transformation, whatever its policy.
	 */
	private static boolean isTransformedISignal(IISignal sig) {
		return SystemModelAdaptor.getDataTypePolicy(sig).orElse(null) == DataTypePolicyEnum.TRANSFORMINGISIGNAL || SystemModelAdaptor.getDataTransformation(sig).isPresent();
	}

	/**
	 * False unless the system signal exists and explicitly states a dynamic length.
	 */
	private static boolean isDynLengthSignal(IISignal sig) {
		boolean ret = false;
		ISystemSignal sysSig = sig.getSystemSignal();
		if (sysSig != null && sysSig.isDynamicLengthValid()) {
			ret = sysSig.getDynamicLength();
		}
		return ret;
	}

	/**
	 * Resolves the implementation type from the props through type references, and takes the base
	 * type from the props themselves or, if absent there, from the resolved implementation type's
	 * props. Returns a pair when at least one is found, so either side may be null; null props
	 * give null.
	 */
	public static Pair<ISwBaseType, IImplementationDataType> getBaseAndImplDataTypes(ISwDataDefProps ddp) {
		Pair<ISwBaseType, IImplementationDataType> ret = null;
		if (ddp != null) {

			IImplementationDataType idt = traverseTypeReferences(SystemModelAdaptor.getImplementationDataType(ddp).orElse(null));

			Optional<ISwBaseType> optSwBaseType = SystemModelAdaptor.getBaseType(ddp);
			ISwBaseType swBaseTypeOfSig = optSwBaseType.isPresent() ? optSwBaseType.get() : getSwBaseTypeOfImplDataType(idt);

			if (idt != null || swBaseTypeOfSig != null) { //note, idt can be null, if swBaseType is found
				ret = new Pair<ISwBaseType, IImplementationDataType>(swBaseTypeOfSig, idt);
			}
		}
		return ret;
	}

	/**
	 * Uses the props from hlp first; only if they yield neither type does it fall back to the
	 * helper's base type, paired with a null implementation type. Returns null when both sources
	 * fail.
	 */
	public static Pair<ISwBaseType, IImplementationDataType> getBaseAndImplDataTypes(ISwDataDefPropsHelper hlp, IISignal sig) {

		Pair<ISwBaseType, IImplementationDataType> baseAndImplDts = getBaseAndImplDataTypes(hlp.getSwDataDefProps(sig));

		if (baseAndImplDts == null) { // fall back to the base type resolved for the signal

			ISwBaseType swBaseTypeVolvoFallback = hlp.getSwBaseType(sig);
			if (swBaseTypeVolvoFallback != null) {
				baseAndImplDts = new Pair<ISwBaseType, IImplementationDataType>(swBaseTypeVolvoFallback, null);

			}
		}

		return baseAndImplDts;
	}

	/**
	 * With a base type, the type comes from its encoding and size, then two overrides apply in
	 * this order. First, a UINT8 result whose implementation type is named boolean becomes
	 * BOOLEAN. Otherwise, an ARRAY signal whose base type is 8 bits or has no size becomes a byte
	 * array. Without a base type, the implementation type is sized instead and a status notes the
	 * missing base type; callers always pass a pair with at least one non-null side, so idt is
	 * non-null there.
	 */
	private static ASRDataType getASRDataType(Pair<ISwBaseType, IImplementationDataType> baseAndImplDts, Long sigLengthBits, boolean isDynLengthSignal, ISignalTypeEnum iSigType, String sigPath,
			APIOperationStatus status) {
		ASRDataType asrDataType = null;

		ISwBaseType swBaseTypeOfSig = baseAndImplDts.getFirst();
		IImplementationDataType idt = baseAndImplDts.getLast();

		if (swBaseTypeOfSig != null) {

			Optional<Long> optSwBaseTypeSizeOfSig = SystemModelAdaptor.getBaseTypeSize(swBaseTypeOfSig);

			asrDataType = getASRDataType(swBaseTypeOfSig, sigLengthBits, status);

			if (asrDataType == ASRDataType.UINT8 && isBooleanDatatype(idt)) { //if encoding is uint8* and implementation datatype is boolean, return boolean
				asrDataType = ASRDataType.BOOLEAN;
			} else if (iSigType == ISignalTypeEnum.ARRAY) {
				// For example, an ARRAY signal over a 16-bit base type keeps the type derived from
				// that base type, while an 8-bit one becomes UINT8_N or UINT8_DYN.
				if (!optSwBaseTypeSizeOfSig.isPresent() || optSwBaseTypeSizeOfSig.get() == 8) {
					asrDataType = isDynLengthSignal ? ASRDataType.UINT8_DYN : ASRDataType.UINT8_N;
				}
			}

		} else {
			asrDataType = getASRDataType(idt, sigLengthBits);
			String idtPath = Collector.getQualifiedName(idt, idt.getARPackage());
			status.addStatus(ComDataTypeHelperOperationStatus.SIGNAL_HAS_NO_SWBASETYPE(sigPath, idtPath));
		}
		return asrDataType;
	}

	/**
	 * Derives the type from a base type's encoding and bit size, falling back to the signal length
	 * when the base type has no size. Inconsistent size and encoding is only reported, and a type
	 * is still returned. Unsupported size, missing size and unsupported encoding are reported and
	 * give null. Encoding presence is also checked: every result except UINT8_DYN expects an
	 * encoding, and UINT8_DYN expects none.
	 */
	private static ASRDataType getASRDataType(ISwBaseType swBaseType, Long fallbackBitLen, APIOperationStatus status) {
		ASRDataType ret = null;
		String swBaseTypePath = Collector.getQualifiedName(swBaseType, swBaseType.getARPackage());

		if (DataTypeInfoCollector.isEncodingSupported(swBaseType)) {
			Long baseTypeBitSize = getBaseTypeBitSize(swBaseType, fallbackBitLen);
			if (baseTypeBitSize != null) {
				long bitSize = baseTypeBitSize.longValue();
				if (DataTypeInfoCollector.isBitSizeSupported(swBaseType, bitSize)) {
					if (!DataTypeInfoCollector.isBitSizeConsistent(swBaseType, bitSize)) {
						status.addStatus(ComDataTypeHelperOperationStatus.BITLENGTH_AND_ENCODING_ARE_INCONSISTENT(swBaseTypePath, bitSize));
					}

					ret = DataTypeInfoCollector.getASRDataType(swBaseType, baseTypeBitSize);

					Optional<String> optBaseTypeEncoding = SystemModelAdaptor.getBaseTypeEncoding(swBaseType);
					if (!optBaseTypeEncoding.isPresent() && ret != ASRDataType.UINT8_DYN) {
						status.addStatus(ComDataTypeHelperOperationStatus.SWBASETYPE_NO_ENCODING(swBaseTypePath));
					}

					if (optBaseTypeEncoding.isPresent() && ret == ASRDataType.UINT8_DYN) {
						status.addStatus(ComDataTypeHelperOperationStatus.UNEXPECTED_ENCODING_DYN_SWBASETYPE(swBaseTypePath, optBaseTypeEncoding.get()));
					}

				} else {
					status.addStatus(ComDataTypeHelperOperationStatus.NO_COMSIGNALTYPE_FOR_ENCODING_AND_BITLENGTH(swBaseTypePath, bitSize));
				}
			} else {
				status.addStatus(ComDataTypeHelperOperationStatus.NO_BIT_LENGTH_IN_SWBASETYPE_OR_SIGNAL(swBaseTypePath));
			}
		} else {
			Optional<String> optBaseTypeEncoding = SystemModelAdaptor.getBaseTypeEncoding(swBaseType);
			status.addStatus(ComDataTypeHelperOperationStatus.SWBASETYPE_UNKNOWN_ENCODING(swBaseTypePath, optBaseTypeEncoding.get()));
		}

		return ret;
	}

	/**
	 * Uses the base type's size first and the signal length only when the base type gives none;
	 * null if both are missing.
	 */
	private static Long getBaseTypeBitSize(ISwBaseType swBaseType, Long fallbackBitLen) {
		Long ret = DataTypeInfoCollector.getBitSize(swBaseType);
		if (ret == null) {
			if (fallbackBitLen != null) {
				ret = fallbackBitLen;
			}
		}
		return ret;
	}

	/**
	 * Used when no base type exists. A type named boolean, in any case, is BOOLEAN; an ARRAY whose
	 * first element maps to UINT8 is UINT8_N; a VALUE type is sized from its limits; any other
	 * category gives null.
	 */
	private static ASRDataType getASRDataType(IImplementationDataType idt, Long sigLengthBits) {

		ASRDataType asrDataType = null;

		if (SYST_DATATYPE_BOOLEAN.equalsIgnoreCase(idt.getShortName())) {
			asrDataType = ASRDataType.BOOLEAN;
		} else if (isUint8NArrayDatatype(idt)) {
			asrDataType = ASRDataType.UINT8_N;
		} else if (CATEGORY_VALUE.equals(idt.getCategory())) {
			asrDataType = getASRDataTypeForRange(idt, sigLengthBits);
		}

		return asrDataType;
	}

	/**
	 * Base type from the implementation type's own props; null when the type or its props are
	 * null.
	 */
	private static ISwBaseType getSwBaseTypeOfImplDataType(IImplementationDataType idt) {

		ISwBaseType ret = null;

		if (idt != null) {
			ISwDataDefProps swddp = idt.getSwDataDefProps();

			if (swddp != null) {
				ret = SystemModelAdaptor.getBaseType(swddp).orElse(null);
			}
		}

		return ret;
	}

	/**
	 * True for both byte array Com types, fixed and dynamic length.
	 */
	public static boolean isByteArray(String comDataType) {
		return COM_DATATYPE_UINT8_N.equals(comDataType) || COM_DATATYPE_UINT8_DYN.equals(comDataType);
	}

	/**
	 * Both interval types must be present, otherwise the result is null. If either side is
	 * infinite, or a limit is missing or non-integer, the signal length goes to the IEEE754
	 * encoding, or the result is null without a length. Otherwise open limits are narrowed to
	 * closed ones, e.g. an open upper limit 256 becomes 255, and the closed range is sized by
	 * getRequiredBitLengthFromSignalLimits. A negative lower limit selects the signed encoding, so
	 * [0, 255] is 8 bits unsigned and [-128, 127] is 8 bits signed.
	 */
	private static ASRDataType getASRDataTypeForRange(IImplementationDataType sidt, Long sigLengthBits) {
		ASRDataType asrDataType = null;

		ImplDatatypeLimits idtLimits = ImplDatatypeLimits.newInstance(sidt);

		if (idtLimits.llIT != null && idtLimits.ulIT != null) { // means limits are valid

			if (IntervalTypeEnum.INFINITE.equals(idtLimits.llIT) || IntervalTypeEnum.INFINITE.equals(idtLimits.ulIT) || idtLimits.ll == null || idtLimits.ul == null) {
				if (sigLengthBits != null) {
					asrDataType = Encoding.IEEE754.getASRDataType(sigLengthBits);
				}
			} else {

				BigInteger upperLimit = idtLimits.ul;
				BigInteger lowerLimit = idtLimits.ll;

				// open limits are turned into closed ones
				if (IntervalTypeEnum.OPEN.equals(idtLimits.ulIT)) {
					upperLimit = idtLimits.ul.subtract(BigInteger.ONE);
				}
				if (IntervalTypeEnum.OPEN.equals(idtLimits.llIT)) {
					lowerLimit = idtLimits.ll.add(BigInteger.ONE);
				}

				// Sign is decided after narrowing, so an open lower limit of -1 becomes 0 and the
				// range is treated as unsigned.
				boolean isSigned = lowerLimit.longValue() < 0;

				long reqBitLength = getRequiredBitLengthFromSignalLimits(lowerLimit, upperLimit);

				Encoding encoding = isSigned ? Encoding.SIGNED : Encoding.UNSIGNED;

				asrDataType = encoding.getASRDataType(reqBitLength);

			}
		}
		return asrDataType;
	}

	/**
	 * Only the first sub-element in iteration order is examined; an array with no sub-elements, or
	 * whose first element has no props, is not a byte array. The element's base type decides if
	 * present, otherwise its implementation type does.
	 */
	private static boolean isUint8NArrayDatatype(IImplementationDataType sidt) {
		boolean ret = false;

		if (CATEGORY_ARRAY.equals(sidt.getCategory())) {

			Collection<? extends IImplementationDataTypeElement> subElements = sidt.getSubElements().values();

			if (subElements.size() > 0) {
				ISwDataDefProps ddp = subElements.iterator().next().getSwDataDefProps();
				if (ddp != null) {

					Optional<ISwBaseType> optSwBaseType = SystemModelAdaptor.getBaseType(ddp);

					if (optSwBaseType.isPresent()) {
						ret = getASRDataTypeForSwBaseType(optSwBaseType.get()) == ASRDataType.UINT8;

					} else {
						ret = getASRDataTypeForArrayElement(SystemModelAdaptor.getImplementationDataType(ddp).orElse(null)) == ASRDataType.UINT8;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Follows references from the element's implementation type, then uses its base type or,
	 * lacking one, its limits. Passing a null length means unbounded limits give null rather than
	 * a floating-point type.
	 */
	private static ASRDataType getASRDataTypeForArrayElement(IImplementationDataType dt) {
		ASRDataType ret = null;

		IImplementationDataType tdt = traverseTypeReferences(dt);

		if (tdt != null) {

			ISwDataDefProps ddpElem = tdt.getSwDataDefProps();
			ISwBaseType arrayElemBaseType = ddpElem != null ? SystemModelAdaptor.getBaseType(ddpElem).orElse(null) : null;

			if (arrayElemBaseType != null) {

				ret = getASRDataTypeForSwBaseType(arrayElemBaseType);

			} else {

				ret = getASRDataTypeForRange(tdt, null);

			}

		}
		return ret;
	}

	/**
	 * Unlike getBaseTypeBitSize, this passes the base type's own size without any signal length
	 * fallback.
	 */
	private static ASRDataType getASRDataTypeForSwBaseType(ISwBaseType swbt) {
		return DataTypeInfoCollector.getASRDataType(swbt, DataTypeInfoCollector.getBitSize(swbt));
	}

	/**
	 * For a non-negative lower limit, the upper limit's bit count is enough: 255 needs 8 bits, 256
	 * needs 9. For negative ranges, one sign bit is added to the larger count, since
	 * BigInteger.bitLength excludes the sign. For [-128, 127] both counts are 7, giving 8; for
	 * [-129, 127], -129 counts 8, giving 9.
	 */
	private static long getRequiredBitLengthFromSignalLimits(BigInteger lowerLimit, BigInteger upperLimit) {
		long ret;
		if (lowerLimit.compareTo(BigInteger.ZERO) >= 0) { //unsigned
			ret = upperLimit.bitLength();
		} else { //signed
			ret = Math.max(upperLimit.bitLength(), lowerLimit.bitLength()) + 1;
		}
		return ret;
	}

	/**
	 * Data constraint of the implementation type's props; null when the props or the constraint
	 * are missing.
	 */
	private static IDataConstr getDataConstraintsFromImplementationDataType(IImplementationDataType sidt) {

		IDataConstr ret = null;

		ISwDataDefProps swddp = sidt.getSwDataDefProps();

		if (swddp != null) {
			ret = SystemModelAdaptor.getDataConstr(swddp).orElse(null);
		}
		return ret;
	}

	/**
	 * Follows TYPE_REFERENCE chains to the first type of another category, with a fresh visited
	 * set per call so each traversal detects its own cycles. For example, boolean referencing a
	 * uint8 of category VALUE returns boolean, while a type that refers back to itself, directly
	 * or through others, returns null.
	 */
	public static IImplementationDataType traverseTypeReferences(IImplementationDataType idt) {
		LinkedHashSet<IImplementationDataType> visitedIdts = new LinkedHashSet<IImplementationDataType>();
		return getStandardIdt(idt, visitedIdts);
	}

	private static IImplementationDataType getStandardIdt(IImplementationDataType idt, LinkedHashSet<IImplementationDataType> visitedIdts) {

		if (idt == null) {
			return null;
		}

		// A type already seen in this chain ends the traversal with null, which propagates back
		// through every reference on the way.
		if (visitedIdts.contains(idt)) {
			return null;
		}

		visitedIdts.add(idt);

		String category = idt.getCategory();

		if (CATEGORY_TYPE_REFERENCE.equals(category)) {

			IImplementationDataType referencedIdt = null;

			// A reference type without props, or whose props name no implementation type, resolves
			// to null.
			if (idt.getSwDataDefProps() != null) {
				Optional<IImplementationDataType> optImplDataType = SystemModelAdaptor.getImplementationDataType(idt.getSwDataDefProps());
				referencedIdt = getStandardIdt(optImplDataType.orElse(null), visitedIdts);
			}

			// A boolean reference resolving to uint8 is returned itself rather than its target,
			// keeping the boolean name visible to isBooleanDatatype and to getASRDataType for
			// implementation types.
			if (SYST_DATATYPE_BOOLEAN.equalsIgnoreCase(idt.getShortName()) && referencedIdt != null && SYST_DATATYPE_UINT8.equalsIgnoreCase(referencedIdt.getShortName())) {
				return idt;
			} else {
				return referencedIdt;
			}

		} else {
			return idt;
		}
	}

	/**
	 * Name-based, case-insensitive check; null gives false.
	 */
	private static boolean isBooleanDatatype(IImplementationDataType idt) {
		return idt != null && SYST_DATATYPE_BOOLEAN.equalsIgnoreCase(idt.getShortName());
	}

}
