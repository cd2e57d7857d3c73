package ag.carnot.reporting;

/**
 * Basic interface for a field belonging to 1 of N sets of dynamic fields
 * 
 */
public interface IOneOfManyColumns
{
   /**
    * Binds this column to the provider describing its set.
    */
   void setColumnProvider(ColumnProvider columnProvider);
   ColumnProvider getColumnProvider();
}
