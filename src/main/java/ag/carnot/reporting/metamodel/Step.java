package ag.carnot.reporting.metamodel;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One step of a Path: it follows a Link from model elements to the elements it reaches.
 */
public class Step
{
   private static Logger log = LogUtils.getLogger(Step.class);

   Link link;

   public Step(Link link)
   {
      this.link = link;
   }

   public Link getLink()
   {
      return link;
   }

   /**
    * Follows the link from each start object through the object's public accessor for it: for a
    * TO_MANY link named "activities" getAllActivities(), giving an Iterator or a Collection; for a
    * TO_ONE link named "model" getModel(). An object without that accessor reaches nothing, and
    * null results are dropped. A StepFilter as param keeps only the objects it accepts; null keeps
    * all.
    */
   public List traverse(List startObjects, Object param)
   {
      String name = link.getName();
      String getterName = (link.getCardinality() == Link.TO_MANY_CARDINALITY ? "getAll" : "get")
            + name.substring(0, 1).toUpperCase() + name.substring(1);
      List result = new ArrayList();
      for (Iterator i = startObjects.iterator(); i.hasNext();)
      {
         Object start = i.next();
         Object reached;
         try
         {
            Method getter = start.getClass().getMethod(getterName);
            reached = getter.invoke(start);
         }
         catch (NoSuchMethodException e)
         {
            if (log.isDebugEnabled())
            {
               log.debug("No link " + name + " from " + start);
            }
            continue;
         }
         catch (Exception e)
         {
            log.error(e);
            continue;
         }
         Iterator objects;
         if (reached instanceof Iterator)
         {
            objects = (Iterator) reached;
         }
         else if (reached instanceof Collection)
         {
            objects = ((Collection) reached).iterator();
         }
         else
         {
            List single = new ArrayList();
            single.add(reached);
            objects = single.iterator();
         }
         while (objects.hasNext())
         {
            Object object = objects.next();
            if (object != null && (param == null || ((StepFilter) param).filter(object)))
            {
               result.add(object);
            }
         }
      }
      return result;
   }
}
