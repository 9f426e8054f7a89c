/*
 * Runs each security or transformer job through Launcher on one of four description files for ECU1
 * or ECU2, then checks exact output lines and status lines. The rule tests build variants with
 * variant, which drops attribute lines by prefix and appends new ones into the per-test temp
 * directory. Two helpers read results back from the output: containers gives the container names
 * directly under a list path, and cipherSuiteName gives the TlsCiphersuiteName of CS_ScC1. Several
 * tests run different jobs on the same variant file, so one change in the description is checked
 * in each module it reaches.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security and data transformer jobs (SecOC, Csm, KeyM, Tls, IdsM, ComXf, E2EXf, SomeIpXf) run as the
 * host runs them, and the rules of the helpers they rest on (CryptoServiceInfoCollector, the Csm export for
 * TLS, SecOCHelper, SecurityExtractCollector, XfTransformerHelper).
 */
public class SecJobsTest
{
  /**
   * Shared description files; tests never write to them and put changed copies into m_tmp instead.
   */
  private static final Path SECOC = Paths.get("src/test/resources/descriptions/secoc.txt");

  private static final Path TLS = Paths.get("src/test/resources/descriptions/tls.txt");

  private static final Path IDSM = Paths.get("src/test/resources/descriptions/idsm.txt");

  private static final Path XF = Paths.get("src/test/resources/descriptions/xf.txt");

  /**
   * These prefixes end in a slash, so containers can strip one of them and be left with a bare
   * container name.
   */
  private static final String SECOC_TX = "/SecOC/SecOCTxPduProcessing/";

  private static final String SECOC_RX = "/SecOC/SecOCRxPduProcessing/";

  private static final String CSM_PRIM = "/Csm/CsmPrimitives/";

  private static final String TLS_CS = "/Tls/TlsCiphersuite/";

  private static final String TLS_CONN = "/Tls/TlsConnection/";

  private static final String KEYM_CERT = "/KeyM/KeyMCertificate/";

  private static final String IDSM_CFG = "/IdsM/IdsMConfiguration/";

  /**
   * JUnit injects a fresh directory for each test method before it runs; variant and the UDP copy
   * in tlsConnectionRules create their files here, so each test gets its own copies.
   */
  @TempDir
  Path m_tmp;

  @Test
  public void secOC() throws Exception
  {
    Launcher.Run run = Launcher.run("SecOC", SECOC, "ECU1");
    List<String> config = run.configLines();
    String tx = SECOC_TX + "SecTx/";
    String rx = SECOC_RX + "SecRx/";
    String crypto = SECOC_TX + "SecCrypto/SecOCTxSecuredPduLayer/SecOCTxSecuredPduCollection/";
    assertTrue(config.contains(tx + "SecOCTxAuthServiceConfigRef = -> ASPath:/Csm/Csm/CsmJobs/SecTx"));
    assertTrue(config.contains(tx + "SecOCDataId = 10"));
    assertTrue(config.contains(tx + "SecOCAuthenticationBuildAttempts = 3"));
    // The plain SecTx PDU has header length 1 while the secured PDU collection of SecCrypto below
    // has 2; both are asserted so the two paths are kept apart.
    assertTrue(config.contains(tx + "SecOCTxSecuredPduLayer/SecOCTxSecuredPdu/SecOCAuthPduHeaderLength = 1"));
    assertTrue(config.contains(tx + "SecOCTxPduSecuredArea/SecOCSecuredTxPduLength = 6"));
    assertTrue(config.contains(tx + "SecOCTxAuthenticPduLayer/SecOCTxAuthenticLayerPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/AuthTx"));
    assertTrue(config.contains(rx + "SecOCDataId = 20"));
    assertTrue(config.contains(rx + "SecOCAuthenticationVerifyAttempts = 2"));
    assertTrue(config.contains(rx + "SecOCUseAuthDataFreshness = true"));
    assertTrue(config.contains(rx + "SecOCRxSecuredPduLayer/SecOCRxSecuredPdu/SecOCSecuredRxPduVerification = true"));
    assertTrue(config.contains(crypto + "SecOCTxAuthenticPdu/SecOCTxAuthenticPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/PlCrypto"));
    assertTrue(config.contains(crypto + "SecOCTxAuthenticPdu/SecOCAuthPduHeaderLength = 2"));
    assertTrue(config.contains(crypto + "SecOCUseMessageLink/SecOCMessageLinkLen = 8"));
    // hasStatus needs the code and every part on one line: the INFO report must name
    // SecOCAuthPduHeaderLength and SecRx together.
    assertTrue(hasStatus(run, "INFO CMTC_7", "SecOCAuthPduHeaderLength", "SecRx"));
  }

  @Test
  public void csm() throws Exception
  {
    Launcher.Run run = Launcher.run("Csm", SECOC, "ECU1");
    List<String> config = run.configLines();
    assertTrue(config.contains("/Csm/CsmJobs/CsmJob/SecCrypto/CsmJobQueueRef = -> ASPath:/Csm/Csm/CsmQueues/Queue1"));
    assertTrue(config.contains("/Csm/CsmJobs/CsmJob/SecRx/CsmJobKeyRef = -> ASPath:/Csm/Csm/CsmKeys/Key256"));
    assertTrue(config.contains("/Csm/CsmQueues/CsmQueue/Queue2/CsmQueueSize = 8"));
    // Queue1 serves SecTx and SecCrypto: one container
    assertEquals(1, config.stream().filter(l -> l.startsWith("/Csm/CsmQueues/CsmQueue/Queue1 =")).count());
    String gen = CSM_PRIM + "SecTx/CsmMacGenerate/CsmMacGenerateConfig/";
    String verify = CSM_PRIM + "SecRx/CsmMacVerify/CsmMacVerifyConfig/";
    assertTrue(config.contains(gen + "CsmMacGenerateAlgorithmMode = CRYPTO_ALGOMODE_CMAC"));
    assertTrue(config.contains(gen + "CsmMacGenerateAlgorithmKeyLength = 16"));
    assertTrue(config.contains(verify + "CsmMacVerifyAlgorithmKeyLength = 32"));
    assertTrue(config.contains(verify + "CsmMacVerifyAlgorithmSecondaryFamilyCustom = TRUNCATED_128"));
    assertTrue(config.contains(CSM_PRIM + "SecCrypto/CsmMacGenerate/CsmMacGenerateConfig/CsmMacGenerateAlgorithmFamiliy = "
      + "CRYPTO_ALGOFAM_SHA3_SHAKE128"));
    // The trailing space in "key length 100 " stops a longer number such as 1000 from matching.
    assertTrue(hasStatus(run, "WARNING CMTC_18", "key length 100 ", "SecCrypto"));
  }

  @Test
  public void tls() throws Exception
  {
    Launcher.Run run = Launcher.run("Tls", TLS, "ECU1");
    List<String> config = run.configLines();
    assertTrue(config.contains(TLS_CONN + "SaPsk/TlsEndpoint = TLS_CLIENT"));
    assertTrue(config.contains(TLS_CONN + "SaPsk/TlsLocalPskIdentity = ecu1-client"));
    // The trailing /0 is the index in SaPsk's list of cipher suite references, its first entry
    // pointing at CS_ScPsk.
    assertTrue(config.contains(TLS_CONN + "SaPsk/TlsCiphersuiteRef/0 = -> ASPath:/Tls/Tls/CS_ScPsk"));
    assertTrue(config.contains(TLS_CONN + "SaEcdhe/TlsEndpoint = TLS_SERVER"));
    assertTrue(config.contains(TLS_CONN + "SaEcdhe/TlsDtlsConnectionPoolEnable = true"));
    // SaEcdhe instead carries the reference per instance, here ScC2.
    assertTrue(config.contains(TLS_CONN + "SaEcdhe/TlsInstance/ScC2/TlsCiphersuiteRef = -> ASPath:/Tls/Tls/CS_ScC2"));
    assertTrue(config.contains(TLS_CONN + "SaEcdhe/TlsUseSecurityExtensionConfig/TlsUseSecurityExtensionRecordSizeLimit = true"));
    assertTrue(config.contains(TLS_CS + "CS_ScPsk/TlsCiphersuiteName = TLS_PSK_WITH_AES_128_GCM_SHA256"));
    assertTrue(config.contains(TLS_CS + "CS_ScPsk/TlsCiphersuitePriority = 2"));
    assertTrue(config.contains(TLS_CS + "CS_ScC1/TlsCiphersuiteName = TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"));
    assertTrue(config.contains(TLS_CS + "CS_ScC1/TlsKeyMLocalCertChainLength = 3"));
    assertTrue(config.contains(TLS_CS + "CS_ScC1/TlsKeyMRemoteCertRef = -> ASPath:/KeyM/KeyM/CertCli"));
    assertTrue(config.contains(TLS_CS + "CS_ScC1/TlsECDHECurve = TLS_NAMED_CURVE_SECP256R1"));
    assertTrue(config.contains(TLS_CS + "CS_ScC1/TlsSignatureScheme = TLS_SIGNATURE_SCHEME_ECDSA_SHA256"));
    // CS_ScBad yields no line at all, neither container nor parameter; the warning asserted next
    // concerns BundleSrv.
    assertFalse(config.stream().anyMatch(l -> l.startsWith(TLS_CS + "CS_ScBad")));
    assertTrue(hasStatus(run, "WARNING CMTC_17", "/Tls/ETH/VLAN1/BundleSrv"));
  }

  @Test
  public void keyM() throws Exception
  {
    Launcher.Run run = Launcher.run("KeyM", TLS, "ECU1");
    List<String> config = run.configLines();
    // containers keeps the output order, so this also fixes the order: server certificate, CA,
    // root, then the client certificate.
    assertEquals(Arrays.asList("CertSrv", "CertCa", "CertRoot", "CertCli"), containers(config, KEYM_CERT));
    assertTrue(config.contains(KEYM_CERT + "CertSrv/KeyMCertAlgorithmType = KEYM_ALGORITHM_ECC"));
    assertTrue(config.contains(KEYM_CERT + "CertSrv/KeyMCertFormatType = X509"));
    assertTrue(config.contains(KEYM_CERT + "CertCa/KeyMCertificateMaxLength = 2048"));
    assertTrue(config.contains(KEYM_CERT + "CertRoot/KeyMCertFormatType = CVC"));
    assertTrue(config.contains(KEYM_CERT + "CertCli/KeyMCertUpperHierarchicalCertRef = -> ASPath:/KeyM/KeyM/CertRoot"));
    assertTrue(hasStatus(run, "ERROR SOADTRANSFORMER_7", "SaNoNep"));
  }

  @Test
  public void idsM() throws Exception
  {
    Launcher.Run run = Launcher.run("IdsM", IDSM, "ECU1");
    List<String> config = run.configLines();
    String limits = "/IdsM/IdsMGeneral/IdsMGlobalRateLimitationFilters/";
    assertTrue(config.contains("/IdsM/IdsMGeneral/IdsMTimestampOption = AUTOSAR"));
    assertTrue(config.contains("/IdsM/IdsMGeneral/IdsMInstanceId = 7"));
    assertTrue(config.contains(limits + "IdsMFilterEventRateLimitation/IdsMRateLimitationMaximumEvents = 20"));
    assertTrue(config.contains(limits + "IdsMFilterTrafficLimitation/IdsMTrafficLimitationTimeInterval = 2.0"));
    assertTrue(config.contains(IDSM_CFG + "IdsMFilterChain/Chain1/IdsMEventAggregationFilter/IdsMContextDataSourceSelector = "
      + "IDSM_FILTERS_CTX_USE_LAST"));
    assertTrue(config.contains(IDSM_CFG + "IdsMFilterChain/Chain1/IdsMForwardEveryNthFilter/IdsMNthParameter = 3"));
    assertTrue(config.contains(IDSM_CFG + "IdsMFilterChain/Chain1/IdsMEventThresholdFilter/IdsMEventThresholdTimeInterval = 1.5"));
    assertTrue(config.contains(IDSM_CFG + "IdsMFilterChain/Chain2/IdsMBlockStateFilter/IdsMBlockStateReference/0 = "
      + "-> ASPath:/IdsM/IdsM/IdsMConfiguration/BlockOff"));
    assertTrue(config.contains(IDSM_CFG + "IdsMEvent/PropsTlsFail/IdsMReportingModeFilter = BRIEF_BYPASSING_FILTERS"));
    assertTrue(config.contains(IDSM_CFG + "IdsMEvent/PropsCanFlood/IdsMExternalEventId = 300"));
    assertTrue(config.contains(IDSM_CFG + "IdsMEvent/PropsCanFlood/IdsMFilterChainRef = -> ASPath:/IdsM/IdsM/IdsMConfiguration/"
      + "Chain2"));
    assertTrue(config.contains(IDSM_CFG + "IdsMPdus/IdsMIfTxPdu/IdsMIfTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/IdsPdu"));
    // The INFO report names IdsMContextDataSourceSelector together with Chain2, while Chain1
    // exports the selector above.
    assertTrue(hasStatus(run, "INFO CMTC_7", "IdsMContextDataSourceSelector", "Chain2"));
  }

  @Test
  public void comXf() throws Exception
  {
    Launcher.Run run = Launcher.run("ComXf", XF, "ECU1");
    List<String> config = run.configLines();
    String map = "/ComXf/XfrmImplementationMapping/";
    // MapNoSig yields no container; it appears only in the warning asserted at the end of the
    // test.
    assertEquals(Arrays.asList("ComXf_GRSgTx", "ComXf_Inv_GRSgRx"), containers(config, map));
    assertTrue(config.contains(map + "ComXf_GRSgTx/XfrmTransformationTechnologyRef = -> ASPath:/Xf/XfSet/ComBased"));
    assertTrue(config.contains(map + "ComXf_GRSgTx/XfrmSignal/XfrmSignalChoice/XfrmISignalGroupRefChoice/XfrmISignalGroupRef = "
      + "-> ASPath:/Xf/SgTx"));
    assertTrue(config.contains(map + "ComXf_Inv_GRSgRx/XfrmInvTransformerBswModuleEntryRef = "
      + "-> ASPath:/AUTOSAR_ComXf/BswModuleEntrys/ComXf_Inv_GRSgRx"));
    assertTrue(hasStatus(run, "WARNING CONFIGURATOR_COLLECTOR_10", "MapNoSig"));
  }

  @Test
  public void e2eXf() throws Exception
  {
    Launcher.Run run = Launcher.run("E2EXf", XF, "ECU1");
    List<String> config = run.configLines();
    String map = "/E2EXf/XfrmImplementationMapping/";
    // Unlike ComXf's group reference, the Tx mapping here refers to the single signal SigTx.
    assertEquals(Arrays.asList("E2EXf_SGSigTx", "E2EXf_Inv_GRSgRx"), containers(config, map));
    assertTrue(config.contains(map + "E2EXf_SGSigTx/XfrmTransformationTechnologyRef = -> ASPath:/Xf/XfSet/E2EProtect"));
    assertTrue(config.contains(map + "E2EXf_SGSigTx/XfrmSignal/XfrmSignalChoice/XfrmISignalRefChoice/XfrmISignalRef = -> ASPath:/Xf/SigTx"));
    assertTrue(config.contains(map + "E2EXf_Inv_GRSgRx/XfrmTransformationTechnologyRef = -> ASPath:/Xf/XfSet/E2EProtect"));
    assertTrue(hasStatus(run, "WARNING CONFIGURATOR_COLLECTOR_10", "MapNoSig"));
  }

  @Test
  public void someIpXf() throws Exception
  {
    Launcher.Run run = Launcher.run("SomeIpXf", XF, "ECU1");
    List<String> config = run.configLines();
    String map = "/SomeIpXf/XfrmImplementationMapping/";
    assertEquals(Arrays.asList("SomeIpXf_SGSigTx", "SomeIpXf_Inv_SGSigRx"), containers(config, map));
    assertTrue(config.contains(map + "SomeIpXf_SGSigTx/XfrmTransformerBswModuleEntryRef = "
      + "-> ASPath:/AUTOSAR_SomeIpXf/BswModuleEntrys/SomeIpXf_SGSigTx"));
    assertTrue(config.contains(map + "SomeIpXf_Inv_SGSigRx/XfrmTransformationTechnologyRef = -> ASPath:/Xf/XfSet/SomeIpSer"));
    assertTrue(config.contains(map + "SomeIpXf_Inv_SGSigRx/XfrmSignal/XfrmSignalChoice/XfrmISignalRefChoice/XfrmISignalRef = "
      + "-> ASPath:/Xf/SigRx"));
    assertTrue(hasStatus(run, "WARNING CONFIGURATOR_COLLECTOR_10", "MapNoSig"));
  }

  /**
   * CryptoServiceInfoCollector: the template of the cipher suite of a connection, by id or by primitives; the
   * Csm export for a connection without supported cipher suite.
   */
  @Test
  public void tlsCipherSuiteTemplate() throws Exception
  {
    // without id the primitives decide: hash and AES-GCM with key exchange, AES-CBC, no key exchange
    List<String> noId = Arrays.asList("csEcdhe.cipherSuiteId");
    // noId drops csEcdhe's cipherSuiteId line, so the name must come from the primitives: hash
    // with AES-GCM and a key exchange gives the ECDHE GCM suite.
    assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", cipherSuiteName(variant(TLS, noId)));
    // The only difference is the appended mode line, switching GCM to CBC and with it the suite
    // name.
    assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
      cipherSuiteName(variant(TLS, noId, "cspGcm.algorithmMode = CRYPTO_ALGOMODE_CBC")));
    // Dropping keyExchanges as well leaves a suite without key exchange, which comes out as the
    // PSK GCM suite.
    assertEquals("TLS_PSK_WITH_AES_128_GCM_SHA256", cipherSuiteName(variant(TLS, Arrays.asList("csEcdhe.cipherSuiteId",
      "csEcdhe.keyExchanges"))));
    // no supported cipher suite at all: no TlsCiphersuite, reported by Csm too
    Launcher.Run csm = Launcher.run("Csm", TLS, "ECU1");
    // The "(container)" lines tell which Csm jobs exist: ScBad keeps its random job but has no
    // hash job.
    assertTrue(csm.configLines().contains("/Csm/CsmJobs/CsmJob/RandomScBad = (container)"));
    assertFalse(csm.configLines().contains("/Csm/CsmJobs/CsmJob/HashScBad = (container)"));
    // The Csm job reports the same CMTC_17 warning for BundleSrv as the Tls job does.
    assertTrue(hasStatus(csm, "WARNING CMTC_17", "BundleSrv"));
  }

  /**
   * CryptoServiceInfoCollector: certificates by endpoint role and client authentication, chains (ending at a
   * cycle), extension switches of the cipher suite props before those of the mapping, curves and signature
   * schemes by id or name, DTLS over UDP.
   */
  @Test
  public void tlsConnectionRules() throws Exception
  {
    // Nothing is dropped, so each added assignment follows the original one in the copy and the
    // assertions expect the added value to win; the root certificate is pointed back at the server
    // certificate to form a cycle.
    Path noClientAuth = variant(TLS, Arrays.asList(), "tlsEcdhe.useClientAuthenticationRequest = false",
      "certRoot.nextHigherCertificate = certSrv", "tlsEcdhe.useSecurityExtensionForceEncryptThenMac = true",
      "curve.namedCurveId = 29", "sig.signatureScheme = ed25519");
    List<String> tls = Launcher.run("Tls", noClientAuth, "ECU1").configLines();
    // The chain length stays 3 although certRoot now points back at certSrv: the chain stops at
    // the cycle instead of growing.
    assertTrue(tls.contains(TLS_CS + "CS_ScC1/TlsKeyMLocalCertChainLength = 3"));
    // Without the client authentication request no remote certificate is referenced.
    assertFalse(tls.stream().anyMatch(l -> l.startsWith(TLS_CS + "CS_ScC1/TlsKeyMRemoteCertRef")));
    // The switch set true on tlsEcdhe does not reach SaEcdhe, which gets false, while SaPsk gets
    // true; both are asserted together.
    assertTrue(tls.contains(TLS_CONN + "SaEcdhe/TlsUseSecurityExtensionConfig/TlsUseSecurityExtensionForceEncryptThenMac = false"));
    assertTrue(tls.contains(TLS_CONN + "SaPsk/TlsUseSecurityExtensionConfig/TlsUseSecurityExtensionForceEncryptThenMac = true"));
    // The numeric curve id 29 and the scheme name ed25519 resolve to the X25519 and ED25519
    // constants.
    assertTrue(tls.contains(TLS_CS + "CS_ScC1/TlsECDHECurve = TLS_NAMED_CURVE_X25519"));
    assertTrue(tls.contains(TLS_CS + "CS_ScC1/TlsSignatureScheme = TLS_SIGNATURE_SCHEME_ED25519"));
    List<String> keyM = Launcher.run("KeyM", noClientAuth, "ECU1").configLines();
    // KeyM drops CertCli, and CertRoot gets no upper certificate reference although the copy
    // points it at certSrv.
    assertEquals(Arrays.asList("CertSrv", "CertCa", "CertRoot"), containers(keyM, KEYM_CERT));
    assertFalse(keyM.stream().anyMatch(l -> l.startsWith(KEYM_CERT + "CertRoot/KeyMCertUpperHierarchicalCertRef")));
    List<String> csm = Launcher.run("Csm", noClientAuth, "ECU1").configLines();
    assertTrue(csm.contains("/Csm/CsmJobs/CsmJob/SignatureGenerateScC1 = (container)"));
    assertFalse(csm.contains("/Csm/CsmJobs/CsmJob/SignatureVerifyScC1 = (container)"));
    assertTrue(csm.contains(CSM_PRIM + "SignatureGenerateScC1/CsmSignatureGenerate/CsmSignatureGenerateConfig/"
      + "CsmSignatureGenerateAlgorithmFamiliy = CRYPTO_ALGOFAM_ED25519"));
    // Once the scheme is ed25519, no Csm line carries a secondary family.
    assertFalse(csm.stream().anyMatch(l -> l.contains("CsmSignatureGenerateAlgorithmSecondaryFamily")));

    // Plain text replacement turns the TCP transport objects tcpPsk and tcpSrv into UDP ones,
    // renaming the port attribute along with the type.
    List<String> udp = Files.readAllLines(TLS).stream()
      .map(l -> l.replace("tcpPsk = ITcpTp", "tcpPsk = IUdpTp").replace("tcpPsk.tcpTpPort", "tcpPsk.udpTpPort")
        .replace("tcpSrv = ITcpTp", "tcpSrv = IUdpTp").replace("tcpSrv.tcpTpPort", "tcpSrv.udpTpPort"))
      .collect(Collectors.toList());
    // createTempFile gives a unique name in m_tmp, so this copy cannot clash with one made by
    // variant.
    Path udpFile = Files.write(Files.createTempFile(m_tmp, "udp", ".txt"), udp);
    List<String> dtls = Launcher.run("Tls", udpFile, "ECU1").configLines();
    assertTrue(dtls.contains(TLS_CONN + "SaPsk/TlsDtls = true"));
    assertTrue(dtls.contains(TLS_CONN + "SaEcdhe/TlsDtls = false"));
  }

  /** The Csm export for TLS: pre-master secret length from the PSK length, data lengths from the MTU. */
  @Test
  public void csmForTlsLengths() throws Exception
  {
    // The pre-master secret of ScPsk is computed by a MAC generate primitive whose key and data
    // lengths are checked.
    String preMaster = CSM_PRIM + "PRFPreMasterSecretScPsk/CsmMacGenerate/CsmMacGenerateConfig/";
    List<String> config = Launcher.run("Csm", TLS, "ECU1").configLines();
    // The expected key lengths fit 4 + 2·N bytes for an N-byte PSK: 36 for 16 bytes, and with
    // psk.length = 256 read as bits, 32 bytes give 4 + 64 = 68.
    assertTrue(config.contains(preMaster + "CsmMacGenerateAlgorithmKeyLength = 36"));
    assertTrue(config.contains(preMaster + "CsmMacGenerateDataMaxLength = 1400"));
    assertTrue(config.contains(CSM_PRIM + "EncryptScC1/CsmAEADEncrypt/CsmAEADEncryptConfig/CsmAEADEncryptPlaintextMaxLength = 1400"));
    // the ECDHE cipher suite has no PSK
    assertFalse(config.stream().anyMatch(l -> l.startsWith(CSM_PRIM + "PRFPreMasterSecretScC1/") && l.contains("KeyLength")));
    // The appended psk.length assignment follows the original one in the copy.
    config = Launcher.run("Csm", variant(TLS, Arrays.asList(), "psk.length = 256"), "ECU1").configLines();
    assertTrue(config.contains(preMaster + "CsmMacGenerateAlgorithmKeyLength = 68"));
    config = Launcher.run("Csm", variant(TLS, Arrays.asList(), "psk.length = 100"), "ECU1").configLines();
    // For 100, which read as bits is no whole number of bytes, no key length line is written at
    // all.
    assertFalse(config.stream().anyMatch(l -> l.startsWith(preMaster + "CsmMacGenerateAlgorithmKeyLength")));
  }

  /**
   * CryptoServiceInfoCollector and SecOCHelper: a Csm job only for PDU triggerings with a SecOC mapping, without
   * the key or queue the mapping lacks; a cryptographic PDU needs its payload PDU.
   */
  @Test
  public void secOCCsmJobsAndPayload() throws Exception
  {
    // Three attribute lines are dropped: the SecOC crypto mapping of the SecRx triggering, the key
    // of the Tx mapping, and the I-PDU ports of the payload triggering ptPl.
    Path file = variant(SECOC, Arrays.asList("ptSecRx.secOcCryptoMapping", "mapTx.cryptoServiceKey", "ptPl.iPduPorts"));
    Launcher.Run secOC = Launcher.run("SecOC", file, "ECU1");
    assertFalse(secOC.configLines().stream().anyMatch(l -> l.startsWith(SECOC_RX + "SecRx/SecOCRxAuthServiceConfigRef")));
    assertTrue(secOC.configLines().contains(SECOC_TX + "SecTx/SecOCTxAuthServiceConfigRef = -> ASPath:/Csm/Csm/CsmJobs/SecTx"));
    // Without the ports of its payload the cryptographic PDU SecCrypto is not exported, and a
    // warning names it with CanChn1.
    assertFalse(secOC.configLines().stream().anyMatch(l -> l.startsWith(SECOC_TX + "SecCrypto")));
    assertTrue(hasStatus(secOC, "WARNING SECOCTRANSFORMER_1", "/Sec/SecCrypto", "CanChn1"));
    Launcher.Run csm = Launcher.run("Csm", file, "ECU1");
    // Csm follows the same rule: no job for SecRx, while SecTx keeps its queue but loses its key
    // reference, and the missing key length is reported at INFO.
    assertFalse(csm.configLines().stream().anyMatch(l -> l.startsWith("/Csm/CsmJobs/CsmJob/SecRx")));
    assertTrue(csm.configLines().contains("/Csm/CsmJobs/CsmJob/SecTx/CsmJobQueueRef = -> ASPath:/Csm/Csm/CsmQueues/Queue1"));
    assertFalse(csm.configLines().stream().anyMatch(l -> l.startsWith("/Csm/CsmJobs/CsmJob/SecTx/CsmJobKeyRef")));
    assertTrue(hasStatus(csm, "INFO CMTC_7", "CsmMacGenerateAlgorithmKeyLength", "SecTx"));
  }

  /**
   * SecurityExtractCollector: the IdsM instance of the ECU with the context mappings of that instance, global
   * limitation filters only when listed by IdsM properties.
   */
  @Test
  public void securityExtract() throws Exception
  {
    // For ECU2 the job takes that ECU's own IdsM instance, with another timestamp option and
    // instance id, no events and no global filters.
    List<String> ecu2 = Launcher.run("IdsM", IDSM, "ECU2").configLines();
    assertTrue(ecu2.contains("/IdsM/IdsMGeneral/IdsMTimestampOption = Custom"));
    assertTrue(ecu2.contains("/IdsM/IdsMGeneral/IdsMInstanceId = 9"));
    assertFalse(ecu2.stream().anyMatch(l -> l.startsWith(IDSM_CFG + "IdsMEvent/") || l.startsWith("/IdsM/IdsMGeneral/IdsMGlobal")));
    // An empty rateLimitationFilters assignment and a second IdsM instance on the ECU are appended
    // after the original lines.
    Launcher.Run run = Launcher.run("IdsM", variant(IDSM, Arrays.asList(), "props.rateLimitationFilters =",
      "idsm2.ecuInstance = ecu"), "ECU1");
    String limits = "/IdsM/IdsMGeneral/IdsMGlobalRateLimitationFilters/";
    // The event rate limitation filter is no longer listed and disappears, while the traffic
    // limitation stays.
    assertFalse(run.configLines().stream().anyMatch(l -> l.startsWith(limits + "IdsMFilterEventRateLimitation")));
    assertTrue(run.configLines().contains(limits + "IdsMFilterTrafficLimitation/IdsMTrafficLimitationMaximumBytes = 4096"));
    // The warning must name ECU1 and IdsmEcu1 on the same line.
    assertTrue(hasStatus(run, "WARNING IDSMTRANSFORMER_1", "ECU1", "IdsmEcu1"));
  }

  /** XfTransformerHelper: only signals whose system signal is mapped to data, as the module's mapping filter takes them. */
  @Test
  public void xfMappedSignals() throws Exception
  {
    // SysSigTx is no longer mapped: SigTx goes like SigOther
    Path file = variant(XF, Arrays.asList("smap.dataMappings"), "smap.dataMappings = dmSgTx, dmSgRx, dmSigRx");
    // With SysSigTx unmapped, only the inverse mappings remain in E2EXf and SomeIpXf.
    assertEquals(Arrays.asList("E2EXf_Inv_GRSgRx"),
      containers(Launcher.run("E2EXf", file, "ECU1").configLines(), "/E2EXf/XfrmImplementationMapping/"));
    assertEquals(Arrays.asList("SomeIpXf_Inv_SGSigRx"),
      containers(Launcher.run("SomeIpXf", file, "ECU1").configLines(), "/SomeIpXf/XfrmImplementationMapping/"));
  }


  /** The names of the containers directly in the list. */
  private static List<String> containers(List<String> config, String list)
  {
    // Keeps only lines that open a container directly under list, in output order. With
    // "/KeyM/KeyMCertificate/", ".../CertSrv = (container)" gives "CertSrv", while a nested
    // ".../CertSrv/Sub = (container)" leaves "CertSrv/Sub" and is dropped by the slash test.
    return config.stream().filter(l -> l.startsWith(list) && l.endsWith(" = (container)"))
      .map(l -> l.substring(list.length(), l.length() - " = (container)".length()))
      .filter(n -> !n.contains("/")).collect(Collectors.toList());
  }

  /**
   * Runs the Tls job on the file and returns the first TlsCiphersuiteName value of CS_ScC1, or
   * null when none is exported, which then fails the caller's assertEquals.
   */
  private static String cipherSuiteName(Path file) throws Exception
  {
    String prefix = TLS_CS + "CS_ScC1/TlsCiphersuiteName = ";
    return Launcher.run("Tls", file, "ECU1").configLines().stream().filter(l -> l.startsWith(prefix))
      .map(l -> l.substring(prefix.length())).findFirst().orElse(null);
  }

  /** A copy of the description without the lines that start with the dropped prefixes, and with lines added. */
  private Path variant(Path description, List<String> dropped, String... added) throws Exception
  {
    // Each prefix is matched with a trailing space, so "csEcdhe.cipherSuiteId" drops
    // "csEcdhe.cipherSuiteId = ..." but not a longer attribute name that starts the same way; an
    // empty list drops nothing.
    List<String> lines = Files.readAllLines(description).stream()
      .filter(l -> dropped.stream().noneMatch(d -> l.startsWith(d + " ")))
      .collect(Collectors.toList());
    // Added lines go at the end, after any original line for the same attribute.
    lines.addAll(Arrays.asList(added));
    // A unique temp name per call, unlike JobsTests.withLines, which reuses the description's file
    // name and would overwrite an earlier copy in the same directory.
    return Files.write(Files.createTempFile(m_tmp, "desc", ".txt"), lines);
  }
}
