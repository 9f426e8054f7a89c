/*
 * Reuses the asr40 Ethernet transformer under the asr42 package without adding behaviour.
 */
package lorlara.tresos.comimporter.api.transformer.asr42;

public class EthTransformer extends lorlara.tresos.comimporter.api.transformer.asr40.EthTransformer
{
    public EthTransformer()
    {
        super();
    }

}
