// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.utils.model.ModelElementList;

import java.util.ArrayList;

public class ElementList extends ArrayList implements ModelElementList
{
   /**
    * The element of this ID, or null.
    */
   public ElementBean find(String id)
   {
      for (int i = 0; i < size(); i++)
      {
         ElementBean element = (ElementBean) get(i);
         if (element.getId() != null && element.getId().equals(id))
         {
            return element;
         }
      }
      return null;
   }
}
