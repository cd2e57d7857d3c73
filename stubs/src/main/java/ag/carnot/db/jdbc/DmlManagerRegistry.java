// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

/**
 * Registry of the classes a session maps to tables; this stand-in maps none.
 */
public class DmlManagerRegistry
{
   public void registerDefaultRuntimeClasses(DBDescriptor dbDescriptor, SqlUtils sqlUtils,
         TypeDescriptorRegistry tdRegistry)
   {
      // no runtime classes are mapped
   }
}
