/*
 * Groups the attribute names of an attribute holder into categories keyed by the text before the
 * first colon, creating one AttributeCategory per distinct prefix in key iteration order. Names
 * with no colon share a single category whose id is null. Duplicates are found by a linear search
 * of the list built so far.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.base.AttributeHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttributeUtil
{
   public static List getAttributeCategories(AttributeHolder element)
   {
      List categories =  new ArrayList();
      Map attributes = element.getAllAttributes();
      Iterator i = attributes.keySet().iterator();
      while (i.hasNext())
      {
         String attribute = (String) i.next();
         String categoryID = getCategoryName(attribute);
         AttributeCategory category = getExistingCategory(categoryID, categories);
         if (category == null)
         {
            category = new AttributeCategory(element, categoryID, null);
            categories.add(category);
         }
      } 
      
      return categories;
   }

   private static String getCategoryName(String attName)
   {
      if (attName.indexOf(":") < 0)
      {
         return null;
      }
      else
      {
         // Only the first segment is kept, so "carnot:engine:type" and "carnot:engine:className"
         // both fall into category "carnot".
         String[] categoryIDs = attName.split(":");
         return categoryIDs[0];
      }
   }
   
   private static AttributeCategory getExistingCategory(String id, List categories)
   {
      for (Iterator iter = categories.iterator(); iter.hasNext();)
      {
         AttributeCategory category = (AttributeCategory)iter.next();
         // Null ids are compared separately so the no-colon category matches itself without
         // calling equals on null.
         if (category.getId() == null && id == null)
         {
            return category;
         }
         if (id != null && id.equals(category.getId()))
         {
            return category;
         }
      }
      
      return null;
   }

   public static AttributeCategory createAttributeCategory(AttributeHolder element, String id)
   {
      return new AttributeCategory(element, id, null);
   }
}
