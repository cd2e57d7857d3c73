/*
 * Contract of the reporting query backend: it fetches the active model, its type, view metadata
 * and the database definition, runs a view's query with domain data, and updates a table
 * definition. Each method may throw ProcessDatabaseQueryException, and all but
 * updateTableDefinition also declare RemoteException.
 */
package ag.carnot.reporting;

import ag.carnot.reporting.metadata.DatabaseDefinition;
import ag.carnot.reporting.metadata.TableDefinition;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.carnot.ModelType;

import java.rmi.RemoteException;

public interface ProcessDatabaseQueryService
{
   IModel getActiveModel() throws RemoteException, ProcessDatabaseQueryException;

   ModelType getActiveModelType() throws RemoteException, ProcessDatabaseQueryException;

   ResultSetMetaData getMetaData(View view) throws RemoteException,
         ProcessDatabaseQueryException;

   Object[][] executeQuery(View view, Object[] domainData) throws RemoteException,
         ProcessDatabaseQueryException;

   DatabaseDefinition getDatabaseDefinition() throws RemoteException,
         ProcessDatabaseQueryException;

   TableDefinition updateTableDefinition(TableDefinition tableDefinition)
         throws ProcessDatabaseQueryException;
}
