/*
 * Reuses the asr40 LIN transformer under the asr42 package without adding behaviour.
 */
package lorlara.tresos.comimporter.api.transformer.asr42;

public class LinTransformer extends lorlara.tresos.comimporter.api.transformer.asr40.LinTransformer
{
    public LinTransformer()
    {
        super();
    }

}
