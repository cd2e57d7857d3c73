// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.utils.model;

public interface ModelElementList
{
   int size();

   Object get(int index);
}
