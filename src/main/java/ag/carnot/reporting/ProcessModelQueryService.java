package ag.carnot.reporting;

import ag.carnot.workflow.model.IModel;

import java.rmi.RemoteException;

/**
 * Every method throws RemoteException so the service can be called across an EJB boundary.
 */
public interface ProcessModelQueryService 
{
   // Retrieve the Process Model
   IModel getModel () throws RemoteException, ProcessDatabaseQueryException;
   
   // Retrieve the metadata (dimensions, measures)
   ResultSetMetaData getMetaData(View view) throws RemoteException, ProcessDatabaseQueryException;
}
