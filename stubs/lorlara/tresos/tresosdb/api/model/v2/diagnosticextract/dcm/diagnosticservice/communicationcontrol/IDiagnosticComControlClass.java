/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

public interface IDiagnosticComControlClass extends IDiagnosticServiceClass
{
  Set<? extends ICommunicationCluster> getAllChannelss();

  Set<? extends IDiagnosticComControlSpecificChannel> getSpecificChannels();

  Set<? extends IDiagnosticComControlSubNodeChannel> getSubNodeChannels();
}
