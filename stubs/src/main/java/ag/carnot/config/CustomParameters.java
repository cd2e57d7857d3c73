// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.config;

/**
 * Settings of their own, falling back to the global ones.
 */
public class CustomParameters extends Parameters
{
}
