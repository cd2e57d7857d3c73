// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

public interface IModel
{
   IProcessDefinition findProcessDefinition(String id);

   /**
    * The OID of the model's deployment in the audit trail; 0 for a model read from a file.
    */
   int getModelOID();

   void setModelOID(int modelOID);

   long getOID();
}
