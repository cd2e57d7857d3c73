// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

public interface IApplicationContext
{
   PluggableType getType();
}
