/*
 * Wraps one IModel as the starting object of a model evaluation, exposing it both as the current
 * version and as a one-element list of versions.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.workflow.model.IModel;

import java.util.ArrayList;
import java.util.List;

public class RootHelper
{
   IModel model;
   List modelVersions;
   
   public RootHelper(IModel m)
   {
      this.model = m;
      modelVersions = new ArrayList();
      modelVersions.add(m);
   }
   
   public List getAllModelVersions(){
      return modelVersions;
   }

   public IModel getCurrentModelVersion(){
      return model;
   }
}
