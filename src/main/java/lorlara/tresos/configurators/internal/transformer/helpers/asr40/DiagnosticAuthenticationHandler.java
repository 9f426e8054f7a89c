/*
 * Exports Authentication diagnostic service instances into the configuration data tree. doExport
 * first makes sure a single Authentication service container exists in the service map that the
 * context shares, creating it on first use. It then looks up the sub-function name and id for the
 * instance's class. If that lookup succeeds, it adds a sub-service entry carrying the resolved
 * access permission and the session and security rows from the context. An instance whose class
 * matches no listed sub-service type still gets the container but no sub-service entry, and
 * doExport returns an empty status list for it.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DiagnosticAuthenticationHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Holds the sub-service name and sub-function id passed to createSubService; both are final.
     */
    private static class AuthSubServInfo {
		
    		public final String name;
		public final long subserviceId;
		
		public AuthSubServInfo(final String name, final long subserviceId) {
			this.name = name;
			this.subserviceId = subserviceId;
		}
	}

    // service identifier of the Authentication service
    private static final Integer AUTHENTICATION = 0x29;

    // maps each authentication service instance class to its sub-function name and id
    private static final Map<Class<? extends IDiagnosticServiceInstance>, AuthSubServInfo>
			               AUTH_SERVICE_CLASS_TO_CTR_NAME_MAP = createAuthenticationClassToContainerNameMap();

    
    /**
     * The LinkedHashMap keeps insertion order and getSubServiceInfo scans in that order, so an
     * instance assignable to several keys takes the entry listed first.
     */
    private static Map<Class<? extends IDiagnosticServiceInstance>, AuthSubServInfo> 
				         createAuthenticationClassToContainerNameMap() {
        final Map<Class<? extends IDiagnosticServiceInstance>, AuthSubServInfo> ret = new LinkedHashMap<>();
        ret.put(SystemModelAdaptor.DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_CONFIG_CLASS,           
        		new AuthSubServInfo("AuthenticationConfiguration", 0x08));
        ret.put(SystemModelAdaptor.DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_VERIFY_CERT_BIDIR_CLASS,
        		new AuthSubServInfo("AuthenticationBidirectional", 0x02));
        ret.put(SystemModelAdaptor.DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_VERIFY_CERT_UNIDIR_CLASS,
        		new AuthSubServInfo("AuthenticationUnidirectional", 0x01));
        ret.put(SystemModelAdaptor.DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_DEAUTH_CLASS,           
        		new AuthSubServInfo("DeAuthentication", 0x00));
        ret.put(SystemModelAdaptor.DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_PROOFOWNERSHIP_CLASS,   
        		new AuthSubServInfo("ProofOfOwnership", 0x03));
        return ret;
    }
		                                                
    @Override
    public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
        final List<APIOperationStatus> status = new ArrayList<>();
        // The container is created before the sub-service check, so an unmatched instance still
        // leaves an Authentication container in the map.
        final DCtxt service = this.createOrGetAuthenticationService(context.dsdService, context.diagnosticServiceLst);
        final AuthSubServInfo subserviceInfo = this.getSubServiceInfo(context.serviceInstance);
        if (subserviceInfo != null) {
            final DCtxt subServiceList = service.get("DcmDsdSubService");
            final IDiagnosticServiceClass srvClass = this.getServiceClass(context.serviceInstance);
            // status is passed in so this call can add its findings to the list that doExport
            // returns.
            IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(
                    context, context.serviceInstance, srvClass, status, service);
            this.createSubService(subServiceList,
	                              subserviceInfo.subserviceId, 
	                              true, 
	                              subserviceInfo.name, 
	                              accessPermission, 
	                              context.sessionControlRows,
	                              context.securityControlRows,
	                              context.nm);
        }
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance authenticationService) {
        // Reads the instance's AuthenticationClass attribute; when it is absent the result is
        // null, and doExport passes that null on.
        final Optional<IDiagnosticServiceClass> serviceClass =
                new ParameterRetrieverAR44<IDiagnosticServiceClass>().getAttribute(authenticationService,
            	                                                                   "AuthenticationClass");
        return serviceClass.orElse(null);
    }
    
    private DCtxt createOrGetAuthenticationService(final DCtxt dcmDsdService, 
                                                   final Map<Integer, DCtxt> diagnosticServices) {
        // The map is keyed by service identifier and updated in place, so every authentication
        // instance exported with the same map shares one container.
        DCtxt authService = diagnosticServices.get(AUTHENTICATION);
        if (authService == null) {
            // A new container gets the service id, an empty DcmDsdSubService list and sub-function
            // availability set to true before it is stored in the map.
            authService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "Authentication");
            authService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", AUTHENTICATION.intValue());
            authService.ctr.nsAddCtrLst("DcmDsdSubService");
            authService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", true);
            diagnosticServices.put(AUTHENTICATION, authService);
        }
        return authService;
    }
            
	private AuthSubServInfo getSubServiceInfo(final IDiagnosticServiceInstance serviceInstance) {
		AuthSubServInfo ret = null;
		final Class<? extends IDiagnosticServiceInstance> serviceInstanceClass = 
				                                            serviceInstance.getClass();
		for (final Map.Entry<Class<? extends IDiagnosticServiceInstance>, AuthSubServInfo> entry: 
		                                                            AUTH_SERVICE_CLASS_TO_CTR_NAME_MAP.entrySet()) {
		    // Matches by assignability rather than by exact class, so subclasses and
		    // implementations of a listed type also match; the result is null when nothing
		    // matches.
		    if (entry.getKey().isAssignableFrom(serviceInstanceClass)) {
		        ret = entry.getValue();
		        break;
		    }
		}
		return ret;
	}                                         
}
