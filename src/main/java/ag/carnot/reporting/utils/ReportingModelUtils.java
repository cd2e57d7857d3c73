package ag.carnot.reporting.utils;

import ag.carnot.utils.model.ModelElement;
import ag.carnot.utils.model.ModelElementList;
import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IApplication;
import ag.carnot.workflow.model.IApplicationContext;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.model.PluggableType;
import ag.carnot.workflow.model.beans.ModelBean;

import java.util.Iterator;

public class ReportingModelUtils
{    
   /**
    * A helper method that tries to find an application type, either on the application
    * itself, or looking in its contexts.
    * 
    * TODO: This method should get the activity as an argument, and look at an explicitly 
    * set context, to find the correct application type.
    * @param iapp The application to search in.
    * @return The application type on the application if it's available, or
    *         the first occurring application type on the application's
    *         contexts otherwise. When no application type can be found,
    *         null will be returned.
    */
   public static PluggableType getApplicationType(IApplication iapp)
   {
      // Default to the application type directly on iapp
      if (iapp != null)
      {
         if (iapp.getType() != null)
         {
            return iapp.getType();
         }
         
         // Else, check the contexts. Note that we have no information yet
         // on what context is relevant, because so far, it is no a real property
         // with getter/setter.   
         for (Iterator contexts = iapp.getAllContexts(); contexts.hasNext();)
         {
            Object obj = contexts.next();
            if (obj instanceof IApplicationContext)
            {
               IApplicationContext appContext = (IApplicationContext) obj;
               if (appContext.getType() != null)
               {
                  return appContext.getType();
               }
            }
         }
      }
      
      return null;   
   }
   
   /**
    * Retrieve from the passed in application, the corresponding activity.
    * @param appToFind
    * @return The activity the application belongs to.
    */
   public static IActivity getActivityForApplication(IApplication appToFind)
   {      
      long appToFindElementOid = appToFind.getElementOID();
      ModelBean model = findModelBean(appToFind);
      ModelElementList processDefs = model.getProcessDefinitions();
      for(int i=0;i<processDefs.size();i++){
         IProcessDefinition processDef = (IProcessDefinition) processDefs.get(i);         
         ModelElementList activities = processDef.getActivities();
         for(int j=0;j<activities.size();j++){
            IActivity activity = (IActivity) activities.get(j);            
            IApplication application = activity.getApplication();
            if(application != null){
               if(application.getElementOID() == appToFindElementOid){
                  return activity;
               }
            }
         }
      }
      return null;
   }     
   
   public static ModelBean findModelBean(IApplication iapp)   
   {
      ModelElement curElement = iapp;
      while (curElement.getParent() != null)
      {
         curElement = curElement.getParent();
      }
      return (ModelBean)curElement;
   }   
   
}
