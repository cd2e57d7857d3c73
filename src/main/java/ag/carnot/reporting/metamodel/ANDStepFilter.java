/*
 * Combines two step filters so an object passes only when both accept it; the second filter is
 * asked only if the first accepts.
 */
package ag.carnot.reporting.metamodel;

public class ANDStepFilter extends StepFilter
{
   StepFilter firstFilter;
   StepFilter secondFilter;
   
   public ANDStepFilter(Step s, StepFilter firstFilter, StepFilter secondFilter)
   {
      super(s);
      this.firstFilter = firstFilter;
      this.secondFilter = secondFilter;
   }
   
   public boolean filter(Object inputObj)
   {
      if(firstFilter.filter(inputObj) && secondFilter.filter(inputObj))
         return true;
      else 
         return false;
   }
}
