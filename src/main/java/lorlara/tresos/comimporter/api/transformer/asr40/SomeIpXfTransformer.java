/*
 * Exports SomeIpXf transformer configuration for an ECU by handing the work to a shared
 * XfTransformerHelper. The class itself only sets which transformation technologies qualify and
 * which name prefixes the helper gets for the receive and transmit sides. doTransform asks the
 * helper for the transformed ISignals of the ECU and has the helper write them into the data
 * context. If none are found, it adds only a nothing-to-import status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.XfTransformerHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IBufferProperties;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ISOMEIPTransformationDescription;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ITransformationTechnology;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.TransformerClassEnum;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SomeIpXfTransformer extends AbstractV2ComTransformer
{
  private static final String XFRM_MODULE_NAME   = "SomeIpXf";
  /**
   * The two prefixes passed to the helper differ only by the "Inv_" segment: the RX prefix is
   * "SomeIpXf_Inv_" and the TX prefix is "SomeIpXf_".
   */
  private static final String PREFIX_API_XFRM_RX = "SomeIpXf_" + "Inv_"; //$NON-NLS-1$
  private static final String PREFIX_API_XFRM_TX = "SomeIpXf_";          //$NON-NLS-1$

  /**
   * A technology is kept only if all five conditions hold. Because && short-circuits, the
   * description lookup and the buffer check run only for SERIALIZER technologies with protocol
   * "SOMEIP" and version "1" or "1.0.0". A missing description becomes null through orElse, and
   * instanceof rejects null.
   */
  private static final AbstractInstanceFilter<ITransformationTechnology> FILTER_XFRM_TECH =
      new AbstractInstanceFilter<ITransformationTechnology>() {
        private static final String ALLOWED_PROTOCOL = "SOMEIP"; //$NON-NLS-1$
        private final List<String> ALLOWED_VERSIONS = Arrays.asList( "1", "1.0.0" ); //$NON-NLS-1$
        private static final long ALLOWED_HEADER_LEN = 64;

        @Override
        public boolean retainInst(ITransformationTechnology inst)
        {
          return TransformerClassEnum.SERIALIZER == inst.getTransformerClass()
              && ALLOWED_PROTOCOL.equals(inst.getProtocol())
              && ALLOWED_VERSIONS.contains(inst.getVersion())
              && (SystemModelAdaptor.getTransformationDescription(inst)
                  .orElse(null) instanceof ISOMEIPTransformationDescription)
              && getBufferPropsHeaderLength(inst) == ALLOWED_HEADER_LEN;
        }
        // Returns -1 when the buffer properties are missing or their header length is not marked
        // valid. That value never equals 64, so such a technology fails the filter just as one
        // with a header length of, say, 32 does.
        private long getBufferPropsHeaderLength(ITransformationTechnology inst)
        {
          long ret = -1;
          IBufferProperties bufProps = inst.getBufferProperties();
          if (bufProps != null && bufProps.isHeaderLengthValid())
          {
            ret = bufProps.getHeaderLength();
          }
          return ret;
        }
      };

  /**
   * The helper is static and is built from constants only, so every transformer instance shares
   * the same filters and prefixes.
   */
  private static final XfTransformerHelper HLP = new XfTransformerHelper(XFRM_MODULE_NAME,
      FILTER_XFRM_TECH, XfTransformerHelper.FILTER_SIG_MAPPING, PREFIX_API_XFRM_RX,
      PREFIX_API_XFRM_TX);

  public SomeIpXfTransformer()
  {
    super("SomeIpXf");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
      Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
      INameMangler nameMangler) throws APIException
  {
    DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel,
        nameMangler, m_status);

    // The LdCom-module check and the instance-suffix option are passed through to the helper,
    // together with the collector built just above.
    Collection<XfTransformerHelper.XfrmISignal> xfrmSigs = HLP.getXfrmISignals(dic, ecuInstance, systemModel,
        nameMangler, projectContainsModuleOfType("LdCom"), isAddInstanceSuffixOptionSet());

    if (!xfrmSigs.isEmpty())
    {
      HLP.doExport(dataContext, xfrmSigs);
    }
    else
    {
      // The status text names the module and the exported item, for example "SomeIpXf
      // XfrmImplementationMapping".
      addStatus(
          CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT(XFRM_MODULE_NAME + " XfrmImplementationMapping"));
    }
  }
}
