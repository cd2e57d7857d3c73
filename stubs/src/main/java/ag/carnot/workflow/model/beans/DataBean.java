// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.workflow.model.IData;
import ag.carnot.workflow.model.PluggableType;

public class DataBean extends ElementBean implements IData
{
   private final TypeBean type;

   /**
    * A null type ID gives data without a type.
    */
   public DataBean(ModelBean model, String id, String name, String description, String type)
   {
      super(model, id, name, description);
      this.type = TypeBean.of(type);
      model.data.add(this);
   }

   public PluggableType getType()
   {
      return type;
   }
}
