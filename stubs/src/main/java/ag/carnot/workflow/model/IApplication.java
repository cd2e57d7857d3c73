// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

import ag.carnot.utils.model.ModelElement;

import java.util.Iterator;

public interface IApplication extends ModelElement
{
   PluggableType getType();

   boolean isInteractive();

   /**
    * The application's contexts, as IApplicationContext.
    */
   Iterator getAllContexts();

   long getElementOID();
}
