/*
 * EJB home interface whose create method yields a ProcessDatabaseQueryService.
 */
package ag.carnot.reporting;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface QueryServiceHome extends EJBHome
{
   ProcessDatabaseQueryService create() throws RemoteException, CreateException;
}
