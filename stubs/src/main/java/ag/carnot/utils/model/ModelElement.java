// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.utils.model;

public interface ModelElement
{
   /**
    * The element holding this one; null for the model itself.
    */
   ModelElement getParent();
}
