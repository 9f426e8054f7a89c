/*
 * Adds references from a service's session or security reference list to rows that are looked up
 * by the mangled name of each session or security level in an access permission. Both public
 * methods resolve the list by name and delegate to configureReferences. That method skips a
 * missing list or row and does not add a target the list already references, so repeated calls
 * leave no duplicates.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;

import java.util.List;
import java.util.Map;

public class DiagnosticSecurityAndSessionRefHandler {

    public static void configureSecurityLevelReferences(final DCtxt service, final IDiagnosticAccessPermission accessPermission,
        final String securityRef, final Map<String, DCtxt> securityControlrows, final INameMangler nm) {
        final DCtxt refs = service.get(securityRef);
        for (IDiagnosticSecurityLevel securityLevel : accessPermission.getSecurityLevels()) {
            // A security level with no row under its mangled name yields null, and
            // configureReferences then adds nothing for it.
            DCtxt securityRow = securityControlrows.get(nm.getMangledName(securityLevel));
            configureReferences(refs, securityRow);
        }
    }

    public static void configureSessionReferences(final DCtxt service, final IDiagnosticAccessPermission accessPermission,
        final String sessionRef, final Map<String, DCtxt> sessionControlrows, final INameMangler nm) {
        final DCtxt refs = service.get(sessionRef);

        for (IDiagnosticSession session : accessPermission.getDiagnosticSessions()) {
            DCtxt sessionRow = sessionControlrows.get(nm.getMangledName(session));
            configureReferences(refs, sessionRow);
        }
    }

    private static void configureReferences(final DCtxt refs, final DCtxt refTarget) {
        if (refs != null && refTarget != null) {
            // An empty list takes the reference directly. Otherwise, the existing targets are
            // checked first so that the same row is not referenced twice.
            if (refs.ref.getLstSize() != 0) {
                final List<DCtxt> existingReferences = refs.ref.getRefs();
                if (!existingReferences.contains(refTarget)) {
                    refs.ref.nsAddRef("REFERENCE", null, refTarget);
                }
            } else {
                refs.ref.nsAddRef("REFERENCE", null, refTarget);
            }
        }
    }

}
