// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.query;

public class ProcessInstanceQuery
{
   private final FilterAndTerm filter = new FilterAndTerm();

   public static ProcessInstanceQuery findAll()
   {
      return new ProcessInstanceQuery();
   }

   public FilterAndTerm getFilter()
   {
      return filter;
   }
}
