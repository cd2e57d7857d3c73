// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.base.AttributeHolder;
import ag.carnot.utils.model.ModelElement;

import java.util.HashMap;
import java.util.Map;

/**
 * A model element with ID, name, description and attributes. The subclasses add themselves to
 * their parent when they are created, so a reader only has to create them top-down.
 */
public class ElementBean implements ModelElement, AttributeHolder
{
   private final ModelElement parent;
   private final String id;
   private final String name;
   private final String description;
   private final long elementOID;
   private final Map attributes = new HashMap();

   public ElementBean(ModelElement parent, String id, String name, String description)
   {
      this.parent = parent;
      this.id = id;
      this.name = name;
      this.description = description;
      this.elementOID = parent == null ? 0 : ++getModel().lastElementOID;
   }

   public ModelElement getParent()
   {
      return parent;
   }

   public String getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   /**
    * Unique within the model.
    */
   public long getElementOID()
   {
      return elementOID;
   }

   public Object getAttribute(String name)
   {
      return attributes.get(name);
   }

   public Map getAllAttributes()
   {
      return attributes;
   }

   public void setAttribute(String name, Object value)
   {
      attributes.put(name, value);
   }

   /**
    * The model holding this element.
    */
   public ModelBean getModel()
   {
      ModelElement element = this;
      while (element.getParent() != null)
      {
         element = element.getParent();
      }
      return (ModelBean) element;
   }

   public String toString()
   {
      return getClass().getSimpleName() + " " + id;
   }
}
