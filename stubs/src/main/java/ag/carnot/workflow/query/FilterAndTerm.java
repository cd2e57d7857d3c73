// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a query filter that must all hold.
 */
public class FilterAndTerm
{
   private final List parts = new ArrayList();

   public List getParts()
   {
      return parts;
   }
}
