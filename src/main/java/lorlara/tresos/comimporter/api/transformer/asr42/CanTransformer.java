/*
 * Reuses the asr40 CAN transformer under the asr42 package without adding behaviour.
 */
package lorlara.tresos.comimporter.api.transformer.asr42;

public class CanTransformer extends lorlara.tresos.comimporter.api.transformer.asr40.CanTransformer
{
    public CanTransformer()
    {
      super();
    }
  
}
