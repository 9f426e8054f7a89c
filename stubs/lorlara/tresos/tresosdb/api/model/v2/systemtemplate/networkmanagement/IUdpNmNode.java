/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

public interface IUdpNmNode extends INmNode
{
  // read by name
  Double getNmMsgCycleOffset();
}
