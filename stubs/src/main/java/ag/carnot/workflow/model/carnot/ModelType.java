// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model.carnot;

/**
 * A model as parsed from its XML text.
 */
public interface ModelType
{
}
