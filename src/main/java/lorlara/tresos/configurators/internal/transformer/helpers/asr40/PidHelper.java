/*
 * Groups the service instances of diagnostic service tables by the parameter identifier (PID) they
 * reference. checkForPidSameReference walks one table's instances, taking the single PID of a
 * current-powertrain-data request and every PID of a freeze-frame request, and records each
 * pairing in a map kept on the instance. Repeated calls keep adding to that map, and getList
 * exposes it. getRoleForBsw separately reads the role of a BSW service dependency.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior.IBswServiceDependency;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior.IRoleBasedBswModuleEntryAssignment;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameterIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticPowertrainFreezeFrame;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IBswServiceDependencyIdent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PidHelper {

  /**
   * The key order follows the order in which each PID is first seen. Each value is a set, so a
   * service instance that names the same PID twice is stored once. The map is never cleared.
   */
  private final Map<IDiagnosticParameterIdentifier, HashSet<IDiagnosticServiceInstance>> pidToServiceInstance =
      new LinkedHashMap<>();

  public void checkForPidSameReference(IDiagnosticServiceTable dst) {
    Set<? extends IDiagnosticServiceInstance> serviceInstances = dst.getServiceInstances();
    for (IDiagnosticServiceInstance iDiagnosticServiceInstance : serviceInstances) {
      if (iDiagnosticServiceInstance instanceof IDiagnosticRequestCurrentPowertrainData) {
        IDiagnosticRequestCurrentPowertrainData requestCurrentPowertrainData =
            (IDiagnosticRequestCurrentPowertrainData) iDiagnosticServiceInstance;
        IDiagnosticParameterIdentifier pid = requestCurrentPowertrainData.getPid();
        if (pid != null) {
          mapPidToDiagnosticService(requestCurrentPowertrainData, pid);
        }
      }
      // This is a separate check rather than an else-if, so an instance of both request types
      // would have its single PID and its freeze-frame PIDs recorded.
      if (iDiagnosticServiceInstance instanceof IDiagnosticRequestPowertrainFreezeFrameData) {
        IDiagnosticRequestPowertrainFreezeFrameData requestfreezeframeData =
            (IDiagnosticRequestPowertrainFreezeFrameData) iDiagnosticServiceInstance;
        for (IDiagnosticParameterIdentifier pid : getPidsOfFreezeFrame(
            requestfreezeframeData)) {
          mapPidToDiagnosticService(requestfreezeframeData, pid);
        }
      }
    }
  }

  private void mapPidToDiagnosticService(IDiagnosticServiceInstance serviceInstance,
      IDiagnosticParameterIdentifier pid) {
    // Gets or creates the set. Putting it back matters only when the set is new. Example: if
    // instances A and B both reference PID p, the map ends as p -> {A, B}, and a set with more
    // than one entry marks a shared PID.
    HashSet<IDiagnosticServiceInstance> hashSet = pidToServiceInstance.get(pid);
    if (hashSet == null) {
      hashSet = new HashSet<>();
    }
    hashSet.add(serviceInstance);
    pidToServiceInstance.put(pid, hashSet);
  }

  public String getRoleForBsw(IBswServiceDependencyIdent mappedBswServiceDependency) {
    String role = null;
    IBswServiceDependency bswServiceDependency = mappedBswServiceDependency.getBswServiceDependency();
    if (bswServiceDependency != null) {
      Set<? extends IRoleBasedBswModuleEntryAssignment> assignedEntryRoles =
          bswServiceDependency.getAssignedEntryRoles();
      if (assignedEntryRoles != null) {
        // Only the role of the first assignment the iterator yields is taken. The result stays
        // null if the dependency is missing or the assignment set is null or empty.
        for (final Iterator iterator = assignedEntryRoles.iterator(); iterator.hasNext();) {
          IRoleBasedBswModuleEntryAssignment iRoleBasedBswModuleEntryAssignment =
              (IRoleBasedBswModuleEntryAssignment) iterator.next();
          role = iRoleBasedBswModuleEntryAssignment.getRole();
          break;
        }
      }
    }
    return role;
  }

  public Map<IDiagnosticParameterIdentifier, HashSet<IDiagnosticServiceInstance>> getList() {
    // Returns the live map itself, so callers see later additions and can change its contents.
    return pidToServiceInstance;
  }

  public static Collection<? extends IDiagnosticParameterIdentifier> getPidsOfFreezeFrame( // NOPMD
      IDiagnosticRequestPowertrainFreezeFrameData requestfreezeframeData) {
    // An empty set is the default, so callers can loop over the result without checking for null
    // when no freeze frame is set.
    Collection<? extends IDiagnosticParameterIdentifier> ret = Collections.emptySet();
    IDiagnosticPowertrainFreezeFrame freezeFrame = requestfreezeframeData.getFreezeFrame();
    if (freezeFrame != null) {
      ret = freezeFrame.getPids();
    }
    return ret;
  }
}
