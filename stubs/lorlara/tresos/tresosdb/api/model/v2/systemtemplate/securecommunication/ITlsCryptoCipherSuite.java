/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.securecommunication;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

/** Held by the code as IEntity: its members are read by name. */
public interface ITlsCryptoCipherSuite extends IIdentifiable
{
  ICryptoServicePrimitive getAuthentication();
  ICryptoServiceCertificate getCertificate();
  long getCipherSuiteId();
  boolean isCipherSuiteIdValid();
  Collection<? extends ICryptoEllipticCurveProps> getEllipticCurves();
  ICryptoServicePrimitive getEncryption();
  Collection<? extends ICryptoServicePrimitive> getKeyExchanges();
  long getPriority();
  boolean isPriorityValid();
  ITlsCryptoCipherSuiteProps getProps();
  ITlsPskIdentity getPskIdentity();
  ICryptoServiceCertificate getRemoteCertificate();
  Collection<? extends ICryptoSignatureScheme> getSignatures();
}
