/*
 * Serves a process model and result-set metadata either from a database query service or from a
 * model file cached per path. The constructor picks the mode: a path starting with "java:" is
 * split on '|' into a JNDI name and database settings, and QueryServiceFactory creates the query
 * service from them. Any other path is parsed from disk into a static map shared by every
 * instance, and is parsed again only when the file's modification time is newer than the stored
 * one. getModel returns whichever source was set up. getMetaData builds a ResultSetMetaData from a
 * View's leaf fields, pairing full names, type names and localized labels by position.
 */
package ag.carnot.reporting.beans;

import ag.carnot.base.StringUtils;
import ag.carnot.reporting.Column;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.ProcessDatabaseQueryException;
import ag.carnot.reporting.ProcessDatabaseQueryService;
import ag.carnot.reporting.ProcessModelQueryService;
import ag.carnot.reporting.QueryServiceFactory;
import ag.carnot.reporting.ResultSetMetaData;
import ag.carnot.reporting.View;
import ag.carnot.reporting.i18n.Messages;
import ag.carnot.reporting.utils.Tokenizer;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.beans.DefaultXMLReader;
import ag.carnot.workflow.model.xpdl.XpdlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;

/**
 * Report Model Query EJB
 *
 */
public class ProcessModelQueryServiceEJB
      implements ProcessModelQueryService
{
   public static final int DEFAULT_MAX_ROWS = 1000;
   
   /** The class logger */
   private static final Logger log = LogUtils.getLogger(ProcessModelQueryServiceEJB.class);

   /**
    * Selector values for discoverActualColumnMetaData, compared ignoring case.
    */
   private static final String NAME_LITERAL = "NAME";
   private static final String TYPE_LITERAL = "TYPE";

   /**
    * Static caches keyed by model file path and shared by all instances; they are created together
    * and only read or written inside the class lock in the constructor.
    */
   private static Map modelMap;
   /**
    * Holds the file's lastModified value from when its model was last parsed, so a newer file
    * triggers a reload.
    */
   private static Map modelModificationTimestampMap;

   /**
    * Set only in database mode; when non-null, getModel delegates to it and the file model stays
    * null.
    */
   private ProcessDatabaseQueryService dbQueryService;
   
   // Model loaded from a file when no database query service is used
   private IModel model = null;

   public ProcessModelQueryServiceEJB(String modelFilePath)
   {
      log.debug("Opening model file: " + modelFilePath);
      // A null path fails the isEmpty check and takes the file branch, where new File(null) throws
      // NullPointerException.
      if ( !StringUtils.isEmpty(modelFilePath) && modelFilePath.startsWith("java:"))
      {
         String jndiName = null;
         String databasePartitionId = null;
         String databaseDefaultSchema = null;
         String schemaPatterns = null;
         String worktimeCalculatorClassName = null;

         // Try to tokenize this string, maybe we have custom parameters.
         Tokenizer tokenizer = new Tokenizer(modelFilePath, "\\|");
         // this is the JNDI name here
         jndiName = tokenizer.getToken(0);
         // Database default schema fallback
         databaseDefaultSchema = tokenizer.getToken(1);
         // Database schema patterns e.g. "SCHEMA_%_V1"
         schemaPatterns =tokenizer.getToken(2);
         // the Calender Calculator for worktime
         worktimeCalculatorClassName =tokenizer.getToken(3);
         // this is the database partition ID
         databasePartitionId =tokenizer.getToken(4);

         try
         {
            this.dbQueryService = QueryServiceFactory.getInstance().createProcessDatabaseQueryService(jndiName, null,
                 null, null, null, databasePartitionId, databaseDefaultSchema, schemaPatterns,
                 worktimeCalculatorClassName);
         }
         catch (CreateException e)
         {
            log.error(e);
            // As for a missing model file, callers get an unchecked exception with the message.
            throw new RuntimeException(e.getLocalizedMessage());
         }

      }
      else
      {
         try
         {
            File modelFile = new File(modelFilePath);
            // Existence is checked before the cache is touched, so a missing file never leaves a
            // cache entry; the FileNotFoundException becomes a RuntimeException below.
            if (!modelFile.exists())
            {
               throw new FileNotFoundException(modelFilePath);
            }
            
            // Locking on the class covers the lazy map creation and the check-then-load, so two
            // constructions for the same path cannot both parse it; a slow parse also blocks every
            // other file-based construction meanwhile.
            synchronized (ProcessModelQueryServiceEJB.class)
            {
               if (modelMap == null)
               {
                  modelMap = new HashMap();
                  modelModificationTimestampMap = new HashMap();
               }

               model = (IModel) modelMap.get(modelFilePath);
               if (model == null)
               {
                  modelMap.put(modelFilePath, model = loadModel(modelFile));
                  modelModificationTimestampMap.put(modelFilePath,
                        new Long(modelFile.lastModified()));
               }
               else
               {
                  // A timestamp is always present here because both maps are written together. If
                  // the cached stamp is 1000 and the file now reports 2000, the model is reparsed;
                  // if they are equal, the cached IModel instance is reused and shared.
                  long timestamp = ((Long) modelModificationTimestampMap.get(modelFilePath)).longValue();
                  if (timestamp < modelFile.lastModified())
                  {
                     modelMap.put(modelFilePath, model = loadModel(modelFile));
                     modelModificationTimestampMap.put(modelFilePath,
                           new Long(modelFile.lastModified()));
                  }
               }
            }
         }
         catch (FileNotFoundException e)
         {
            log.error(e);
            throw new RuntimeException(e.getLocalizedMessage());
         }
      }

      log.info("Model initialized.");
   }


   public IModel getModel() throws RemoteException, ProcessDatabaseQueryException
   {
      // In database mode the active model is fetched from the service on every call rather than
      // cached.
      return dbQueryService == null ? model : dbQueryService.getActiveModel();
   }

   public ResultSetMetaData getMetaData(View view) throws ProcessDatabaseQueryException
   {
      if (log.isDebugEnabled())
      {
         log.debug("=> getMetaData(" + view + ")");
      }
      return prepareMetaData(view);
   }


   private String[] discoverActualColumnMetaData(View view, String metaDataType)
         throws ProcessDatabaseQueryException
   {
      // Builds an array parallel to the view's leaf fields; a metaDataType other than NAME or TYPE
      // leaves every entry null.
      String[] metaData = new String[view.getLeafFields().size()];
      for (int n = 0; n < view.getLeafFields().size(); n++ )
      {
         Column column = (Column) view.getLeafFields().get(n);
         if (metaDataType.equalsIgnoreCase(NAME_LITERAL))
         {
            metaData[n] = column.getFullName();
         }
         else if (metaDataType.equalsIgnoreCase(TYPE_LITERAL))
         {
            metaData[n] = column.getType().getName();
         }
      }
      return metaData;
   }

   /**
    * The generic function to prepare the metadata.
    * @param view
    * @return ResultSetMetaData the created metadata.
    * @throws ProcessDatabaseQueryException
    */
   private ResultSetMetaData prepareMetaData(View view) throws ProcessDatabaseQueryException
   {
      // Collect names and types of all leaf fields of the view
      String[] allColumnNames = discoverActualColumnMetaData(view, NAME_LITERAL);
      // Both calls walk the same leaf field list, so index n of names, types and labels always
      // describes the same column.
      String[] allColumnTypes = discoverActualColumnMetaData(view, TYPE_LITERAL);

      return new ResultSetMetaData(view.getName(), allColumnNames,
            allColumnTypes, getColumnLabels(view));
   }

   
   private String[] getColumnLabels(View view)
   {
      String[] labels = new String[view.getLeafFields().size()];
      for (int n = 0; n < view.getLeafFields().size(); n++ )
      {
         Column column = (Column) view.getLeafFields().get(n);
         // Uses the short column name, not the full name, to form the message key, e.g. a column
         // named "oid" looks up "Column.oid".
         labels[n] = Messages.getString("Column." + column.getName());
      }
      return labels;
   }
   
      /**
    * Loads and parses the model from the given file, as XPDL if the file name
    * ends with "xpdl", otherwise as XML.
    *
    * @param modelFile
    *           The model file.
    * @return The loaded model.
    * @throws FileNotFoundException
    */
   private IModel loadModel(File modelFile) throws FileNotFoundException
   {
      // The suffix test is case-sensitive and ignores the dot: "model.XPDL" goes to the XML
      // reader, while "modelxpdl" is treated as XPDL.
      if (modelFile.getName().endsWith("xpdl"))
      {
         // The thread's context class loader is swapped for this class's loader during XPDL
         // loading; the finally block restores the saved one even when loading throws.
         ClassLoader cclBackup = Thread.currentThread().getContextClassLoader();
         // load with this class's class loader as context class loader
         Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
         try
         {
            return XpdlUtils.loadXpdlModel(modelFile);
         }
         finally
         {
            Thread.currentThread().setContextClassLoader(cclBackup);
         }
      }
      else
      {
         // Can still throw FileNotFoundException if the file disappears after the constructor's
         // existence check; the constructor turns that into a RuntimeException.
         return (new DefaultXMLReader(true)).importFromXML(new FileInputStream(modelFile));
      }
   }


}
