/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

public interface IDiagnosticComControlSpecificChannel extends IEntity
{
  ICommunicationCluster getSpecificChannel();

  Long getSubnetNumber();

  boolean isSubnetNumberValid();
}
