/*
 * Builds the Tls module configuration from the system model for one ECU instance. doTransform
 * gathers datagram instances, SoAd socket connection info and crypto service info, then groups the
 * TLS connections by local socket address. Each group becomes one TlsConnection container, and
 * each supported ciphersuite becomes its own container in the TlsCiphersuite list. Those
 * containers hold path references into the Csm and KeyM configurations, built from
 * RefHelper.getConfigPath and the options map. Problems are reported as statuses rather than
 * exceptions, and an ECU without TLS connections only gets a NOTHING_TO_IMPORT status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceCertificate;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.ITLSCipherSuite;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.NamedCurve;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.SignatureScheme;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSCiphersuiteTemplate;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSConnection;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SocketAddress;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Module transformer for TLS.
 *
 */
public class TlsTransformer extends AbstractV2ComTransformer
{
    public TlsTransformer()
    {
        // The string handed to the base transformer is the module name "Tls".
        super("Tls");
    }
    
    /**
     * Maps protocol curve ids to TlsECDHECurve enumeration literals; a curve whose id has no entry
     * writes no curve parameter at all.
     */
    private static final Map<Long, String> NAMED_CURVE_ID_TO_NAME_MAP = createNamedCurveIdToNameMap();
    /**
     * Maps signature scheme ids to TlsSignatureScheme enumeration literals; unmapped ids are
     * skipped in the same way as curves.
     */
    private static final Map<Long, String> SIGNATURE_SCHEME_ID_TO_NAME_MAP = createSignatureSchemeIdToNameMap();
    
    private static Map<Long, String> createNamedCurveIdToNameMap()
    {
        Map<Long, String> ret = new LinkedHashMap<>();
        ret.put(NamedCurve.X_25519.id, "TLS_NAMED_CURVE_X25519");
        ret.put(NamedCurve.SECP_256_R_1.id, "TLS_NAMED_CURVE_SECP256R1");
        return ret;
    }

    private static Map<Long, String> createSignatureSchemeIdToNameMap()
    {
        Map<Long, String> ret = new LinkedHashMap<>();
        ret.put(SignatureScheme.ECDSA_SECP256R1_SHA256.id, "TLS_SIGNATURE_SCHEME_ECDSA_SHA256");
        ret.put(SignatureScheme.ED_25519.id, "TLS_SIGNATURE_SCHEME_ED25519");
        return ret;
    }

    /**
     * The order of steps matters: the datagram collector feeds the socket collector, and both feed
     * the crypto service collector. All of them report into the shared m_status, so problems found
     * while collecting end up in the same status list as export problems.
     */
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm)
            throws APIException
    {
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

        // Socket connection info is handed to the crypto collector so that TLS connections can be
        // tied to SoAd socket addresses, which are the grouping key below.
        SoAdSocketCollector.SoConnInfo soAdSoConnInfo = SoAdSocketCollector.getSoConnInfo(dic, nm, m_status);

        CryptoServiceInfoCollector csic = new CryptoServiceInfoCollector(dic, Optional.of(soAdSoConnInfo));
        // Connections that share a local socket address end up in one list, and each list later
        // becomes one TlsConnection container.
        Map<SocketAddress, List<CryptoServiceInfoCollector.TLSConnection>> tlsConnsByLocalAddress = csic.getTLSConnections().stream().collect(OrderedGrouper.groupingBy(TLSConnection::getLocalAddress));
        if (!tlsConnsByLocalAddress.isEmpty())
        {
            // Both lists are created only when there is at least one connection, so an ECU without
            // TLS adds no empty lists.
            final DCtxt tlsConnList = dataContext.ctr.nsAddCtrLst("TlsConnection");
            final DCtxt tlsCSList = dataContext.ctr.nsAddCtrLst("TlsCiphersuite");

            for(List<TLSConnection> tlsConnsOfLocalAddress : tlsConnsByLocalAddress.values())
            {
                exportTLSConnections(tlsConnList, tlsCSList, tlsConnsOfLocalAddress, nm);
            }
        }
        else
        {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("TlsConnection"));
        }
    }

    /**
     * Connection-level parameters (DTLS flag, endpoint type, PSK identities, extensions) come from
     * the whole group or from its first element. Per-connection data (random job, ciphersuite
     * reference) is written either directly or under TlsInstance sub-containers, depending on the
     * group size.
     */
    private void exportTLSConnections(DCtxt tlsConnList, DCtxt tlsCSList, List<TLSConnection> tlsConns, INameMangler nm)
    {
        // Expects a non-empty list; next() on an empty list's iterator would throw
        // NoSuchElementException.
        CryptoServiceInfoCollector.TLSConnection firstTlsConnection = tlsConns.iterator().next();

        // Generate the container of the tlsConnection (container for IP address tuple and parameter for DTLS and TLS role)
        DCtxt tlsConnCtr = tlsConnList.ctr.nsAddCtr("IDENTIFIABLE", firstTlsConnection.getTlsConnectionContainerName(nm));
        // The DTLS flag and the endpoint type are read from the first connection only and stand
        // for the whole group.
        boolean isDTLsConnection = firstTlsConnection.isDTLsConnection();
        tlsConnCtr.var.nsAddBool("BOOLEAN", "TlsDtls", isDTLsConnection );
        Optional<String> optEndpointType = firstTlsConnection.getTlsEndpointType();
        if(optEndpointType.isPresent())
        {
            tlsConnCtr.var.nsAddValue("ENUMERATION", "TlsEndpoint", optEndpointType.get() );
        }
        // Pooling is switched on exactly when several connections share the local address, for
        // example 3 connections give true and 1 gives false.
        tlsConnCtr.var.nsAddBool("BOOLEAN", "TlsDtlsConnectionPoolEnable", tlsConns.size() > 1);
        // Must run on the container just created, since it may add parameters and a
        // TlsRemotePskIdentity sub-container to it.
        exportPSKIdentities(tlsConnCtr, tlsConns);
        exportCiphersuiteExtensions(tlsConnCtr, tlsConns);
        
        if (tlsConns.size()>1)
        {
            // With several connections, each one gets its own TlsInstance sub-container named by
            // its mangled name.
            DCtxt tlsConnInstanceList = tlsConnCtr.ctr.nsAddCtrLst("TlsInstance");
            for(TLSConnection tlsConn : tlsConns)
            {
                // The mangled name is also the suffix of the Csm random job, e.g. "Conn1" refers
                // to CsmJobs/RandomConn1.
                String tlsConnectionInstanceName = tlsConn.getMangledName(nm);                

                DCtxt tlsConnInstCtr = tlsConnInstanceList.ctr.nsAddCtr("IDENTIFIABLE", tlsConnectionInstanceName);
                // TODO: TlsServerAuthenticationEnabled, TlsIdleTimeout, TlsTls13Enabled, TlsAllowSessionResumption, TlsKeepSession, TlsDisconnectFlag, ...
                RefHelper.addRefWithValue(tlsConnInstCtr, "CsmRandomJobRef", getCsmJobReference("Random" + tlsConnectionInstanceName));
                
                // Each instance gets a separate "CS_" ciphersuite container even when instances
                // share the same ciphersuite.
                DCtxt tlsCSCtr = createCiphersuiteContainerForTLSCiphersuite(tlsConn, tlsCSList, nm);

                if (tlsCSCtr!=null)
                {
                    RefHelper.addRefWithCtr(tlsConnInstCtr, "TlsCiphersuiteRef", tlsCSCtr);
                }
                else
                {
                    // An unsupported ciphersuite leaves the instance without a TlsCiphersuiteRef
                    // and records the connection's path in the status.
                    m_status.addStatus(CommonModelTransformerOperationStatus.UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN(tlsConn.getASPath()));
                }
            }
        }
        else
        {
            // Only one connection, so it is added directly under the normal TlsConnection container
            String tlsConnectionInstanceName = firstTlsConnection.getMangledName(nm);
            //TODO: Handle more attributes
            RefHelper.addRefWithValue(tlsConnCtr, "CsmRandomJobRef", getCsmJobReference("Random" + tlsConnectionInstanceName));

            // The single connection's ciphersuite reference goes straight onto the TlsConnection
            // container, with no TlsInstance level.
            DCtxt tlsCSCtr = createCiphersuiteContainerForTLSCiphersuite(firstTlsConnection, tlsCSList, nm);
            if (tlsCSCtr!=null)
            {
                // Here the reference list is built by hand with nsAddLst and nsAddRef, whereas the
                // multi-instance branch uses RefHelper.addRefWithCtr.
                DCtxt tlsConnToCSRefList = tlsConnCtr.ctr.nsAddLst(null, "TlsCiphersuiteRef");
                tlsConnToCSRefList.ref.nsAddRef("REFERENCE", null, tlsCSCtr);
            }
            else
            {
                // Same status as in the multi-instance branch, keyed by the single connection's
                // path.
                m_status.addStatus(CommonModelTransformerOperationStatus.UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN(firstTlsConnection.getASPath()));
            }
        }
    }

    /**
     * Returns null when findMatchingTemplate yields no template, and the callers turn that null
     * into an unsupported-ciphersuite status. Otherwise it returns the container created by
     * exportCiphersuite.
     */
    private DCtxt createCiphersuiteContainerForTLSCiphersuite(TLSConnection tlsConn, DCtxt tlsCSList, INameMangler nm)
    {
        DCtxt ret = null;
        
        Optional<ITLSCipherSuite> tlsCiphersuite = tlsConn.getCiphersuite();
        Optional<TLSCiphersuiteTemplate> optCiphersuiteTemplate = TLSCiphersuiteTemplate.findMatchingTemplate(tlsCiphersuite);

        if(optCiphersuiteTemplate.isPresent())
        {
            ret = exportCiphersuite(tlsCSList, tlsConn, optCiphersuiteTemplate, tlsCiphersuite, nm);
        }
        return ret;
    }

    /**
     * Expects optCiphersuiteTemplate to be present, because get() is called on it unconditionally.
     * In the key-exchange branch it also calls get() on tlsCiphersuite to reach the certificates.
     */
    private DCtxt exportCiphersuite(DCtxt tlsCSList, TLSConnection tlsConn, Optional<TLSCiphersuiteTemplate> optCiphersuiteTemplate, Optional<ITLSCipherSuite> tlsCiphersuite,
            INameMangler nm)
    {
        // Every Csm key and job name below is a fixed prefix plus this mangled name, so the Csm
        // configuration needs matching entries. For example, "Conn1" needs
        // CsmKeys/MACGenerateConn1 and CsmJobs/MACGenerateConn1.
        String tlsConnName = tlsConn.getMangledName(nm);
        DCtxt tlsCSCtr = tlsCSList.ctr.nsAddCtr("IDENTIFIABLE", "CS_" + tlsConnName);

        // The template is present at this point, so null can only come from a template whose
        // ciphersuiteName is null.
        String ciphersuiteEnumString = getTlsCipherSuiteEnumString(optCiphersuiteTemplate);
        if(ciphersuiteEnumString != null)
        {
            tlsCSCtr.var.nsAddValue("ENUMERATION", "TlsCiphersuiteName",  ciphersuiteEnumString);
        }
        else
        {
            // A missing name still leaves the container and its references in place; only the
            // status records the unset parameter.
            m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("TlsCiphersuiteName", tlsCSCtr.getPath()));
        }
        
        // add CSM references - all if encryption mode, remove encryption/decryption if only auth
        RefHelper.addRefWithValue(tlsCSCtr, "CsmPreMasterSecretKeyRef",    getCsmKeyReference("PRFPreMasterSecret" + tlsConnName));
        // Key and job references of one step share the same item name and differ only in the
        // CsmKeys or CsmJobs folder.
        RefHelper.addRefWithValue(tlsCSCtr, "CsmPRFPreMasterSecretJobRef", getCsmJobReference("PRFPreMasterSecret" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmMasterSecretKeyRef",       getCsmKeyReference("PRFMasterSecret" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmPRFMasterSecretJobRef",    getCsmJobReference("PRFMasterSecret" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmMACGenerateKeyRef",        getCsmKeyReference("MACGenerate" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmMACGenerateJobRef",        getCsmJobReference("MACGenerate" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmMACVerifyKeyRef",          getCsmKeyReference("MACVerify" + tlsConnName));
        RefHelper.addRefWithValue(tlsCSCtr, "CsmMACVerifyJobRef",          getCsmJobReference("MACVerify" + tlsConnName));
        
        // Encrypt and decrypt references are added only when the template declares an encryption
        // primitive; authentication-only suites get MAC, PRF and hash references only.
        if(optCiphersuiteTemplate.get().cspEncryption.isPresent())
        {
            RefHelper.addRefWithValue(tlsCSCtr, "CsmEncryptKeyRef",  getCsmKeyReference("Encrypt" + tlsConnName));
            RefHelper.addRefWithValue(tlsCSCtr, "CsmEncryptJobRef",  getCsmJobReference("Encrypt" + tlsConnName));
            RefHelper.addRefWithValue(tlsCSCtr, "CsmDecryptKeyRef",  getCsmKeyReference("Decrypt" + tlsConnName));
            RefHelper.addRefWithValue(tlsCSCtr, "CsmDecryptJobRef",  getCsmJobReference("Decrypt" + tlsConnName));
        }
        
        // Certificates and ephemeral keys are exported only for templates that use a key exchange.
        if(optCiphersuiteTemplate.get().usesKeyExchange)
        {
            // The local certificate is exported only when the connection needs one; it brings a
            // signature-generate job reference with it.
            if(tlsConn.needsLocalCertificate())
            {
                RefHelper.addRefWithValue(tlsCSCtr, "TlsCsmLocalCertSigGenerateJobRef",  getCsmJobReference("SignatureGenerate" + tlsConnName));
                exportCertificateChain(tlsCSCtr, tlsCiphersuite.get().getLocalCertificate(), "TlsKeyMLocalCertRef", "TlsKeyMLocalCertChainLength", nm );
            }
            // The remote certificate likewise brings a signature-verify job reference with it.
            if(tlsConn.needsRemoteCertificate())
            {
                RefHelper.addRefWithValue(tlsCSCtr, "TlsCsmRemoteCertSigVerifyJobRef",  getCsmJobReference("SignatureVerify" + tlsConnName));
                exportCertificateChain(tlsCSCtr, tlsCiphersuite.get().getRemoteCertificate(), "TlsKeyMRemoteCertRef", "TlsKeyMRemoteCertChainLength", nm );
            }

            // Both ephemeral parameters point to the same Csm key item "Ephemeral" plus the
            // connection name.
            RefHelper.addRefWithValue(tlsCSCtr, "TlsCsmKeyExchangeEphemeralGenerateKeyRef", getCsmKeyReference("Ephemeral" + tlsConnName)); //get CSM key for exchange and generation
            RefHelper.addRefWithValue(tlsCSCtr, "TlsCsmKeyExchangeEphemeralExchangeKeyRef", getCsmKeyReference("Ephemeral" + tlsConnName)); //get CSM key for exchange and generation
        }
        
        if(tlsCiphersuite.isPresent())
        {
            ITLSCipherSuite cs = tlsCiphersuite.get();
            Optional<Long> priority = cs.getCiphersuitePriority();
            // An absent priority is passed to ParameterSetter.setLong as null.
            ParameterSetter.setLong(priority.orElse(null), tlsCSCtr, "TlsCiphersuitePriority", false, m_status);

            Set<NamedCurve> namedCurves = cs.getNamedCurves();
            if(!namedCurves.isEmpty())
            {
                // Only the first curve the set's iterator yields is written; further curves are
                // ignored.
                NamedCurve namedCurve = namedCurves.iterator().next();
                String namedCurveName = NAMED_CURVE_ID_TO_NAME_MAP. get(namedCurve.id);
                if(namedCurveName != null)
                {
                    tlsCSCtr.var.nsAddValue("ENUMERATION", "TlsECDHECurve", namedCurveName);
                }
            }

            Set<SignatureScheme> signatureSchemes = cs.getSignatureSchemes();
            if(!signatureSchemes.isEmpty())
            {
                // As with curves, only the first signature scheme from the set's iterator is
                // written.
                SignatureScheme signatureScheme = signatureSchemes.iterator().next();
                String signatureSchemeName = SIGNATURE_SCHEME_ID_TO_NAME_MAP.get(signatureScheme.id);
                if(signatureSchemeName != null)
                {
                    tlsCSCtr.var.nsAddValue("ENUMERATION", "TlsSignatureScheme", signatureSchemeName);
                }
            }
        }

        // The hash job reference is added for every exported ciphersuite, whatever its template.
        RefHelper.addRefWithValue(tlsCSCtr, "CsmHashJobRef",      getCsmJobReference("Hash" + tlsConnName));
        
        return tlsCSCtr;
    }

    /**
     * Writes a KeyM certificate reference and the chain length. When the certificate is absent it
     * writes neither and records a COULD_NOT_SET_PARAMETER status for the reference parameter
     * instead.
     */
    private void exportCertificateChain(DCtxt tlsCSCtr, Optional<CryptoServiceCertificate> optCert, String certRefName,
            String certChainLengthParameterName, INameMangler nm)
    {
        if(optCert.isPresent())
        {
            CryptoServiceCertificate cert = optCert.get();
            RefHelper.addRefWithValue(tlsCSCtr, certRefName, getKeyMCertReference(cert.getMangledName(nm)));
            // The chain length is the size of the certificate chain list, e.g. a list of three
            // entries writes 3.
            tlsCSCtr.var.nsAddInt("INTEGER", certChainLengthParameterName, cert.getCertificateChain().size());
        }
        else
        {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(certRefName, tlsCSCtr.getPath()));
        }

    }

    /**
     * PSK identities are written only when the group has one agreed endpoint role.
     */
    private void exportPSKIdentities(DCtxt tlsConnCtr, List<TLSConnection> tlsConns)
    {
        
        // Empty when the connections disagree on the role or none has an endpoint type, in which
        // case no PSK identity is written.
        Optional<String> clientOrServerRole = getClientOrServerRole(tlsConns);
        
        if(clientOrServerRole.isPresent())
        {
            Pair<Optional<String>, Optional<String>> clientServerIdentityHints = getClientServerIdentityHints(tlsConns);
            Optional<String> clientIdentity = clientServerIdentityHints.getFirst();
            Optional<String> serverIdentity = clientServerIdentityHints.getLast();
            
            // Any role other than "TLS_CLIENT" is handled as the server side.
            if(clientOrServerRole.get().equals("TLS_CLIENT"))
            {
                exportIdentityString(tlsConnCtr, "TlsLocalPskIdentity",  clientIdentity);
            }
            else
            {
                exportIdentityString(tlsConnCtr, "TlsLocalPskIdentity",  serverIdentity);

                if(clientIdentity.isPresent())
                {
                    // If the client has a PSK identity specified then we also model it using TLsRemotePskIdentity, but only if there is an identity set
                    // The presence of an identity and it also being the same for all ciphersuites is enforced in getClientServerIdentityHints() above. 
                    DCtxt remoteIdentityCtr = tlsConnCtr.ctr.nsAddCtr("IDENTIFIABLE", "TlsRemotePskIdentity");
                    exportIdentityString(remoteIdentityCtr, "TlsRemotePskIdentity",  clientIdentity);
                }
            }
        }
    }

    /**
     * Get the PSK identity and PSK identity hint for client and server but only if the connections list is consistent
     * @return pair of
     *              First:  PSK identity an identity hint for the client, or empty.
     *              Second: PSK identity an identity hint for the server, or empty.
     */
    private Pair<Optional<String>, Optional<String>> getClientServerIdentityHints(List<TLSConnection> tlsConns)
    {
        // Default of two empties, returned when no PSK identity or several differing ones are
        // found.
        Pair<Optional<String>, Optional<String>> ret = new Pair<>(Optional.empty(), Optional.empty());

        // Distinct (identity, hint) pairs over all connections that have a ciphersuite with a PSK
        // identity. The first element is getPskIdentity and the second is getPskIdentityHint, and
        // exportPSKIdentities reads them as the client and server values.
        Set<Pair<Optional<String>, Optional<String>>> tmp = new LinkedHashSet<>(tlsConns.stream()
                .map(con -> con.getCiphersuite())
                .filter(cs -> cs.isPresent())
                .map(cs -> cs.get().getPskIdentity())
                .filter(pskId -> pskId.isPresent())
                .map(pskId -> new Pair<>(pskId.get().getPskIdentity(), pskId.get().getPskIdentityHint()))
                .collect(Collectors.toList()));
        // Only exactly one distinct pair counts as consistent; for example, two connections with
        // different identities give the two empties.
        if(tmp.size()==1)
        {
            ret = tmp.iterator().next();
        }
        return ret;
    }

    /**
     * Returns the single distinct endpoint type among connections that have one, e.g. {TLS_CLIENT,
     * TLS_CLIENT, absent} gives TLS_CLIENT, while {TLS_CLIENT, TLS_SERVER} gives empty.
     */
    private Optional<String> getClientOrServerRole(List<TLSConnection> tlsConns)
    {
        Set<String> endpointCategories = tlsConns.stream()
                .map(con -> con.getTlsEndpointType())
                .filter(optEndpointType -> optEndpointType.isPresent())
                .map(optEndpointType -> optEndpointType.get())
        .collect(Collectors.toSet());
        
        return endpointCategories.size()==1 ? Optional.of(endpointCategories.iterator().next()) : Optional.empty();
    }
    
    private void exportCiphersuiteExtensions(DCtxt tlsConnCtr, List<TLSConnection> tlsConns)
    {
        Optional<Boolean> optExtensionEncryptThenMac = getCiphersuiteExtensionEncryptThenMac(tlsConns);
        Optional<Boolean> optExtensionUseRecordSizeLimit = getCiphersuiteExtensionUseRecordSizeLimit(tlsConns);
        
        
        // The TlsUseSecurityExtensionConfig container is created only if at least one extension
        // switch has an agreed value, so there is never an empty container.
        if(optExtensionEncryptThenMac.isPresent() || optExtensionUseRecordSizeLimit.isPresent())
        {
            DCtxt extensionCtr = tlsConnCtr.ctr.nsAddCtr("IDENTIFIABLE", "TlsUseSecurityExtensionConfig");
            if(optExtensionEncryptThenMac.isPresent())
            {
                extensionCtr.var.nsAddBool("BOOLEAN", "TlsUseSecurityExtensionForceEncryptThenMac", optExtensionEncryptThenMac.get());
            }
            if(optExtensionUseRecordSizeLimit.isPresent())
            {
                extensionCtr.var.nsAddBool("BOOLEAN", "TlsUseSecurityExtensionRecordSizeLimit", optExtensionUseRecordSizeLimit.get());
            }
        }
    }

    private Optional<Boolean> getCiphersuiteExtensionEncryptThenMac(List<TLSConnection> tlsConns)
    {
        return getOptionalCiphersuiteExtensionSwitch(tlsConns, cs -> cs.getUseExtensionEncryptThenMac());
    }

    private Optional<Boolean> getCiphersuiteExtensionUseRecordSizeLimit(List<TLSConnection> tlsConns)
    {
        return getOptionalCiphersuiteExtensionSwitch(tlsConns, cs -> cs.getUseSecurityExtensionRecordSizeLimit());
    }

    /**
     * Collects the distinct values of one ciphersuite switch, skipping connections without a
     * ciphersuite and ciphersuites without the switch. For example, {true, true, absent} gives
     * true, while {true, false} or no values at all give empty, and then the parameter is not
     * written.
     */
    private Optional<Boolean> getOptionalCiphersuiteExtensionSwitch(List<TLSConnection> tlsConns, Function<ITLSCipherSuite, Optional<Boolean>> ciphersuiteSwitchAccessor)
    {
        Set<Boolean> optionVals = tlsConns.stream()
                .map(con -> con.getCiphersuite())
                .filter(optCs -> optCs.isPresent())
                .map(optCs -> optCs.get())
                .map(cs -> ciphersuiteSwitchAccessor.apply(cs))
                .filter(option -> option.isPresent())
                .map(option -> option.get())
        .collect(Collectors.toSet());
        return optionVals.size()==1 ? Optional.of(optionVals.iterator().next()) : Optional.empty();
    }

    /**
     * An empty value writes nothing and adds no status.
     */
    private void exportIdentityString(DCtxt tlsConnCtr, String identityParamName, Optional<String> identitiyParamValue)
    {
        if(identitiyParamValue.isPresent())
        {
            tlsConnCtr.var.nsAddValue( "STRING", identityParamName, identitiyParamValue.get());
        }
    }

    private String getTlsCipherSuiteEnumString(Optional<TLSCiphersuiteTemplate> optCiphersuiteTemplate)
    {
        // Null only for an absent template, or for a template whose ciphersuiteName is null.
        return optCiphersuiteTemplate.isPresent() ? optCiphersuiteTemplate.get().ciphersuiteName : null;
    }

    private String getCsmJobReference(String jobName)
    {
        return getCsmReference("CsmJobs", jobName);
    }
    
    private String getCsmKeyReference(String keyName)
    {
        return getCsmReference("CsmKeys", keyName);
    }

    /**
     * Builds "<Csm config path>/<folder>/<item>". For example, folder "CsmJobs" and item
     * "HashConn1" give the Csm configuration path from RefHelper followed by /CsmJobs/HashConn1.
     */
    private String getCsmReference(String folderName, String itemName)
    {
        StringBuilder b = new StringBuilder(RefHelper.getConfigPath("Csm", getOptionsMap()));
        b.append("/").append(folderName).append("/").append(itemName);
        return b.toString();
    }

    /**
     * Unlike Csm references, KeyM certificate references have no folder level, giving just "<KeyM
     * config path>/<certName>".
     */
    private String getKeyMCertReference(String certName)
    {
        StringBuilder b = new StringBuilder(RefHelper.getConfigPath("KeyM", getOptionsMap()));
        b.append("/").append(certName);
        return b.toString();
    }
}
