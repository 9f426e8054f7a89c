/*
 * Collects the FiM-related diagnostic elements of one ECU instance into typed sets and resolves
 * alias events to their actual diagnostic events. The constructor gathers every common element
 * from the ECU's diagnostic contribution sets, groups them once by runtime class, and then picks
 * out one set per FiM element interface. The public sets are filled only at construction, and the
 * alias lookup reads the mapping set built there.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticFimAliasEventMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFunctionIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFunctionIdentifierInhibit;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticInhibitSourceEventMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class FiMHelper {


    /**
     * Each of the seven public sets holds elements of one interface type, in encounter order, and
     * is empty when the ECU contributes none.
     */
    public final Set<IDiagnosticFimEventGroup> fimEventGroups;

    public final Set<IDiagnosticFimAliasEventGroupMapping> fimAliasEventGroupMappings;

    public final Set<IDiagnosticInhibitSourceEventMapping> inhibitSourceEventMappings;

    public final Set<IDiagnosticFimAliasEventMapping> fimAliasEventMappings;

    public final Set<IDiagnosticFimAliasEventGroup> fimAliasEventGroups;

    public final Set<IDiagnosticFunctionIdentifierInhibit> functionIdentifierInhibits;

    public final Set<IDiagnosticFunctionIdentifier> functionIdentifiers;

    public FiMHelper(IEcuInstance ecuInstance) {
        // The grouping is computed once and reused by all seven lookups below.
        Map<Class<?>, List<IDiagnosticCommonElement>> diagCommonElementsPerClass = getDiagnosticCommonElementsByClass(
                ecuInstance);

        this.fimEventGroups = getDiagCommonElementsOfType(diagCommonElementsPerClass, IDiagnosticFimEventGroup.class);
        this.fimAliasEventGroupMappings = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticFimAliasEventGroupMapping.class);
        this.inhibitSourceEventMappings = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticInhibitSourceEventMapping.class);
        this.fimAliasEventMappings = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticFimAliasEventMapping.class);
        this.fimAliasEventGroups = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticFimAliasEventGroup.class);
        this.functionIdentifierInhibits = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticFunctionIdentifierInhibit.class);
        this.functionIdentifiers = getDiagCommonElementsOfType(diagCommonElementsPerClass,
                IDiagnosticFunctionIdentifier.class);
    }

    /**
     * Flattens the elements of all contribution sets found for the ECU into one list, then groups
     * them.
     */
    private Map<Class<?>, List<IDiagnosticCommonElement>> getDiagnosticCommonElementsByClass(
            IEcuInstance ecuInstance) {
        // Get DiagnosticContributionSet used in current EcuInstance
        Collection<IDiagnosticContributionSet> diagnosticContributionSets = DiagnosticInfoCollector
                .getDiagnosticContributionSetsOfEcu(ecuInstance);
        // Create list containing all DiagnosticCommonElements from all
        // DiagnosticContributionSets
        List<IDiagnosticCommonElement> diagCommonElements = diagnosticContributionSets.stream().flatMap(dcs -> {
            return SystemModelAdaptor.getElements(dcs).stream();
        }).collect(Collectors.toList());
        // Keys are runtime implementation classes, not the model interfaces, so lookups by
        // interface must match keys through isAssignableFrom rather than a direct get.
        Map<Class<?>, List<IDiagnosticCommonElement>> diagCommonElementsPerClass = diagCommonElements.stream().collect(
                Collectors.groupingBy(dce -> dce.getClass()));
        return diagCommonElementsPerClass;
    }

    /**
     * The result is typed by the caller's target through an unchecked cast, so the assigned field
     * type must match clazz.
     */
    private <T extends IDiagnosticCommonElement> Set<T> getDiagCommonElementsOfType(
            Map<Class<?>, List<IDiagnosticCommonElement>> diagCommonElementsByClass, Class<? extends IDiagnosticCommonElement> clazz) {

        // Only the elements under the first key assignable to clazz are taken; which key comes
        // first follows the map's iteration order.
        Optional<Class<?>> optKey = diagCommonElementsByClass.keySet().stream()
                .filter(clazzKey -> clazz.isAssignableFrom(clazzKey)).findFirst();
        // With no matching key the result is an empty set, so later stream lookups over it simply
        // find nothing.
        List<T> tmp = optKey.isPresent() ? diagCommonElementsByClass.get(optKey.get()).stream().map(dcs -> (T) dcs)
                .distinct().collect(Collectors.toList()) : Collections.emptyList();
        // Duplicates were already dropped by distinct; the LinkedHashSet keeps their first-seen
        // order.
        return new LinkedHashSet<T>(tmp);
    }

    /**
     * Returns null both for a null alias event and when no mapping names it.
     */
    public IDiagnosticEvent getDiagnosticEventOfAliasEvent(IDiagnosticFimAliasEvent aliasEvent) {
        IDiagnosticEvent ret = null;
        if (aliasEvent != null) {
            // Mappings are matched by object identity, not equals, and the first match in set
            // order wins.
            IDiagnosticFimAliasEventMapping foundMapping = fimAliasEventMappings.stream()
                    .filter(fimAliasEventMapping -> fimAliasEventMapping.getAliasEvent() == aliasEvent).findFirst()
                    .orElse(null);
            ret = foundMapping != null ? foundMapping.getActualEvent() : null;
        }
        return ret;
    }

}
