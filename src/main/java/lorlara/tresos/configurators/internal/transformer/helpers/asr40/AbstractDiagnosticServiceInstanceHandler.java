/*
 * Turns the access permission of a diagnostic service instance into Dcm configuration containers.
 * It picks the access permission that the service class's validity setting selects. For that
 * permission's environmental condition formula, it builds DcmModeRule and DcmModeCondition
 * containers under DcmProcessingConditions in the config set. Structurally equal formulas and mode
 * conditions are found through comparator wrappers used as keys in
 * context.diagCondFormulaCompToDcxt, so they share one container across all services using that
 * context. It also creates sub services with session and security level references. Problems are
 * appended to a caller-supplied status list instead of being thrown.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.AbstractCommonElementHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswoverview.IBswModuleDescription;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswoverview.instancerefs.IModeInBswModuleDescriptionInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclarationGroupPrototype;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.DiagnosticAccessPermissionValidityEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.DiagnosticCompareTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.DiagnosticLogicalOperatorEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvBswModeElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvConditionFormula;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvConditionFormulaPart;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvDataCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvModeCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvModeElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvSwcModeElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvironmentalCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs.IPModeInSystemInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition.ISwComponentPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IModeSwitchInterface;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Abstract class for diagnostic service instance handler.
 */
public abstract class AbstractDiagnosticServiceInstanceHandler implements IDiagnosticServiceInstanceHandler {

	/* Ecuc definition names. */
	protected static final String DCM_DSD_SUB_SERVICE = "DcmDsdSubService";
	protected static final String DCM_DSD_SID_TAB_SECURITY_LEVEL_REF = "DcmDsdSidTabSecurityLevelRef";
	protected static final String DCM_DSD_SID_TAB_SESSION_LEVEL_REF = "DcmDsdSidTabSessionLevelRef";
	
	/**
	 * Used both as the name of the reference list and as the name of each reference in it.
	 */
	private static final String DCM_ARGUMENT_REF = "DcmArgumentRef";

	/**
	 * Prefix for generated mode condition names; the list's current size is appended to it.
	 */
	private static final String DCM_MODE_CONDITION = "DcmModeCondition_";
	private static final String DCM_PROCESSING_CONDITIONS = "DcmProcessingConditions";
	
	/**
	 * Comparator factory for {@link IDiagnosticEnvConditionFormulaPart}s.
	 */
	private static class DiagnosticEnvConditionComparator {
		/**
		 * Keys are the two part types that can be wrapped for comparison; any other part type,
		 * such as IDiagnosticEnvDataCondition, has no factory here.
		 */
		private static final Map<Class<? extends IDiagnosticEnvConditionFormulaPart>, Function<IDiagnosticEnvConditionFormulaPart, Object>> CLASS_TO_FACTORY_MAP = createMap();
		
		private static Map<Class<? extends IDiagnosticEnvConditionFormulaPart>, Function<IDiagnosticEnvConditionFormulaPart, Object>> createMap() {
			final Map<Class<? extends IDiagnosticEnvConditionFormulaPart>, Function<IDiagnosticEnvConditionFormulaPart, Object>> ret = new LinkedHashMap<>();
			ret.put(IDiagnosticEnvConditionFormula.class, (IDiagnosticEnvConditionFormulaPart f) -> new DiagnosticEnvConditionFormulaComparator((IDiagnosticEnvConditionFormula)f));
			ret.put(IDiagnosticEnvModeCondition.class, (IDiagnosticEnvConditionFormulaPart f) -> new DiagnosticEnvModeConditionComparator((IDiagnosticEnvModeCondition)f));
			return ret;
		}
		
		/**
		 * Instantiate new {@link DiagnosticEnvConditionFormulaComparator} or {@link DiagnosticEnvModeConditionComparator} for use in comparisons.
		 * 
		 * @param in	the {@link IDiagnosticEnvConditionFormulaPart} to wrap.
		 * @return	the new {@link DiagnosticEnvConditionFormulaComparator} or {@link DiagnosticEnvModeConditionComparator}, or <code>null</code> if the type of the part is not supported.
		 */
		public static Object getComparator(final IDiagnosticEnvConditionFormulaPart in) {
			// The factory is chosen by the runtime type of the part; a null factory means an
			// unsupported part, and the caller then gets null instead of a wrapper.
			final Function<IDiagnosticEnvConditionFormulaPart, Object> factoryFunc = TypeMatcher.matchClass(CLASS_TO_FACTORY_MAP, in);
			
			return factoryFunc != null ? factoryFunc.apply(in) : null;
		}
		
		/**
		 * Comparator class for {@link IDiagnosticEnvModeCondition}
		 */
		public static class DiagnosticEnvModeConditionComparator {
			/**
			 * Equality and hash of the wrapper are derived from this condition's content, so
			 * wrappers work as map keys that match structurally equal conditions, not only the
			 * same object.
			 */
			private final IDiagnosticEnvModeCondition envModeCondition;

			/**
			 * @param envModeCondition	the {@link IDiagnosticEnvModeCondition} to compare.
			 */
			public DiagnosticEnvModeConditionComparator(final IDiagnosticEnvModeCondition envModeCondition) {
				this.envModeCondition = envModeCondition;
			}

			@Override
			public boolean equals(final Object o) {
				if (o == this) {
					return true;
				}

				if (!(o instanceof DiagnosticEnvModeConditionComparator)) {
					return false;
				}

				final DiagnosticEnvModeConditionComparator other = (DiagnosticEnvModeConditionComparator) o;

				// The same object is trivially equal; otherwise the content is compared field by
				// field.
				if (envModeCondition == other.envModeCondition) {
					return true;
				} else {
					// The compare type is read as a string through ParameterRetrieverAR44; because
					// Optional equality is used, two conditions that both lack a compare type
					// count as equal on this field.
					final Optional<String> thisCompareType = ParameterRetrieverAR44.getEnumValueAsString(envModeCondition, "CompareType");
					final Optional<String> otherCompareType = ParameterRetrieverAR44.getEnumValueAsString(other.envModeCondition, "CompareType");
					final IDiagnosticEnvModeElement thisEnvModeElement = envModeCondition.getModeElement();
					final IDiagnosticEnvModeElement otherEnvModeElement = other.envModeCondition.getModeElement();

					// Both the compare type and the mode element must match; a difference in
					// either gives false.
					return thisCompareType.equals(otherCompareType) && areModeElementsEqual(thisEnvModeElement, otherEnvModeElement);
				}
			}

			/**
			 * Mode elements match when they are the same object, or when both are the same kind
			 * and their instance refs point at identical targets and contexts. One BSW element and
			 * one SWC element never match, and two elements that both lack an instance ref do
			 * match.
			 */
			private boolean areModeElementsEqual(IDiagnosticEnvModeElement thisEnvModeElement, IDiagnosticEnvModeElement otherEnvModeElement) {
				boolean ret = thisEnvModeElement == otherEnvModeElement;

				if (!ret) {
					if (thisEnvModeElement instanceof IDiagnosticEnvBswModeElement && otherEnvModeElement instanceof IDiagnosticEnvBswModeElement) {
						IModeInBswModuleDescriptionInstanceRef thisIRef = ((IDiagnosticEnvBswModeElement)thisEnvModeElement).getMode();
						IModeInBswModuleDescriptionInstanceRef otherIRef = ((IDiagnosticEnvBswModeElement)otherEnvModeElement).getMode();
						// For BSW modes, the target mode and context group are compared by
						// identity.
						ret = (thisIRef == null && otherIRef == null) || (thisIRef != null && otherIRef != null
								&& thisIRef.getTargetMode() == otherIRef.getTargetMode()
								&& thisIRef.getContextModeDeclarationGroup() == otherIRef.getContextModeDeclarationGroup());
					} else if (thisEnvModeElement instanceof IDiagnosticEnvSwcModeElement && otherEnvModeElement instanceof IDiagnosticEnvSwcModeElement) {
						IPModeInSystemInstanceRef thisIRef = ((IDiagnosticEnvSwcModeElement)thisEnvModeElement).getMode();
						IPModeInSystemInstanceRef otherIRef = ((IDiagnosticEnvSwcModeElement)otherEnvModeElement).getMode();
						// SWC modes also need the same context composition, the same provided port
						// and the same set of context components.
						ret = (thisIRef == null && otherIRef == null) || (thisIRef != null && otherIRef != null
								&& thisIRef.getTargetMode() == otherIRef.getTargetMode()
								&& thisIRef.getContextModeDeclarationGroup() == otherIRef.getContextModeDeclarationGroup()
								&& thisIRef.getContextComposition() == otherIRef.getContextComposition()
								&& thisIRef.getContextPPort() == otherIRef.getContextPPort()
								&& areComponentPrototypesEqual(thisIRef.getContextComponents(), otherIRef.getContextComponents()));
					}
				}

				return ret;
			}

			/**
			 * Order-independent comparison of two sets. With equal sizes, a copy of the first set
			 * keeps only the members also in the second; all members survive only if the sets hold
			 * the same elements. Example: {A,B} against {A,C} keeps [A], 1 is not 2, so the result
			 * is false.
			 */
			boolean areComponentPrototypesEqual(Set<? extends ISwComponentPrototype> thisComponentPrototype, Set<? extends ISwComponentPrototype> otherComponentPrototype) {
				boolean ret = false;

				if (thisComponentPrototype.size() == otherComponentPrototype.size()) {
					final List<? extends ISwComponentPrototype> tmpList = new ArrayList<>(thisComponentPrototype);
					tmpList.retainAll(otherComponentPrototype);

					ret = tmpList.size() == thisComponentPrototype.size();
				}

				return ret;
			}

			@Override
			public int hashCode() {
				// Only the compare type feeds the hash, so conditions that differ only in their
				// mode element share a bucket and are told apart by equals.
				return Objects.hash(envModeCondition.getCompareType());
			}
		}

		/**
		 * {@link IDiagnosticEnvConditionFormula} comparator class
		 */
		public static class DiagnosticEnvConditionFormulaComparator {
			/**
			 * Wrapped formula; as with the mode condition wrapper, equality is based on content so
			 * the wrapper can key the container cache.
			 */
			private final IDiagnosticEnvConditionFormula envCondFormula;

			/**
			 * @param formula	the {@link IDiagnosticEnvConditionFormula} to compare
			 */
			public DiagnosticEnvConditionFormulaComparator(final IDiagnosticEnvConditionFormula formula) {
				this.envCondFormula = formula;
			}

			@Override
			public boolean equals(final Object o) {
				if (o == this) {
					return true;
				}
	
				if (!(o instanceof DiagnosticEnvConditionFormulaComparator)) {
					return false;
				}
	
				final DiagnosticEnvConditionFormulaComparator other = (DiagnosticEnvConditionFormulaComparator) o;
	
				if (envCondFormula == other.envCondFormula) {
					return true;
				} else {
					// NRC value and logical operator are read through ParameterRetrieverAR44, so a
					// value missing on both sides counts as equal.
					final Optional<Long> thisNrcVal = (new ParameterRetrieverAR44<Long>()).getAttribute(envCondFormula, "NrcValue");
					final Optional<String> thisOperator = ParameterRetrieverAR44.getEnumValueAsString(envCondFormula, "Op");
					final Optional<Long> otherNrcVal = (new ParameterRetrieverAR44<Long>()).getAttribute(other.envCondFormula, "NrcValue");
					final Optional<String> otherOperator = ParameterRetrieverAR44.getEnumValueAsString(other.envCondFormula, "Op");

					// Part counts must match before the parts are walked, which also ensures that
					// itOther below never runs out before it.
					boolean ret = thisNrcVal.equals(otherNrcVal)
							&& thisOperator.equals(otherOperator)
							&& envCondFormula.getParts().size() == other.envCondFormula.getParts().size();

					final Iterator<? extends IDiagnosticEnvConditionFormulaPart> it = envCondFormula.getParts().iterator();
					final Iterator<? extends IDiagnosticEnvConditionFormulaPart> itOther = other.envCondFormula.getParts().iterator();
	
					// Parts are compared pairwise in iteration order, recursing through
					// getComparator for nested formulas. The same parts in a different order do
					// not match. A part without a comparator, such as a data condition, makes two
					// distinct formulas unequal.
					while (ret && it.hasNext()) {
						final Object thisPart = getComparator(it.next());
						final Object otherPart = getComparator(itOther.next());
	
						ret = thisPart != null && otherPart != null && thisPart.equals(otherPart);
					}
	
					return ret;
				}
			}

			@Override
			public int hashCode() {
				// Uses only fields that equals also compares, so formulas that are equal by
				// content get the same hash.
				return Objects.hash(
						envCondFormula.getNrcValue(),
						envCondFormula.getOp(),
						envCondFormula.getParts().size());
			}
		}
	}
	
	/**
	 * Lookup tables from model enums and element types to Dcm parameter values; a value that has
	 * no entry yields null, and the callers report that as a status.
	 */
	private static final Map<DiagnosticCompareTypeEnum, String> COMPARE_TYPE_ENUM_MAP = createCompareTypeEnumMap();
	private static final Map<DiagnosticLogicalOperatorEnum, String> LOGICAL_OPERATOR_ENUM_MAP = createLogicalOperatorEnumMap();
	private static final Map<Class<? extends IDiagnosticEnvModeElement>, String> MODE_ELEMENT_TYPE_TO_REF_NAME_MAP = createModeElementTypeToRefNameMap();
	
	/**
	 * Only equal and not-equal comparisons have a Dcm condition type here.
	 */
	private static final Map<DiagnosticCompareTypeEnum, String> createCompareTypeEnumMap() {
		final Map<DiagnosticCompareTypeEnum, String> ret = new LinkedHashMap<>();
		ret.put(DiagnosticCompareTypeEnum.ISEQUAL, "DCM_EQUALS");
		ret.put(DiagnosticCompareTypeEnum.ISNOTEQUAL, "DCM_EQUALS_NOT");
		
		return ret;
	}
	
	/**
	 * The reference name depends on whether the mode element is a BSW or an SWC element.
	 */
	private static Map<Class<? extends IDiagnosticEnvModeElement>, String> createModeElementTypeToRefNameMap() {
		final Map<Class<? extends IDiagnosticEnvModeElement>, String> ret = new LinkedHashMap<>();
		ret.put(IDiagnosticEnvBswModeElement.class, "DcmBswModeRef");
		ret.put(IDiagnosticEnvSwcModeElement.class, "DcmSwcModeRef");
		
		return ret;
	}
	
	private static final Map<DiagnosticLogicalOperatorEnum, String> createLogicalOperatorEnumMap() {
		final Map<DiagnosticLogicalOperatorEnum, String> ret = new LinkedHashMap<>();
		ret.put(DiagnosticLogicalOperatorEnum.LOGICALOR, "DCM_OR");
		ret.put(DiagnosticLogicalOperatorEnum.LOGICALAND, "DCM_AND");
		
		return ret;
	}

	/**
	 * Chooses the permission according to the service class's validity setting: the instance's
	 * permission, the class's permission (both class spellings), or the instance's permission
	 * falling back to the class's when it is null. Returns null and adds a status when there is no
	 * service class, when the validity is not valid, or when the value is not handled.
	 */
	public static IDiagnosticAccessPermission getPrioritizedAccessPermission(IDiagnosticServiceInstance serviceInstance, IDiagnosticServiceClass serviceClass, List<APIOperationStatus> status) {
		IDiagnosticAccessPermission ret = null;

		if (serviceClass != null) {
			if (serviceClass.isAccessPermissionValidityValid()) {
				final DiagnosticAccessPermissionValidityEnum accPermValidity = serviceClass.getAccessPermissionValidity();
	
				switch (accPermValidity) {
				case ACCESSPERMISSIONSERVICEINSTANCE:
					ret = serviceInstance.getAccessPermission();
					break;
				case ACCESSPERMISSIONSERVICECLASS:
				case ACCESPERRMISSIONSERVICECLASS:
					ret = serviceClass.getAccessPermission();
					break;
				case ACCESSPERMISSIONINSTANCEOVERRIDESCLASS:
					final IDiagnosticAccessPermission accessPermission = serviceInstance.getAccessPermission();
					ret = accessPermission == null ? serviceClass.getAccessPermission() : accessPermission;
					break;
				default:
					status.add(DcmModelTransformerOperationStatus.NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY(serviceInstance.getShortName()));
					break;
				}
			} else {
				status.add(DcmModelTransformerOperationStatus.NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY(serviceInstance.getShortName()));
			}
		} else {
			status.add(DcmModelTransformerOperationStatus.NO_DIAGNOSTIC_SERVICE_CLASS(serviceInstance.getShortName()));
		}

		return ret;
	}
	
	/**
	 * Get the prioritized access permission according to the access permission validity of the service class
	 * and create the mode rule containers for it.
	 * 
	 * @param dcmDsdServiceCtr the service {@link DCtxt} in which references are eventually created.
	 */
	protected IDiagnosticAccessPermission prioritizeAndGetAcessPermissionAndSetModeRules(
			final DiagnosticContext context,
			final IDiagnosticServiceInstance serviceInstance, 
			final IDiagnosticServiceClass serviceClass,
			final List<APIOperationStatus> status,
			final DCtxt dcmDsdServiceCtr) {
		
		// May be null; the mode rule step below then creates nothing.
		final IDiagnosticAccessPermission ret = getPrioritizedAccessPermission(serviceInstance, serviceClass, status);

		// Mode rules are only derived when a service class exists; without one the status above
		// already records the problem.
		if (serviceClass != null) {
			createDcmModeCondAndDcmModeRuleContainer(ret, context, dcmDsdServiceCtr, status);
		}

		return ret;
	}

	protected void configureSecurityLevelReferences(DCtxt service, IDiagnosticServiceClass srvClass,
			IDiagnosticAccessPermission accessPermission, String securityRef, Map<String, DCtxt> securityControlrows,
			DcmCommonElementHelper dcmCommonElementHelper, INameMangler nm) {
		
		// Security level references are written only when the helper reports that the service
		// class has security levels.
		if (!dcmCommonElementHelper.serviceInstanceHasNoSecurityLevels(srvClass)) {
			DiagnosticSecurityAndSessionRefHandler.configureSecurityLevelReferences(service, accessPermission, securityRef,
					securityControlrows, nm);
		}
	}

	/**
	 * Create a new sub service for a given service instance. The configuration is
	 * checked for a sub service with the same name; the sub service id is only set if it is valid.
	 * 
	 * @param dcmDsdSubServices   container to put the sub services in
	 * @param id                  id of the optional sub service entry
	 * @param isIdValid           true if an id is present
	 * @param name                name of the entry
	 * @param accessPermission    access permissions for this sub service
	 * @param sessionControlrows  session control rows lookup list
	 * @param securityControlrows security level lookup list
	 * @param nm                  the name mangler
	 * @return status (may be <code>null</code> if no errors have occurred)
	 */
	protected APIOperationStatus createSubService(final DCtxt dcmDsdSubServices, final long id, final boolean isIdValid, final String name,
			final IDiagnosticAccessPermission accessPermission, final Map<String, DCtxt> sessionControlrows,
			Map<String, DCtxt> securityControlrows, final INameMangler nm) {
		
		// A name already present yields a duplicate status and creates nothing, so the first sub
		// service with a given name wins.
		if (!dcmDsdSubServices.isExisting(name)) {
			final DCtxt dcmDsdSubService = dcmDsdSubServices.ctr.nsAddCtr("IDENTIFIABLE", name);
	
			// The sub service id is written only when the caller marks it as valid; otherwise the
			// container has no id parameter.
			if (isIdValid) {
				dcmDsdSubService.var.nsAddInt("INTEGER", "DcmDsdSubServiceId", id);
			}
	
			if (accessPermission != null) {
				// The session list is created for every non-null permission, so a permission
				// without sessions leaves an empty list.
				final DCtxt sessionLevelRefs = dcmDsdSubService.ctr.nsAddLst(null, "DcmDsdSubServiceSessionLevelRef");
	
				for (IDiagnosticSession session : accessPermission.getDiagnosticSessions()) {
					// Rows are looked up by mangled name, so the caller's map must be keyed by the
					// same name mangler.
					sessionLevelRefs.ref.nsAddRef("REFERENCE", null, sessionControlrows.get(nm.getMangledName(session)));
				}
	
				// Without any security rows, no security level list is created at all, even when
				// the permission names security levels.
				if (!securityControlrows.isEmpty()) {
					final DCtxt securityLevelRefs = dcmDsdSubService.ctr.nsAddLst(null, "DcmDsdSubServiceSecurityLevelRef");
	
					for (IDiagnosticSecurityLevel securityLevel : accessPermission.getSecurityLevels()) {
						securityLevelRefs.ref.nsAddRef("REFERENCE", null, securityControlrows.get(nm.getMangledName(securityLevel)));
					}
				}
			}
		} else {
			return DcmModelTransformerOperationStatus.DUPLICATE_SUB_SERVICE(name);
		}

		return null;
	}

	protected void configureSessionReferences(DCtxt service, IDiagnosticServiceClass srvClass,
			IDiagnosticAccessPermission accessPermission, String sessionRef, Map<String, DCtxt> sessionControlrows,
			DcmCommonElementHelper dcmCommonElementHelper, INameMangler nm) {
		
		// Session references are written only when the helper reports that the service class has
		// session references.
		if (!dcmCommonElementHelper.serviceInstanceHasNoSessionReferences(srvClass)) {
			DiagnosticSecurityAndSessionRefHandler.configureSessionReferences(service, accessPermission, sessionRef, sessionControlrows,
					nm);
		}
	}
	
	private void createDcmModeCondAndDcmModeRuleContainer(
			final IDiagnosticAccessPermission accessPermission,
			final DiagnosticContext context,
			final DCtxt dcmDsdServiceCtr,
			final List<APIOperationStatus> status) {
		
		// Walks up from the service container to the config set; this relies on the service
		// container sitting exactly five parent levels below the config set.
		final DCtxt diagnosticServiceTable = dcmDsdServiceCtr.getParent().getParent();
		final DCtxt dcmDsdServiceTable = diagnosticServiceTable.getParent();
		final DCtxt dsd = dcmDsdServiceTable.getParent();
		final DCtxt configSet = dsd.getParent();
		
		if (accessPermission != null) {
			final IDiagnosticEnvironmentalCondition environmentalCondition = accessPermission.getEnvironmentalCondition();
			
			if (environmentalCondition != null) {
				final IDiagnosticEnvConditionFormula formula = environmentalCondition.getFormula();
				
				if (formula != null) {
					// The rule and condition lists live once per config set, so every service in
					// that set shares and numbers into the same lists.
					final Pair<DCtxt, DCtxt> modeRuleAndModeCondCtrLists = getModeRuleAndConditionContainerLists(configSet);
					// The top-level rule is named after the mangled environmental condition;
					// nested formulas get generated names instead.
					final Optional<String> formulaName = Optional.of(context.nm.getMangledName(environmentalCondition));

					final DCtxt modeRuleContainer = getOrCreateContainerForFomula(
							formulaName,
							formula,
							modeRuleAndModeCondCtrLists.getFirst(),
							modeRuleAndModeCondCtrLists.getLast(),
							context,
							status);
					
					// A service keeps at most one mode rule reference; if one already exists, it
					// is left unchanged.
					if (AbstractCommonElementHandler.getChildByShortName(dcmDsdServiceCtr, "DcmDsdSidTabModeRuleRef") == null) {
						RefHelper.addRefWithCtr(dcmDsdServiceCtr, "DcmDsdSidTabModeRuleRef", modeRuleContainer);
					}
				}
			}
		}
	}

	private Pair<DCtxt, DCtxt> getModeRuleAndConditionContainerLists(DCtxt configSet) {
		Pair<DCtxt, DCtxt> ret = null;

		// Reuses the existing DcmProcessingConditions with its two lists, or creates the container
		// and both lists on first use.
		DCtxt processingCondCtr = AbstractCommonElementHandler.getChildByShortName(configSet, DCM_PROCESSING_CONDITIONS);

		if (processingCondCtr != null) {
			ret = new Pair<>(AbstractCommonElementHandler.getChildByShortName(processingCondCtr, "DcmModeRule"),
					AbstractCommonElementHandler.getChildByShortName(processingCondCtr, "DcmModeCondition"));
		} else {
			processingCondCtr = configSet.ctr.nsAddCtr("IDENTIFIABLE", DCM_PROCESSING_CONDITIONS);
			ret = new Pair<>(processingCondCtr.ctr.nsAddCtrLst("DcmModeRule"), processingCondCtr.ctr.nsAddCtrLst("DcmModeCondition"));
		}

		return ret;
	}

	/**
	 * Returns the mode rule container already created for an equal formula, or creates a new one
	 * together with the containers of its arguments.
	 * 
	 * @param formula	the {@link IDiagnosticEnvConditionFormula} to create and/or get container for.
	 * @return	the mode rule {@link DCtxt}
	 */
	private DCtxt getOrCreateContainerForFomula(
			Optional<String> formulaCtrName,
			final IDiagnosticEnvConditionFormula formula,
			final DCtxt modeRuleCtrList,
			final DCtxt modeConditionCtrList,
			final DiagnosticContext context,
			final List<APIOperationStatus> status) {
		
		// The cache is shared across services, so a formula equal in content to one seen before
		// returns its existing rule container and no new arguments are built.
		final Object comparator = DiagnosticEnvConditionComparator.getComparator(formula);
		DCtxt modeRuleContainer = context.diagCondFormulaCompToDcxt.get(comparator);
		
		if (modeRuleContainer == null) {
			modeRuleContainer = createModeRuleContainer(formulaCtrName, formula, modeRuleCtrList, status);
			
			// The container is registered before its arguments are built, so a nested formula
			// equal to this one would resolve to this same container.
			context.diagCondFormulaCompToDcxt.put(comparator, modeRuleContainer);
			final List<DCtxt> argumentCtrs = getOrCreateArgumentContainers(formula.getParts(), modeRuleCtrList, modeConditionCtrList, context, status);
			final DCtxt argRefList = modeRuleContainer.ref.nsAddRefLst(DCM_ARGUMENT_REF);
			
			for (DCtxt argumentCtr : argumentCtrs) {
				// Argument references follow the order of the formula's parts, skipping parts that
				// produced no container.
				argRefList.ref.nsAddRef("REFERENCE", DCM_ARGUMENT_REF, argumentCtr);
			}
		}
		
		return modeRuleContainer;
	}

	private List<DCtxt> getOrCreateArgumentContainers(
			final Set<? extends IDiagnosticEnvConditionFormulaPart> formulaParts,
			final DCtxt modeRuleCtrList,
			final DCtxt modeConditionCtrList,
			final DiagnosticContext context,
			final List<APIOperationStatus> status) {
		
		final List<DCtxt> ret = new ArrayList<>();
		
		// Nested formulas recurse into rule containers, and mode conditions get condition
		// containers. Data conditions add a status but no container, and other part types are
		// skipped silently, so the list can be shorter than the parts.
		for (IDiagnosticEnvConditionFormulaPart formulaPart : formulaParts) {
			if (formulaPart instanceof IDiagnosticEnvConditionFormula) {
				final DCtxt modeRuleCtr = getOrCreateContainerForFomula(Optional.empty(), (IDiagnosticEnvConditionFormula)formulaPart, modeRuleCtrList, modeConditionCtrList, context, status);
				ret.add(modeRuleCtr);
			} else if (formulaPart instanceof IDiagnosticEnvModeCondition) {
				final DCtxt envModeCondCtr = getOrCreateContainerForEnvModeCondition((IDiagnosticEnvModeCondition)formulaPart, modeConditionCtrList, context, status);
				ret.add(envModeCondCtr);
			} else if (formulaPart instanceof IDiagnosticEnvDataCondition) {
				status.add(DcmModelTransformerOperationStatus.DIAGNOSTIC_ENV_DATA_CONDITION_NOT_SUPPORTED());
			}
		}
		
		return ret;
	}

	private DCtxt getOrCreateContainerForEnvModeCondition(
			final IDiagnosticEnvModeCondition envModeCond,
			final DCtxt modeConditionCtrList,
			final DiagnosticContext context,
			final List<APIOperationStatus> status) {
		
		// Shares the cache map with formulas. The keys cannot collide, because each wrapper's
		// equals only accepts its own wrapper type.
		final Object comparator = DiagnosticEnvConditionComparator.getComparator(envModeCond);
		DCtxt modeConditionCtr = context.diagCondFormulaCompToDcxt.get(comparator);
		
		// A new condition container is created only for content not seen before under this
		// context.
		if (modeConditionCtr == null) {
			modeConditionCtr = createModeConditionContainer(envModeCond, modeConditionCtrList, status);
			context.diagCondFormulaCompToDcxt.put(comparator, modeConditionCtr);
		}
		
		return modeConditionCtr;
	}
	
	/**
	 * Returns target path as key and context path as value. The result is null when the element is
	 * neither a BSW nor an SWC element, when it has no instance ref, or when the target mode or
	 * context group is missing.
	 */
	private Map.Entry<String, String> getPathsForTargetAndContext(final IDiagnosticEnvModeElement iDiagnosticEnvModeElement) {
		String pathForContext = null;
		IModeDeclaration targetMode = null;
		
		if (iDiagnosticEnvModeElement instanceof IDiagnosticEnvBswModeElement) {
			final IDiagnosticEnvBswModeElement diagEnvBswModeElement = (IDiagnosticEnvBswModeElement)iDiagnosticEnvModeElement;
			final IModeInBswModuleDescriptionInstanceRef mode = diagEnvBswModeElement.getMode();
			
			if (mode != null) {
				targetMode = mode.getTargetMode();
				pathForContext = getPathFromBswmMode(mode);
			}
		}
		
		if (iDiagnosticEnvModeElement instanceof IDiagnosticEnvSwcModeElement) {
			final IDiagnosticEnvSwcModeElement diagnosticEnvSwcModeElem = (IDiagnosticEnvSwcModeElement)iDiagnosticEnvModeElement;
			final IPModeInSystemInstanceRef mode = diagnosticEnvSwcModeElem.getMode();
			
			if (mode != null) {
				targetMode = mode.getTargetMode();
				pathForContext = getPathFromSwcMode(mode);
			}
		}
		
		Map.Entry<String, String> ret = null;
		
		if (targetMode != null && pathForContext != null) {
			// The target path is built only once both the target mode and the context path are
			// known.
			final String pathForTarget = getASPathToSystemEntity(targetMode);
			ret = new AbstractMap.SimpleEntry<>(pathForTarget, pathForContext);
		}
		
		return ret;
	}

	/**
	 * The context path is the mode switch interface's path plus the group's short name; for
	 * example, an interface path P and group "Grp" give P + "/Grp". It is null when the instance
	 * ref has no context group.
	 */
	private String getPathFromSwcMode(final IPModeInSystemInstanceRef mode) {
		String pathForContext = null;
		
		final IModeDeclarationGroupPrototype contextModeDeclarationGroup = mode.getContextModeDeclarationGroup();
		
		if (contextModeDeclarationGroup != null) {
			final IModeSwitchInterface modeSwitchInterface = SystemModelAdaptor.getModeSwitchInterface(contextModeDeclarationGroup);

			pathForContext = getASPathToSystemEntity(modeSwitchInterface) + "/" + contextModeDeclarationGroup.getShortName();
		}

		return pathForContext;
	}

	/**
	 * Same scheme as for SWC modes, but anchored at the BSW module description that provides the
	 * mode group.
	 */
	private String getPathFromBswmMode(final IModeInBswModuleDescriptionInstanceRef mode) {
		String pathForContext = null;
		final IModeDeclarationGroupPrototype contextModeDeclarationGroup = mode.getContextModeDeclarationGroup();
		
		if (contextModeDeclarationGroup != null) {
			final IBswModuleDescription bswModuleDescriptionOfProvidedModeGroup = SystemModelAdaptor.getBswModuleDescriptionOfProvidedModeGroups(contextModeDeclarationGroup);
			
			pathForContext = getASPathToSystemEntity(bswModuleDescriptionOfProvidedModeGroup) + "/" + contextModeDeclarationGroup.getShortName();
		}
		
		return pathForContext;
	}
	
	private String getASPathToSystemEntity(final IEntity entity) {
		// Prefixes the entity's AUTOSAR path with the reference prefix so it can be stored as a
		// reference value.
		return SystemModelAdaptor.getRefPathPrefix() + SystemModelAdaptor.getASPath(entity);
	}

	private DCtxt createModeRuleContainer(
			Optional<String> formulaCtrName,
			final IDiagnosticEnvConditionFormula formula,
			final DCtxt modeRuleCtrList,
			final List<APIOperationStatus> status) {
		
		
		// An explicit name wins; otherwise the list's current size numbers the rule, so a list
		// holding 3 entries yields "DcmModeRule_3".
		final String dcmModeRuleCtrName = formulaCtrName.orElse("DcmModeRule_" + modeRuleCtrList.getSize());
		final DCtxt dcmModeRuleContainer = modeRuleCtrList.ctr.nsAddCtr("IDENTIFIABLE", dcmModeRuleCtrName);
		
		// An operator without an entry in the table is reported, and the container is kept without
		// a logical operator.
		final String logicalOperator = LOGICAL_OPERATOR_ENUM_MAP.get(formula.getOp());
		
		if (logicalOperator != null) {
			dcmModeRuleContainer.var.nsAddString("STRING", "DcmLogicalOperator", logicalOperator);
		} else {
			status.add(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmLogicalOperator", dcmModeRuleContainer.getPath()));
		}
		
		// The NRC value is written only when the model marks it as valid; otherwise a status is
		// added.
		if (formula.isNrcValueValid()) {
			dcmModeRuleContainer.var.nsAddInt("INTEGER", "DcmModeRuleNrcValue", formula.getNrcValue());
		} else {
			status.add(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmModeRuleNrcValue", dcmModeRuleContainer.getPath()));
		}
		
		return dcmModeRuleContainer;
	}

	private DCtxt createModeConditionContainer(
			final IDiagnosticEnvModeCondition envModeCond,
			final DCtxt modeConditionCtrList,
			final List<APIOperationStatus> status) {
		
		// Names are numbered by the list's current size, following the same scheme as generated
		// rule names.
		final String dcmModeConditionCtrName = DCM_MODE_CONDITION + modeConditionCtrList.getSize();
		final DCtxt modeConditionCtr = modeConditionCtrList.ctr.nsAddCtr("IDENTIFIABLE", dcmModeConditionCtrName);

		// Compare types other than equal and not-equal are reported, and the container is left
		// without a condition type.
		final String transformCompareType = COMPARE_TYPE_ENUM_MAP.get(envModeCond.getCompareType());
		
		if (transformCompareType != null) {
			modeConditionCtr.var.nsAddString("STRING", "DcmConditionType", transformCompareType);
		} else {
			status.add(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmConditionType", modeConditionCtr.getPath()));
		}

		final IDiagnosticEnvModeElement modeElement = envModeCond.getModeElement();
		// irefName is only used when paths are found, and paths are only found for BSW and SWC
		// elements, both of which have an entry in the table.
		final String irefName = TypeMatcher.matchClass(MODE_ELEMENT_TYPE_TO_REF_NAME_MAP, modeElement);
		final Map.Entry<String, String> iRefPaths = getPathsForTargetAndContext(modeElement);
		
		if (iRefPaths != null) {
			final String pathToModeDeclaration = iRefPaths.getKey();
			final String pathForContext = iRefPaths.getValue();
			// The instance reference container holds the mode declaration as TARGET and the mode
			// group path as CONTEXT.
			final DCtxt iRefCtr = modeConditionCtr.ctr.nsAddCtr("INSTANCE", irefName);
			RefHelper.addRefWithValue(iRefCtr, "TARGET", pathToModeDeclaration);
			RefHelper.addRefWithValue(iRefCtr, "CONTEXT", pathForContext);
		} else {
			// The status records the literal parameter name "irefName" together with the container
			// path; the condition container itself is still returned.
			status.add(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("irefName", modeConditionCtr.getPath()));
		}

		return modeConditionCtr;
	}
}
