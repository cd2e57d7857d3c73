/*
 * A lazily created singleton that builds the reporting query services: each create method first
 * runs a license check and then constructs the matching EJB implementation directly. A failed
 * license check ends in a CreateException carrying the localized license message. Any exception
 * from the implementation's constructor is logged and rethrown as a CreateException with its
 * localized message.
 */
package ag.carnot.reporting;

import ag.carnot.bpm.common.BpmCommonActivator;
import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;
import ag.carnot.reporting.beans.ProcessModelQueryServiceEJB;
import ag.carnot.reporting.common.plugin.ReportingPlugin;
import ag.carnot.reporting.i18n.Messages;
import ag.carnot.utils.xml.InvalidEncodingException;

import javax.ejb.CreateException;

public class QueryServiceFactory
{
   private static final Logger log = LogUtils.getLogger(QueryServiceFactory.class);
   /**
    * Loaded once at class initialization and used as the text of every license-related
    * CreateException.
    */
   private static String LICENSE_MESSAGE = Messages.getString("Message.License");//$NON-NLS-1$
   
   /* singleton */
   private static QueryServiceFactory singleton;

   /**
    * Instantiates a new QueryServiceFactory.
    */
   private QueryServiceFactory()
   {
   }

   /**
    * Creates if necessary a single factory and returns it.
    */
   public static synchronized QueryServiceFactory getInstance()
   {
      // The method is synchronized, so concurrent first calls still create just one instance.
      if(singleton == null)
      {
         singleton = new QueryServiceFactory();
      }
      return singleton;
   }
   
   public ProcessDatabaseQueryService createProcessDatabaseQueryService(String dataSourceName,
                                                                        String driverClassName, 
                                                                        String databaseURL,
                                                                        String databaseAccount,
                                                                        String databasePassword,
                                                                        String databasePartition,
                                                                        String databaseDefaultSchema,
                                                                        String schemaPatterns,
                                                                        String worktimeCalculatorClassName)
                 throws CreateException
   {
      // Check license
      try
      {
         // License check for the reporting runtime module; an InvalidEncodingException means it
         // failed, and no service is created.
         ReportingPlugin.checkEncoding(String.valueOf(new char[]{'R','e','p','o','r','t','i','n','g','R','u','n','t','i','m','e'}));      
      }
      catch (InvalidEncodingException e)
      {
         log.error(e);
         throw new CreateException(LICENSE_MESSAGE);
      }   
      
      try
      {
         // Each call builds a new service instance; the factory caches nothing.
         return new ProcessDatabaseQueryServiceEJB(dataSourceName,
                                                   driverClassName, 
                                                   databaseURL,
                                                   databaseAccount,
                                                   databasePassword,
                                                   databasePartition,
                                                   databaseDefaultSchema,
                                                   schemaPatterns,
                                                   worktimeCalculatorClassName);
      }
      catch(Exception e)
      {
         log.error(e);
         // getLocalizedMessage may return null, in which case the CreateException carries no
         // message.
         throw new CreateException(e.getLocalizedMessage());
      }
   }

   public ProcessModelQueryService createProcessModelQueryService(String modelFilePath)
                 throws CreateException
   {
      // Check license
      Exception traceException;
      // Tries four modules in turn, where a null result means the module passed; each next module
      // is tried only while every earlier one has failed, so one passing module is enough.
      traceException = BpmCommonActivator.getDefault().traceModule("ReportingRuntime");//$NON-NLS-1$
      if(traceException != null)
      {
         traceException = BpmCommonActivator.getDefault().traceModule("ProcessWorkbenchAnalystEdition");//$NON-NLS-1$
      }
      if(traceException != null)
      {
         traceException = BpmCommonActivator.getDefault().traceModule("ProcessWorkbenchDeveloperEdition");//$NON-NLS-1$
      }
      if(traceException != null)
      {
         traceException = BpmCommonActivator.getDefault().traceModule("ProcessDefinitionDesktop");//$NON-NLS-1$
      }
      // Still non-null only if all four modules failed, and only the last module's exception is
      // logged.
      if(traceException != null)
      {
         log.error(traceException);
         throw new CreateException(LICENSE_MESSAGE);
      }
      
      try
      {
         if(log.isDebugEnabled())
         {
            log.debug("Model file path: " + modelFilePath);//$NON-NLS-1$
         }
         return new ProcessModelQueryServiceEJB(modelFilePath);
      }
      catch(Exception e)
      {
         log.error(e);
         throw new CreateException(e.getLocalizedMessage());
      }
   }
}
