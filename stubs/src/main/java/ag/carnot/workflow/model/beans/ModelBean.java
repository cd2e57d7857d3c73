// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.utils.model.ModelElementList;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.model.carnot.ModelType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The model: the root of its elements. The getAll... accessors serve the links of the reporting
 * metamodel.
 */
public class ModelBean extends ElementBean implements IModel, ModelType
{
   final ElementList processDefinitions = new ElementList();
   final ElementList data = new ElementList();
   final ElementList applications = new ElementList();
   final ElementList roles = new ElementList();
   final ElementList organizations = new ElementList();
   long lastElementOID;
   private int modelOID;

   public ModelBean(String id, String name, String description)
   {
      super(null, id, name, description);
   }

   public int getModelOID()
   {
      return modelOID;
   }

   public void setModelOID(int modelOID)
   {
      this.modelOID = modelOID;
   }

   public long getOID()
   {
      return modelOID;
   }

   public IProcessDefinition findProcessDefinition(String id)
   {
      return (IProcessDefinition) processDefinitions.find(id);
   }

   public ModelElementList getProcessDefinitions()
   {
      return processDefinitions;
   }

   public Iterator getAllProcessDefinitions()
   {
      return processDefinitions.iterator();
   }

   public Iterator getAllData()
   {
      return data.iterator();
   }

   public Iterator getAllApplications()
   {
      return applications.iterator();
   }

   public Iterator getAllRoles()
   {
      return roles.iterator();
   }

   public Iterator getAllOrganizations()
   {
      return organizations.iterator();
   }

   /**
    * The activities of all process definitions.
    */
   List allActivities()
   {
      List result = new ArrayList();
      for (int i = 0; i < processDefinitions.size(); i++)
      {
         result.addAll(((ProcessDefinitionBean) processDefinitions.get(i)).activities);
      }
      return result;
   }
}
