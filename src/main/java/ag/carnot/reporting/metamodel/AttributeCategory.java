package ag.carnot.reporting.metamodel;

import ag.carnot.base.AttributeHolder;

/**
 * The attributes of an element whose keys share one prefix before the first colon.
 */
public class AttributeCategory
{
   AttributeHolder owner;

   String id;

   /**
    * The ID is the prefix, null for the keys without a colon. The third argument is null at every
    * caller and is not kept.
    */
   public AttributeCategory(AttributeHolder owner, String id, Object unused)
   {
      this.owner = owner;
      this.id = id;
   }

   public String getId()
   {
      return id;
   }
}
