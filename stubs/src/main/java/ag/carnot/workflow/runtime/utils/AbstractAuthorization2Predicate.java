// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.utils;

import ag.carnot.db.FieldRef;
import ag.carnot.workflow.query.ProcessInstanceQuery;

import java.util.List;

/**
 * Filters query rows by the rule of Authorization2. That rule reads no data values, so the
 * predicate asks the query for no prefetched data and no extra columns; it judges a row by the
 * values its context holds, which the caller sets for the row.
 */
public abstract class AbstractAuthorization2Predicate
{
   private final AuthorizationContext context;

   public AbstractAuthorization2Predicate(AuthorizationContext context)
   {
      this.context = context;
   }

   public void addPrefetchDataHints(ProcessInstanceQuery query)
   {
   }

   public void setSelectionExtension(int offset, List<FieldRef> fieldRefs)
   {
   }

   public boolean accept(Object row)
   {
      return Authorization2.hasPermission(context);
   }
}
