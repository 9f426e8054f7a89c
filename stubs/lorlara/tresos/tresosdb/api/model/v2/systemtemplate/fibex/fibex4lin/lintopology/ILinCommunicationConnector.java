/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

public interface ILinCommunicationConnector extends ICommunicationConnector
{
  Long getInitialNad();
  boolean isInitialNadValid();

  Collection<? extends ILinConfigurableFrame> getLinConfigurableFrames();

  Collection<? extends ILinOrderedConfigurableFrame> getLinOrderedConfigurableFrames();
}
