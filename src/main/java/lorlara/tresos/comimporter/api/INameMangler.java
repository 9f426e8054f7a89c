package lorlara.tresos.comimporter.api;

/**
 * Provides the mangled (shortened and unique) names of the elements of a system model.
 */
public interface INameMangler
{
  /**
   * Returns the mangled name of the given element.
   * 
   * @param id the element
   * @return the mangled name
   */
  String getMangledName(Object id);
}
