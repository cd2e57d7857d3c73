// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the permission that a method needs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutionPermission
{
   Id id();

   Scope scope();

   Default[] defaults();

   enum Id
   {
      readDataValues
   }

   enum Scope
   {
      data
   }

   enum Default
   {
      ALL
   }
}
