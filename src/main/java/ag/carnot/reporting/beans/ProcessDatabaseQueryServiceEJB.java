/*
 * Serves report queries against a process audit-trail database. It connects through a JNDI
 * datasource when one can be looked up, and otherwise through a JDBC driver. executeQuery opens a
 * connection, tags the view with the default schema and partition, and pushes an engine property
 * layer. It then hands the view the deployed models and pops the layer before closing the
 * connection. Deployed models are parsed from XML joined out of the model and string-data tables
 * and held in static per-partition caches, reloaded only when a newer deployment stamp appears.
 * Table metadata is loaded once and shared by every instance.
 */
package ag.carnot.reporting.beans;

import ag.carnot.base.CollectionUtils;
import ag.carnot.base.StringUtils;
import ag.carnot.config.ParametersFacade;
import ag.carnot.config.PropertyLayer;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.db.jdbc.DBMSKey;
import ag.carnot.reporting.AbstractProcessInstanceView;
import ag.carnot.reporting.ActivityInstanceView;
import ag.carnot.reporting.Column;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.PartitionInfo;
import ag.carnot.reporting.PartitionInfoImpl;
import ag.carnot.reporting.ProcessDatabaseQueryException;
import ag.carnot.reporting.ProcessDatabaseQueryService;
import ag.carnot.reporting.ReportingSession;
import ag.carnot.reporting.ResultSetMetaData;
import ag.carnot.reporting.View;
import ag.carnot.reporting.metadata.ColumnDefinition;
import ag.carnot.reporting.metadata.DatabaseDefinition;
import ag.carnot.reporting.metadata.TableDefinition;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.SqlUtils;
import ag.carnot.reporting.worktime.IWorktimeCalculator;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.beans.DefaultXMLReader;
import ag.carnot.workflow.model.carnot.ModelType;
import ag.carnot.workflow.model.carnot.util.ModelUtils;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.birt.report.data.oda.jdbc.JDBCDriverManager;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Each instance holds one set of connection settings, while the model caches and the database
 * definition are static and therefore common to all instances.
 */
public class ProcessDatabaseQueryServiceEJB
      implements ProcessDatabaseQueryService
{
   public static final int DEFAULT_MAX_ROWS = 1000;

   /**
    * Result-set column of DatabaseMetaData.getTables holding the schema name. On MySQL,
    * loadMetadata reads TABLE_CAT instead, because there the pattern is passed as a catalog.
    */
   private static final String TABLE_SCHEM = "TABLE_SCHEM"; //$NON-NLS-1$

   private static final String TABLE_CAT = "TABLE_CAT"; //$NON-NLS-1$

   /**
    * Selector values for discoverActualColumnMetaData, compared ignoring case.
    */
   private static final String NAME_LITERAL = "NAME"; //$NON-NLS-1$

   private static final String TYPE_LITERAL = "TYPE"; //$NON-NLS-1$

   /**
    * Table types requested from getTables in loadMetadata.
    */
   private static final String[] TABLE_TYPES = {
         "TABLE", "VIEW", "SYNONYM", "ALIAS"};

   /**
    * Table types for which loadTableMetaData limits the column search to the table's own schema.
    */
   private static final String[] TABLE_TYPES_BY_SCHEMA = {
         "TABLE", "VIEW", "SYNONYM"};

   private static final Logger log = LogUtils.getLogger(ProcessDatabaseQueryServiceEJB.class);

   private String driverClassName;

   private String databaseURL;

   private String databaseAccount;

   private String databasePassword;

   private String databasePartitionId;

   private String databaseDefaultSchema;

   /**
    * Distinct schema names or patterns from the comma-separated setting, plus the default schema;
    * loadMetadata issues one getTables call per entry.
    */
   private Set schemaPatterns;

   /**
    * Model caches keyed by Integer partition OID, static so that every instance sees the same
    * caches.
    */
   private static Map deployedModelsCaches = Collections.synchronizedMap(CollectionUtils.newHashMap());

   /**
    * Volatile so that the unlocked first check in getDatabaseDefinition sees a fully published
    * definition; it stays null until a loadMetadata call succeeds.
    */
   private static volatile DatabaseDefinition databaseDefinition = null;

   /**
    * Null when no datasource name was given or its lookup failed; getConnection then uses the
    * driver settings instead.
    */
   private DataSource dataSource;

   /**
    * Null when no class name is configured; it is handed to process and activity instance views
    * before each query.
    */
   private IWorktimeCalculator worktimeCalculator;

   /**
    * The default schema falls back to the account name, a JNDI datasource is tried first, and the
    * driver connection is tested only when no datasource was bound. A failed lookup is only
    * logged. A failed driver test, or a worktime calculator class that cannot be loaded or
    * instantiated, aborts construction with a RuntimeException.
    */
   public ProcessDatabaseQueryServiceEJB(String datasourceName, String driverClassName,
         String databaseURL, String databaseAccount, String databasePassword,
         String databasePartition, String databaseDefaultSchema, String schemaPatterns,
         String worktimeCalculatorClassName)
   {
      this.driverClassName = driverClassName;
      this.databaseURL = databaseURL;
      this.databaseAccount = databaseAccount;
      this.databasePassword = databasePassword;
      databasePartitionId = databasePartition;
      this.databaseDefaultSchema = databaseDefaultSchema;
      if (StringUtils.isEmpty(databaseDefaultSchema)
            && !StringUtils.isEmpty(databaseAccount))
      {
         this.databaseDefaultSchema = databaseAccount;
      }
      if (!StringUtils.isEmpty(datasourceName))
      {
         try
         {
            Context ctx = new InitialContext();
            if (log.isDebugEnabled())
            {
               log.debug("Try to bind datasource '" + datasourceName + "'."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            dataSource = (DataSource) ctx.lookup(datasourceName);
            log.info("Datasource '" + datasourceName + "' bound."); //$NON-NLS-1$ //$NON-NLS-2$
         }
         catch (Exception ne)
         {
            dataSource = null;
            log.error(ne);
         }
      }
      // fall back to direct driver
      if (null == dataSource)
      {
         if (!StringUtils.isEmpty(driverClassName))
         {
            try
            {
               JDBCDriverManager.getInstance().testConnection(driverClassName,
                     databaseURL, databaseAccount, databasePassword);

               if (log.isDebugEnabled())
               {
                  log.info("Driver " + driverClassName + " loaded.");
               }
            }
            catch (OdaException e)
            {
               log.error(e);
               throw new RuntimeException(e);
            }
         }
      }

      // When a default schema is set, it is added so that its tables are listed even if the
      // patterns setting is empty.
      this.schemaPatterns = getSchemaPatternsSet(schemaPatterns);
      if ( !StringUtils.isEmpty(this.databaseDefaultSchema))
      {
         this.schemaPatterns.add(this.databaseDefaultSchema);
      }

      if (!StringUtils.isEmpty(worktimeCalculatorClassName))
      {
         try
         {
            // The calculator class needs an accessible no-argument constructor for newInstance to
            // succeed.
            this.worktimeCalculator = (IWorktimeCalculator) Class.forName(
                  worktimeCalculatorClassName).newInstance();

            log.info("Worktime calculator class " + worktimeCalculator.getClass());
         }
         catch (InstantiationException e)
         {
            log.error(e);
            throw new RuntimeException(e);
         }
         catch (IllegalAccessException e)
         {
            log.error(e);
            throw new RuntimeException(e);
         }
         catch (ClassNotFoundException e)
         {
            log.error(e);
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * Returns the cache for the configured partition, reloading its models when none is active yet
    * or when a newer deployment exists. The check and the reload both run under the class lock, so
    * concurrent callers do not parse the same models twice. The reload also repeats on every call
    * while no model is active, for example when every deployed model has a validFrom in the
    * future.
    */
   private DeployedModelsCache updateDeployedModelCache()
         throws RuntimeException
   {
      Connection connection = null;
      try
      {
         connection = getConnection();

         // The descriptor bound to the current engine context is preferred; otherwise it is
         // derived from the connection.
         DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
         if (null == dbDescriptor)
         {
            dbDescriptor = DbUtils.getDbDescriptor(connection);
         }

         PartitionInfoImpl partitionInfo = createPartitionInfo(connection, dbDescriptor);

         DeployedModelsCache deployedModelsCache = getDeployedModelCache(partitionInfo.getPartitionOid());

         synchronized (ProcessDatabaseQueryServiceEJB.class)
         {
            if (deployedModelsCache.activeModel == null
                  || currentModelReloadRequired(connection, partitionInfo))
            {
               if (log.isDebugEnabled())
               {
                  log.debug("Loading deployed models.");
               }
               readDeployedModelsFromDatabase(connection, partitionInfo);
               if (log.isDebugEnabled())
               {
                  log.debug("Deployed models loaded.");
               }
            }

            return deployedModelsCache;
         }
      }
      catch (Exception e)
      {
         log.error(e.getMessage(), e);
         throw new RuntimeException(e);
      }
      finally
      {
         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (SQLException e)
            {
               log.error(e);
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Each call may run the deployment-stamp query, and possibly a full reload, before returning.
    */
   public IModel getActiveModel() throws RemoteException, ProcessDatabaseQueryException
   {
      DeployedModelsCache deployedModelsCache = updateDeployedModelCache();
      return deployedModelsCache.activeModel;
   }

   public ModelType getActiveModelType()
         throws RemoteException, ProcessDatabaseQueryException
   {
      DeployedModelsCache deployedModelsCache = updateDeployedModelCache();
      return deployedModelsCache.activeModelType;
   }

   /**
    * Read-only view over the list held in the cache at the time of the call. A later reload
    * assigns a new list rather than clearing this one.
    */
   private List getDeployedModels()
   {
      DeployedModelsCache deployedModelsCache = updateDeployedModelCache();

      return Collections.unmodifiableList(deployedModelsCache.deployedModels);
   }

   /**
    * The datasource is used whenever the constructor bound one. Any failure on either path is
    * logged and rethrown as a ProcessDatabaseQueryException carrying the cause's text.
    */
   private Connection getConnection() throws ProcessDatabaseQueryException
   {
      try
      {
         if (null != dataSource)
         {
            if (log.isDebugEnabled())
            {
               log.debug("Retrieving connection from datasource"); //$NON-NLS-1$
            }
            return dataSource.getConnection();
         }
         else
         {
            if (log.isDebugEnabled())
            {
               log.debug("Retrieving connection from database driver");
            }
            return JDBCDriverManager.getInstance().getConnection(
                  driverClassName, databaseURL, databaseAccount, databasePassword, null);
         }
      }
      catch (Exception e)
      {
         log.error(e);
         throw new ProcessDatabaseQueryException(
               "Failed to access database: " + e);
      }
   }

   public ResultSetMetaData getMetaData(View view)
         throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "getMetaData(" + view + ")"); //$NON-NLS-1$ //$NON-NLS-2$

      ResultSetMetaData resultSetMetaData = prepareMetaData(view);

      LogUtils.exitInternal(log, "getMetaData()"); //$NON-NLS-1$
      return resultSetMetaData;
   }

   /**
    * Builds one entry per leaf field, in field order: the full column name for NAME and the type's
    * name for TYPE. Any other selector leaves every entry null.
    */
   private static String[] discoverActualColumnMetaData(View view, String metaDataType)
         throws ProcessDatabaseQueryException
   {
      String[] metaData = new String[view.getLeafFields().size()];

      for (int n = 0; n < view.getLeafFields().size(); n++)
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
    * The name, type and label arrays are parallel, all indexed by leaf-field position, and
    * building them needs no database access.
    */
   public static ResultSetMetaData prepareMetaData(View view)
         throws ProcessDatabaseQueryException
   {
      String[] allColumnNames = discoverActualColumnMetaData(view, NAME_LITERAL);
      String[] allColumnTypes = discoverActualColumnMetaData(view, TYPE_LITERAL);

      return new ResultSetMetaData(view.getName(), allColumnNames,
            allColumnTypes, getColumnLabels(view));
   }

   /**
    * Double-checked locking on the class: only the first caller loads, while others wait on the
    * lock and then see the published definition. The definition is built from the schema patterns
    * of whichever instance loads first, and all instances then receive it.
    */
   public DatabaseDefinition getDatabaseDefinition()
         throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "getDatabaseDefinition()"); //$NON-NLS-1$

      if (databaseDefinition == null)
      {
         synchronized (ProcessDatabaseQueryServiceEJB.class)
         {
            if (databaseDefinition == null)
            {
               loadMetadata();
            }
         }
      }

      LogUtils.exitInternal(log, "getDatabaseDefinition()"); //$NON-NLS-1$

      return databaseDefinition;
   }

   /**
    * Locking on the passed definition keeps two threads from loading columns into the same table
    * at once, while different tables can load in parallel. Columns are added to the passed object,
    * which is also returned.
    */
   public TableDefinition updateTableDefinition(TableDefinition tableDefinition)
         throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "updateTableDefinition()"); //$NON-NLS-1$

      synchronized (tableDefinition)
      {
         loadTableMetaData(tableDefinition);
      }

      LogUtils.exitInternal(log, "updateTableDefinition()"); //$NON-NLS-1$

      return tableDefinition;
   }

   private static String[] getColumnLabels(View view)
   {
      String[] labels = new String[view.getLeafFields().size()];

      for (int n = 0; n < view.getLeafFields().size(); n++)
      {
         Column column = (Column) view.getLeafFields().get(n);

         labels[n] = column.getLabel();
      }

      return labels;
   }

   /**
    * Runs one view on its own connection. The view receives the worktime calculator, default
    * schema and partition before the engine layer is pushed, then executes against the deployed
    * models and post-processes its rows. Once the try is entered, the layer is popped and the
    * connection closed in every outcome. Any Throwable becomes a ProcessDatabaseQueryException,
    * while a failure to close is only logged.
    */
   public Object[][] executeQuery(View view, Object[] parameterValues)
         throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "executeQuery(" + view + ")"); //$NON-NLS-1$ //$NON-NLS-2$

      if (view instanceof AbstractProcessInstanceView)
      {
         ((AbstractProcessInstanceView) view).setWorktimeCalculator(worktimeCalculator);
      }
      else if (view instanceof ActivityInstanceView)
      {
         ((ActivityInstanceView) view).setWorktimeCalculator(worktimeCalculator);
      }

      // Obtained before the try, so a connection failure propagates directly and neither
      // shutdownEngine nor close runs.
      Connection connection = getConnection();
      view.setDefaultSchemaName(databaseDefaultSchema);
      view.setPartitionInfo(new PartitionInfoImpl(databasePartitionId, connection,
            view.getTableQualifier()));

      try
      {
         bootstrapEngine(view, connection);

         if (log.isDebugEnabled())
         {
            log.debug("Connection retrieved"); //$NON-NLS-1$
         }

         // getDeployedModels opens and closes its own connection for the reload check, separate
         // from the one the view queries.
         Object[][] results = view.executeQuery(getDeployedModels(), connection,
               parameterValues);

         results = view.postProcessResults(results, connection, parameterValues);

         return results;
      }
      catch (Throwable e)
      {
         log.error(e.getMessage(), e);
         throw new ProcessDatabaseQueryException(e);
      }
      finally
      {
         shutdownEngine();

         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         LogUtils.exitInternal(log, "executeQuery(" + view + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Returns true when at least one model row of this partition has a deployment stamp later than
    * the cache's last load time. Example: with a last load of 1000, a deployment stamped 1500
    * matches and forces a reload; with stamps up to 1000 no row comes back and false is returned.
    */
   protected boolean currentModelReloadRequired(Connection connection,
         PartitionInfo partitionInfo) throws ProcessDatabaseQueryException
   {
      PreparedStatement ps = null;

      ResultSet rs = null;

      try
      {
         DBDescriptor dbDescriptor = DbUtils.getDbDescriptor(connection);
        
         StringBuffer buffer = new StringBuffer(100);

         String deploymentStampField = dbDescriptor.quoteIdentifier("deploymentStamp"); //$NON-NLS-1$
         String modelTable = dbDescriptor.quoteIdentifier("model") ; //$NON-NLS-1$
         String modelPartitionColumn = dbDescriptor.quoteIdentifier("partition"); //$NON-NLS-1$

         buffer.append("select ") //$NON-NLS-1$
               .append(deploymentStampField)
               .append(" from ") //$NON-NLS-1$
               .append(getQualifiedTableName(modelTable))
               .append(" where ") //$NON-NLS-1$
               .append(deploymentStampField)
               .append(" > ? ") //$NON-NLS-1$
               .append("  and ") //$NON-NLS-1$
               .append(modelPartitionColumn)
               .append(" = ?") //$NON-NLS-1$
               .append(" order by ") //$NON-NLS-1$
               .append(deploymentStampField);
         ps = connection.prepareStatement(buffer.toString());

         DeployedModelsCache deployedModelCache = getDeployedModelCache(partitionInfo.getPartitionOid());
         ps.setLong(1, deployedModelCache.lastModelUpdateTimestamp);

         ps.setInt(2, partitionInfo.getPartitionOid());

         rs = SqlUtils.performQuery(ps, buffer.toString());

         // Only existence matters; the ordered stamps themselves are never read.
         if (rs.next())
         {
            return true;
         }
      }
      catch (Exception e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         if (ps != null)
         {
            try
            {
               ps.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
      }

      return false;
   }

   /**
    * The anonymous qualifier delegates to this instance, so partition lookups prefix tables with
    * the default schema just like the service's own queries.
    */
   private PartitionInfoImpl createPartitionInfo(Connection connection,
         DBDescriptor dbDescriptor)
   {
      return new PartitionInfoImpl(databasePartitionId, connection,
            new View.TableQualifier()
            {
               public String getQualifiedTableName(String tableName)
               {
                  return ProcessDatabaseQueryServiceEJB.this.getQualifiedTableName(tableName);
               }
            }, dbDescriptor);
   }

   /**
    * Rebuilds the partition's model list from XML stored in string-data chunks. Rows are ordered
    * by model OID and then chunk OID, so each model's chunks are consecutive and appended in
    * order. A model is parsed whenever the OID changes, and the last one is parsed after the loop.
    * Example: rows (7,"ab"), (7,"cd"), (9,"ef") import model 7 from "abcd" on reaching 9, then
    * model 9 from "ef".
    */
   protected void readDeployedModelsFromDatabase(Connection connection,
         PartitionInfo partitionInfo) throws ProcessDatabaseQueryException
   {
      PreparedStatement ps = null;

      ResultSet rs = null;

      try
      {
         DBDescriptor dbDescriptor = DbUtils.getDbDescriptor(connection);
         
         String modelTable = dbDescriptor.quoteIdentifier("model"); //$NON-NLS-1$
         String stringDataTable = dbDescriptor.quoteIdentifier("STRING_DATA"); //$NON-NLS-1$
         String modelParttionColumn = dbDescriptor.quoteIdentifier("partition"); //$NON-NLS-1$

         // This column order fixes the result indexes 1 to 4 read in the loop below.
         String selectList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("oid", "m"), new ColumnName("validFrom", "m"),
               new ColumnName("validTo", "m"), new ColumnName("data", "s")});

         String orderList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("oid", "m"), new ColumnName("oid", "s")});

         String predicate = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("oid", "m"), new ColumnName("objectid", "s")}, " = ");

         StringBuffer buffer = new StringBuffer(100);
         buffer.append("select ") //$NON-NLS-1$
               .append(selectList)
               .append(" from ") //$NON-NLS-1$
               .append(getQualifiedTableName(modelTable + " m"))
               .append(" inner join ") //$NON-NLS-1$
               .append(getQualifiedTableName(stringDataTable + " s"))
               .append(DbUtils.getOnFragment(predicate))
               .append(" where ") //$NON-NLS-1$
               .append(DbUtils.getColumnList(dbDescriptor, new ColumnName("data_type",
                     "s"))).append(" = 'model'").append(" and m.") //$NON-NLS-1$
               .append(modelParttionColumn)
               .append(" = ?") //$NON-NLS-1$
               .append(" order by ") //$NON-NLS-1$
               .append(orderList);
         
         ps = connection.prepareStatement(buffer.toString());

         int partitionOid = partitionInfo.getPartitionOid();
         ps.setInt(1, partitionOid);

         rs = SqlUtils.performQuery(ps, buffer.toString());

         boolean stripEndMarker = dbDescriptor.isTrimmingTrailingBlanks();
         
         int modelOID = 0;
         long validFrom = 0;
         long validTo = 0;
         buffer = new StringBuffer();

         DeployedModelsCache deployedModelsCache = getDeployedModelCache(partitionOid);
         
         boolean firstRow = true;
         while (rs.next())
         {
            if (firstRow)
            {
               // The list is replaced only once a row arrives, so an empty result keeps the
               // earlier models and active model.
               deployedModelsCache.deployedModels = CollectionUtils.newArrayList();
               firstRow = false;
            }
            
            // modelOID starts at 0, so the first row only starts a buffer and triggers no import.
            if (modelOID != rs.getInt(1) && modelOID > 0)
            {
               importModelFromXmlString(buffer, modelOID, validFrom, validTo,
                     deployedModelsCache);
               buffer = new StringBuffer();
            }
            modelOID = rs.getInt(1);
            validFrom = rs.getLong(2);
            validTo = rs.getLong(3);
            
            String data = rs.getString(4);
            if (stripEndMarker)
            {
               // When the descriptor reports trimming of trailing blanks, the last character of
               // every chunk is dropped before appending.
               data = data.substring(0, data.length() - 1);
            }
            buffer.append(data);
         }
         // A non-empty buffer means rows were read and the last model is still pending.
         if(buffer.length() > 0)
         {
            importModelFromXmlString(buffer, modelOID, validFrom, validTo,
                  deployedModelsCache);
         }

         // Stored as local clock time and later compared with database deployment stamps by
         // currentModelReloadRequired; it is set even when no rows came back.
         deployedModelsCache.lastModelUpdateTimestamp = System.currentTimeMillis();
      }
      catch (Exception e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         if (ps != null)
         {
            try
            {
               ps.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
      }
   }

   /**
    * Every model is added to the list, but only one valid right now becomes active. Since models
    * arrive in ascending OID order, the last valid one, with the highest OID, wins. Example at
    * now=500: validFrom 100 with validTo 0 is active, while validTo 400 is not.
    */
   private static void importModelFromXmlString(StringBuffer buffer, int modelOID,
         long validFrom, long validTo, DeployedModelsCache deployedModelsCache)
   {
      if(log.isDebugEnabled())
      {
         log.debug("Model string concatenated for model OID " + modelOID);
      }
      IModel model = new DefaultXMLReader(true).importFromXML(new StringReader(buffer.toString()));
      model.setModelOID(modelOID);
      if(log.isDebugEnabled())
      {
         log.debug("Model " + model.getOID() + " read " + model.getClass());
      }

      // check if deployed and valid
      if (validFrom < System.currentTimeMillis()
            && (validTo > System.currentTimeMillis() || validTo == 0))
      {
         deployedModelsCache.activeModel = model;
         // The model type is parsed separately from the same XML text.
         deployedModelsCache.activeModelType = ModelUtils.parseModelType(buffer.toString());
      }

      deployedModelsCache.deployedModels.add(model);
   }

   /**
    * Lists the tables and views of every schema pattern. Patterns are uppercased except on Sybase.
    * On MySQL the pattern is sent as the catalog with a null schema, and the schema name is read
    * from TABLE_CAT; for example, pattern carnot on MySQL queries catalog CARNOT.
    */
   protected void loadMetadata() throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "loadMetadata()"); //$NON-NLS-1$

      ResultSet rs = null;

      // Taken outside the try, so a connection failure propagates as a
      // ProcessDatabaseQueryException without the finally block running.
      Connection connection = getConnection();
      DBDescriptor dbDescriptor = DbUtils.getDbDescriptor(connection);

      try
      {
         // Filled locally and published only when complete, so readers never see a partial
         // definition and a failed load is tried again.
         DatabaseDefinition definition = new DatabaseDefinition(this);

         DatabaseMetaData metadata = connection.getMetaData();

         // TODO: Replace by catalog concept introduced in JDBC3

         Iterator iter = schemaPatterns.iterator();
         while (iter.hasNext())
         {
            String fetchAsSchema = TABLE_SCHEM;
            String catalogPattern = null;
            String schemaPattern = (String) iter.next();
            if ( !DBMSKey.SYBASE.equals(dbDescriptor.getDbmsKey()))
            {
               schemaPattern = schemaPattern.toUpperCase();
            }
            
            if(DBMSKey.MYSQL.equals(dbDescriptor.getDbmsKey()))
            {
               fetchAsSchema = TABLE_CAT;
               catalogPattern = schemaPattern;
               schemaPattern = null;
            }
            
            // Each pattern opens a new result set, which is closed before the next one.
            rs = metadata.getTables(catalogPattern, schemaPattern, "%", TABLE_TYPES); //$NON-NLS-1$
            while (rs.next())
            {
               definition.addTableDefinition(rs.getString(fetchAsSchema), rs
                     .getString("TABLE_NAME"), rs.getString("TABLE_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            rs.close();
         }
         databaseDefinition = definition;
      }
      catch (Exception e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         LogUtils.exitInternal(log, "loadMetadata()"); //$NON-NLS-1$
      }
   }

   /**
    * Reads the columns of one table through getColumns, with its schema and name turned into
    * escaped, case-adjusted literal patterns. A SQLException from getColumns is only logged as a
    * warning and leaves the table without new columns. Failures while reading the rows abort with
    * a RuntimeException.
    */
   protected void loadTableMetaData(TableDefinition tableDefinition)
         throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "loadTableMetaData()"); //$NON-NLS-1$

      Connection connection = getConnection();

      if (log.isDebugEnabled())
      {
         log.debug("TABLE (" + tableDefinition.getSchema() + ", " + tableDefinition.getName() //$NON-NLS-1$ //$NON-NLS-2$
               + ", " + tableDefinition.getType()); //$NON-NLS-1$
      }

      ResultSet columns = null;
      try
      {
         DatabaseMetaData metadata = connection.getMetaData();

         String escapeString = metadata.getSearchStringEscape();
         // on Oracle only the first character of the escape string is used
         DBMSKey dbType = DbUtils.getDbType(metadata);
         if (DBMSKey.ORACLE == dbType)
         {
            escapeString = escapeString.substring(0, 1);
         }

         // TODO: Catalog
         try
         {
            String searchTableName = tableDefinition.getName();
            String searchSchemaName = tableDefinition.getSchema();
            // The escape string itself and the '%' and '_' wildcards are escaped, so the names
            // match only themselves. With escape "\", "A\B" becomes "A\\B" and "A_B" "A\_B".
            if ( !StringUtils.isEmpty(escapeString))
            {
               searchTableName = escapeDbObjectName(searchTableName, escapeString);
               searchSchemaName = escapeDbObjectName(searchSchemaName, escapeString);
            }
            // Names are uppercased except on Sybase, matching how loadMetadata treats schema
            // patterns.
            if (DBMSKey.SYBASE != dbType)
            {
               searchTableName = searchTableName.toUpperCase();
               searchSchemaName = searchSchemaName.toUpperCase();
            }
            String searchSchemaPattern = "%"; //$NON-NLS-1$
            // Tables, views and synonyms are looked up in their own schema; other types such as
            // ALIAS keep % and match the name in any schema.
            if (Arrays.asList(TABLE_TYPES_BY_SCHEMA).contains(
                  tableDefinition.getType()))
            {
               searchSchemaPattern = searchSchemaName;
            }
            columns = metadata.getColumns(null, searchSchemaPattern, searchTableName,
                  "%"); //$NON-NLS-1$
         }
         catch (SQLException x)
         {
            log.warn(MessageFormat.format(
                  "Could not fetch columns for table {0} due to exception {1}.",
                  new Object[] {tableDefinition.getName().toUpperCase(), x}), x);
         }

         // columns stays null when getColumns failed, so the loop is skipped.
         while (columns != null && columns.next())
         {
            // Values are read by JDBC column label, so their position in the result set does not
            // matter.
            ColumnDefinition columnDefinition = tableDefinition.addColumnDefinition(
                  columns.getString("COLUMN_NAME"), //$NON-NLS-1$
                  columns.getString("TYPE_NAME"), //$NON-NLS-1$
                  // TODO: unclear columnSize, decimalDigits, nullable
                  columns.getInt("COLUMN_SIZE"), //$NON-NLS-1$
                  columns.getInt("DECIMAL_DIGITS"), //$NON-NLS-1$
                  columns.getBoolean("NULLABLE")); //$NON-NLS-1$

            if (log.isDebugEnabled())
            {
               log.debug("   COLUMN (" + columnDefinition.getName() + ", " //$NON-NLS-1$ //$NON-NLS-2$
                     + columnDefinition.getType() + ", " //$NON-NLS-1$
                     + columnDefinition.getCardinality());
            }
         }
      }
      catch (Exception e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         if (columns != null)
         {
            try
            {
               columns.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }
         }
         LogUtils.exitInternal(log, "loadTableMetaData()"); //$NON-NLS-1$
      }
   }

   /**
    * Order matters: doubling the escape string first keeps the escapes added for _ and % from
    * being doubled in turn. With escape \, A_B% becomes A\_B\%.
    */
   private String escapeDbObjectName(String dbObjectName, String escapeString)
   {
      String escaped = StringUtils.replace(dbObjectName, escapeString, escapeString + escapeString);
      escaped = StringUtils.replace(escaped, "_", escapeString + "_");
      return StringUtils.replace(escaped, "%", escapeString + "%");
   }

   /**
    * Splits on commas and drops empty entries. The HashSet collapses duplicates and has no fixed
    * order, so loadMetadata visits patterns in arbitrary order.
    */
   public static Set getSchemaPatternsSet(String schemaPatterns)
   {
      Set patterns = new HashSet();
      for (Iterator iter = StringUtils.split(schemaPatterns, ','); iter.hasNext();)
      {
         String pattern = (String) iter.next();
         if ( !StringUtils.isEmpty(pattern))
         {
            patterns.add(pattern);
         }
      }
      return patterns;
   }

   /**
    * Prefixes the configured default schema: model becomes CARNOT.model for schema CARNOT, and
    * with no schema the name is returned unchanged.
    */
   public String getQualifiedTableName(String tableName)
   {
      return getQualifiedTableName(databaseDefaultSchema, tableName);
   }

   private String getQualifiedTableName(String schemaName, String tableName)
   {
      StringBuffer buffer = new StringBuffer(50);

      if ( !StringUtils.isEmpty(schemaName))
      {
         buffer.append(schemaName).append('.');
      }

      return buffer.append(tableName).toString();
   }

   /**
    * Pushes a property layer carrying the connection's descriptor, a disabled read-committed
    * assertion and a reporting session for the view. shutdownEngine pops that layer, so every call
    * here must be paired with exactly one shutdownEngine call.
    */
   private void bootstrapEngine(View view, Connection connection)
   {
      Map props = new HashMap();
      props.put("ag.carnot.db.jdbc.dbdescriptor.AuditTrail", DbUtils.getDbDescriptor(connection));
      props.put("AuditTrail.AssertReadCommitted", Boolean.FALSE);

      PropertyLayer propertyLayer = ParametersFacade.pushLayer(props);

      ReportingSession session = new ReportingSession(view, connection);
      propertyLayer.setProperty("AuditTrail.Session", session);
   }

   private void shutdownEngine()
   {
      ParametersFacade.popLayer();
   }

   /**
    * Double-checked creation: the second lookup runs under the map's own monitor, which is the
    * lock Collections.synchronizedMap uses for its operations, so each partition gets exactly one
    * cache object.
    */
   private static DeployedModelsCache getDeployedModelCache(int partitionOid)
   {
      Integer key = new Integer(partitionOid);

      DeployedModelsCache deployedModelsCache = (DeployedModelsCache) deployedModelsCaches.get(key);

      if (null == deployedModelsCache)
      {
         synchronized (deployedModelsCaches)
         {
            deployedModelsCache = (DeployedModelsCache) deployedModelsCaches.get(key);

            if (null == deployedModelsCache)
            {
               deployedModelsCache = new DeployedModelsCache();
               deployedModelsCaches.put(key, deployedModelsCache);
            }
         }
      }

      return deployedModelsCache;
   }

   /**
    * Mutable holder per partition. Its fields are reloaded by readDeployedModelsFromDatabase under
    * the class lock and read by callers of updateDeployedModelCache after that lock is released.
    */
   private static final class DeployedModelsCache
   {
      private List deployedModels = CollectionUtils.newArrayList();

      private IModel activeModel = null;

      private ModelType activeModelType = null;

      /**
       * Local clock time of the last load. It is 0 until the first load, so the first reload check
       * matches any positive deployment stamp.
       */
      private long lastModelUpdateTimestamp = 0;
   }
}
