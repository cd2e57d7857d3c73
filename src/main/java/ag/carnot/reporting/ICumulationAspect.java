package ag.carnot.reporting;

import java.util.List;

/**
 * Interface for defining a cumulation aspect.
 * 
 *
 */
public interface ICumulationAspect
{
   /**
    * Returns the entries calculated by this aspect.
    * 
    * @return the {@link List} of cumulated values.
    */
   List getCumulatedRows();
   
   /**
    * Processes the given entries.
    * 
    * @param data the untreated values. 
    */
   void processRows(List data);

   /**
    * Processes the given entry.
    * 
    * @param row the untreated value. 
    */
   void processRow(Object[] row);

}
