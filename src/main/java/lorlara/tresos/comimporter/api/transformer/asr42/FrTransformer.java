/*
 * Reuses the asr40 FlexRay transformer under the asr42 package without adding behaviour.
 */
package lorlara.tresos.comimporter.api.transformer.asr42;

public class FrTransformer extends lorlara.tresos.comimporter.api.transformer.asr40.FrTransformer
{
    public FrTransformer()
    {
        super();
    }

}
