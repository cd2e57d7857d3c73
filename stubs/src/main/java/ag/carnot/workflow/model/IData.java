// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

public interface IData
{
   PluggableType getType();

   Object getAttribute(String name);
}
