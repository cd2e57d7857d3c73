/*
 * Abstract object predicate implemented in filter, optionally holding a Step that stays null with
 * the no-argument constructor.
 */
package ag.carnot.reporting.metamodel;

public abstract class StepFilter 
{
   private Step step;
   
   public StepFilter() {
   }
   
   public StepFilter(Step step) 
   {
      this.step = step;
   }
   
   public abstract boolean filter(Object obj);
    
   public Step getStep() 
   {
      return step;
   }
}
