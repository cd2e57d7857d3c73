/*
 * Builds the SQL report query for process-instance views, runs it over JDBC and hands the rows to
 * the subclass's evaluateResultSet. executeQuery calls getQueryString, which adds authorization
 * prefetch data columns and fills the select list, joins and ordering. getQueryString calls
 * getWhereString, which adds the time window, parameter filters, data value filters and activity
 * id checks. getQueryString sets the shared dataMapper before it calls getWhereString, and
 * getWhereString relies on that field. Helpers read fixed positions of the parameter array and
 * check durations against range patterns, and two filter evaluators split parameter filters
 * between the spiat outer join's ON clause and the WHERE clause.
 */
package ag.carnot.reporting;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.cluster.Data2ClusterMapper;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.Tokenizer;
import ag.carnot.reporting.utils.UserDefinedColumnsIterator;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.reporting.worktime.IWorktimeCalculator;
import ag.carnot.workflow.query.DataPrefetchHint;
import ag.carnot.workflow.query.FilterAndTerm;
import ag.carnot.workflow.query.ProcessInstanceQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.AbstractAuthorization2Predicate;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractProcessInstanceView extends View
{

   /**
    * Shared by every subclass; also used by the static pattern matcher to log patterns it cannot
    * evaluate.
    */
   static Logger log = LogUtils.getLogger(AbstractProcessInstanceView.class);

   /**
    * The RS_COL_* constants are 1-based JDBC column indexes that follow the order of the select
    * list built in getQueryString: the thirteen process definition and instance columns come
    * first.
    */
   protected static final int RS_COL_P_MODEL                     = 1;

   protected static final int RS_COL_P_ID                        = 2;

   protected static final int RS_COL_P_OID                       = 3;

   protected static final int RS_COL_P_NAME                      = 4;

   protected static final int RS_COL_P_DESCRIPTION               = 5;

   protected static final int RS_COL_PI_OID                      = 6;

   protected static final int RS_COL_PI_STATE                    = 7;

   protected static final int RS_COL_PI_STARTING_USER            = 8;

   protected static final int RS_COL_PI_STARTING_AI              = 9;

   protected static final int RS_COL_PI_ROOT_PI                  = 10;

   protected static final int RS_COL_PI_START_TIME               = 11;

   protected static final int RS_COL_PI_TERMINATION_TIME         = 12;

   protected static final int RS_COL_PI_SCOPE_PROCESS_INSTANCE   = 13;

   /**
    * Indexes 14 to 17 exist only when isAddingTotalActiveTimeColumn() is true, because only then
    * are the piat and spiat columns appended right after the fixed thirteen.
    */
   protected static final int RS_COL_PI_TOTAL_ACTIVE_TIME        = 14;
   protected static final int RS_COL_SUB_PI_TOTAL_ACTIVE_TIME    = 15;

   protected static final int RS_COL_SUB_PI_START_TIME           = 16;

   protected static final int RS_COL_SUB_PI_TERMINATION_TIME     = 17;

   /**
    * Set from outside through setWorktimeCalculator; this class only stores it for subclasses.
    */
   protected IWorktimeCalculator worktimeCalculator;

   public AbstractProcessInstanceView(String type)
   {
      super(type);
   }

   /**
    * Parameter slot 4 holds the start date string; it is widened to the start of its day and
    * turned into epoch milliseconds, so the SQL compares plain numbers.
    */
   protected long getStartTimestamp(Object[] parameterValues)
   {
      return Timestamp.valueOf(
            ViewUtils.expandToBeginOfDay((String) parameterValues[4]))
            .getTime();
   }

   /**
    * Slot 5 is the end date, widened to the end of its day so that instances started at any time
    * on that day still fall inside the range.
    */
   protected long getEndTimestamp(Object[] parameterValues)
   {
      return Timestamp.valueOf(
            ViewUtils.expandToEndOfDay((String) parameterValues[5])).getTime();
   }

   /**
    * Slots 6 to 9 are read as strings; the two boolean slots become true only for the text "true"
    * in any case, and null or any other text gives false.
    */
   protected String getDurationPattern(Object[] parameterValues)
   {
      return (String) parameterValues[6];
   }

   protected String getWorktimePattern(Object[] parameterValues)
   {
      return (String) parameterValues[7];
   }

   protected boolean useIntervalEnds(Object[] parameterValues)
   {
      return Boolean.valueOf((String) parameterValues[8]).booleanValue();
   }

   protected boolean useOuterJoins(Object[] parameterValues)

   {

      return Boolean.valueOf((String) parameterValues[9]).booleanValue();

   }

   /**
    * Produces "pi.startTime >= S and pi.startTime <= E", which keeps instances started inside the
    * closed day range; the two fragments are joined without parentheses, so callers wrap the
    * result when they combine it with or.
    */
   protected StringBuffer getBaseTimeSqlFragment(Object[] parameterValues)
   {
      StringBuffer sqlBuffer = new StringBuffer();

      IColumnName startTimestampColumn = new ColumnName("startTime", "pi");

      sqlBuffer.append(startTimestampColumn)
            .append(" >= ")
            .append(getStartTimestamp(parameterValues));

      sqlBuffer.append(" and ");

      sqlBuffer.append(startTimestampColumn)
            .append(" <= ")
            .append(getEndTimestamp(parameterValues));
      return sqlBuffer;
   }

   /**
    * For cumulated views, also counts instances started before the range that were still present
    * at its start: those with terminationTime at or after the start, or with a zero
    * terminationTime. The end of the range is checked only in the first branch. Example: with
    * range start 1000, an instance with startTime 500 and terminationTime 0 is included.
    */
   protected StringBuffer getCumulationTimeSqlFragment(Object[] parameterValues)
   {
      StringBuffer sql = new StringBuffer();
      IColumnName startTimestampColumn = new ColumnName("startTime", "pi");
      IColumnName terminationTimestampColumn = new ColumnName("terminationTime",
            "pi");

      sql.append('(');
      sql.append('(')
            .append(getBaseTimeSqlFragment(parameterValues))
            .append(')')
            .append(" or ")
            .append('(')
            .append(startTimestampColumn)
            .append(" < ")
            .append(getStartTimestamp(parameterValues))
            .append(" and ")
            .append('(')
            .append(terminationTimestampColumn)
            .append(" >= ")
            .append(getStartTimestamp(parameterValues))
            .append(" or ")
            .append(terminationTimestampColumn)
            .append(" = 0")
            .append(')')
            .append(')');
      sql.append(')');
      return sql;
   }

   /**
    * Executes query with parameters of equal name to those specified in
    * <code>parameters</code> array. The array items should of the
    * following type: <li>in case of an <code>Expression</code> filter: the
    * <code>String</code> value to compare the column with</li> <li>in
    * case of a <code>Term</code> element: <ul> <li>an <code>Integer</code>
    * -1 in case of using the "not selected" constant</li> <li>an
    * <code>Integer</code> 0 in case if using the "selected" constant</li>
    * <li>the "X" constant string for user defined list item</li> </ul> </li>
    * 
    * @param deployedModels
    *           List containing <code>QualifiedDeployedModel</code>
    *           elements which specify the deployed models to run the
    *           query against.
    * @param connection
    *           Connection used to execute queries
    * @param parameterValues
    *           Array containing the actual parameter values which are
    *           sent to the database. The sequence and number of array
    *           elements depends on the particular View type.
    * @return Array representation of the result database rows. Rows
    *         correspond to clusters. The size of each row depends on the
    *         corresponding sequence of columns determined by the View's
    *         concrete implementation.
    * @throws ProcessDatabaseQueryException
    *            Indicates an error querying the database.
    */
   public Object[][] executeQuery(List deployedModels, Connection connection,
         Object[] parameterValues) throws ProcessDatabaseQueryException
   {
      // Stores the connection in a field before anything else, because the query-building helpers
      // inherited from View may read it.
      LogUtils.enterInternal(log, "executeQuery()");
      this.connection = connection;

      PreparedStatement statement = null;
      ResultSet resultSet = null;

      try
      {
         // Group-by need is only worked out for cumulated views, and it must happen before the
         // query string is built.
         if (isCumulated())
         {
            determineGroupByNecessity(connection, parameterValues);
         }

         String strSQL = getQueryString(parameterValues, connection);

         // A scroll-insensitive, read-only statement is requested, which lets evaluateResultSet
         // move freely through the rows.
         statement = connection.prepareStatement(strSQL,
               ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

         if (log.isDebugEnabled())
         {
            log.debug("Executing query: " + strSQL);
         }

         resultSet = ag.carnot.reporting.utils.SqlUtils.performQuery(statement, strSQL);

         // The subclass turns the rows into cluster rows; this happens inside the try so that the
         // finally block closes the result set only after evaluation.
         return evaluateResultSet(deployedModels, resultSet, parameterValues);

      }
      catch (Exception e)
      {

         // Any failure, including SQL or evaluation errors, is logged and wrapped in one
         // ProcessDatabaseQueryException for the caller.
         log.error(e.getMessage(), e);

         throw new ProcessDatabaseQueryException(e);

      }
      finally
      {
         // The result set is closed before the statement, and a failure to close either is only
         // logged, so it never hides the original exception or the result.
         if (resultSet != null)
         {
            try
            {
               resultSet.close();
            }
            catch (SQLException sqle)
            {
               log.error(sqle);
            }
         }

         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (SQLException sqle)
            {
               log.error(sqle);
            }
         }

         LogUtils.exitInternal(log, "executeQuery()");
      }
   }

   public String getQueryString(Object[] parameterValues, Connection connection)
         throws SQLException
   {
      List prefetchHints = new ArrayList();
      List dataPrefetchColumns = new ArrayList();

      // The login check result is both stored in the initLoginData field and used as the
      // condition; authorization columns are added only when it is true.
      if (initLoginData = initLoginData())
      {
         authorizationContext = AuthorizationContext.create(
               QueryService.class,
               "getAllProcessInstances", new Class[] {ProcessInstanceQuery.class});
         authPredicate = new AbstractAuthorization2Predicate(authorizationContext) {};

         // An unrestricted process instance query is built only so that the authorization
         // predicate can add its data prefetch hints to it; the hints are then read back from the
         // query's filter parts.
         ProcessInstanceQuery processQuery = ProcessInstanceQuery.findAll();
         authPredicate.addPrefetchDataHints(processQuery);

         FilterAndTerm filters = processQuery.getFilter();
         for (Object filterObject : filters.getParts())
         {
            if (filterObject instanceof DataPrefetchHint)
            {
               DataPrefetchHint prefetchHint = (DataPrefetchHint) filterObject;
               prefetchHints.add(prefetchHint);

               // A hint that names an attribute becomes a structured data column backed by its own
               // descriptor; a hint without one becomes a plain data prefetch column keyed by data
               // id.
               if (StringUtils.isNotEmpty(prefetchHint.getAttributeName()))
               {
                  StructDataPrefetchColumn dpc = new StructDataPrefetchColumn(
                        this, null, String.class, prefetchHint.getAttributeName());
                  dpc.setColumnProvider(new StructDataDescriptor(
                        this, null, prefetchHint.getDataID()));
                  dataPrefetchColumns.add(dpc);
               }
               else
               {
                  dataPrefetchColumns.add(new DataPrefetchColumn(
                        this, null, String.class, prefetchHint.getDataID()));
               }
            }
         }

         List extensionColumnRefs = new ArrayList();
         extensionColumnRefs.add(null);
         // Tells the predicate how the extra prefetch columns extend the selection: it passes
         // minus twice the number of prefetch columns and a list holding a single null entry.
         authPredicate.setSelectionExtension( -2 * dataPrefetchColumns.size(),
               extensionColumnRefs);
      }

      // Keyed by a Pair of data id and XPath, with an empty string as the XPath for plain data
      // columns; the data join code below looks up OID lists with those same keys.
      Map dataOIDListsMap = collectDataOids(dataPrefetchColumns);

      // inspect columns and determine join strategy for data columns
      List dataColumns = new ArrayList(ViewUtils.getDataColumns(this));
      dataColumns.addAll(dataPrefetchColumns);
      // The mapper covers the view's data columns and the prefetch columns together, so cluster
      // joins, select fragments and value filters all use one alias scheme.
      dataMapper = new Data2ClusterMapper(this, dataColumns, parameterValues,
            useOuterJoins(parameterValues), dataOIDListsMap);

      StringBuffer query = new StringBuffer();

      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      String selectList = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {
                  new ColumnName("model", "p"), new ColumnName("id", "p"),
                  new ColumnName("oid", "p"), new ColumnName("name", "p"),
                  new ColumnName("description", "p"),
                  new ColumnName("oid", "pi"), new ColumnName("state", "pi"),
                  new ColumnName("startingUser", "pi"),
                  new ColumnName("startingActivityInstance", "pi"),
                  new ColumnName("rootProcessInstance", "pi"),
                  new ColumnName("startTime", "pi"),
                  new ColumnName("terminationTime", "pi"),
                  new ColumnName("scopeProcessInstance", "pi"),
                  }
      );

      query.append("select ").append(selectList);

      if (isAddingTotalActiveTimeColumn())
      {
         query.append(
               ", piat.active_time_in_ms, spiat.sub_active_time_in_ms").append(
               ", spiat.sub_pi_starttime, spiat.sub_pi_termtime");
      }

      // add data selects
      Set processedColumnProviders = new HashSet();
      Map columnProviderByColumn = new HashMap();
      // Maps every group column of each column provider back to its provider, so the select loop
      // can find a foreign column's provider by the column alone.
      for (Iterator i = getColumnProvider().iterator(); i.hasNext();)
      {
         Object item = i.next();

         if (item instanceof ColumnProvider)
         {
            ColumnProvider columnProvider = (ColumnProvider) item;
            for (Iterator j = columnProvider.getGroupColumns().iterator(); j.hasNext();)
            {
               columnProviderByColumn.put(j.next(), columnProvider);
            }
         }
      }
      // activity instance aliases (ai1, ai2, ...) are numbered across all activity metrics columns
      int aiCount = 0;
      for (Iterator i = new UserDefinedColumnsIterator(getGroupColumns().iterator()); i.hasNext();)
      {
         GroupColumn column = (GroupColumn) i.next();
         if (column instanceof IDataColumn)
         {
            IDataColumn dataColumn = (IDataColumn) column;
            String selectFragment = dataMapper.getSelectFragment(dataColumn);
            query.append(", ").append(selectFragment);
         }
         else if (column instanceof ActivityMetricsColumn)
         {
            ActivityMetricsColumn acm = ((ActivityMetricsColumn) column);

            if (acm.getFromActivityID() != null)
            {
               ++aiCount;

               query.append(',');

               IColumnName selectColumn;
               String aliasName = "ai" + aiCount;
               // A START event reads the activity instance's startTime; any other event reads its
               // lastModificationTime.
               if (acm.getFromActivityEvent().equals("START"))
               {
                  selectColumn = new ColumnName("startTime", aliasName);
               }
               else
               {
                  selectColumn = new ColumnName("lastModificationTime",
                        aliasName);
               }
               query.append(selectColumn);
            }

            ++aiCount;

            query.append(',');

            IColumnName selectColumn;
            String aliasName = "ai" + aiCount;
            if (acm.getToActivityEvent().equals("START"))
            {
               selectColumn = new ColumnName("startTime", aliasName);
            }
            else
            {
               selectColumn = new ColumnName("lastModificationTime", aliasName);
            }
            query.append(selectColumn);
         }
         else if (column instanceof ForeignDataColumn)
         {
            ForeignDataColumn fc = (ForeignDataColumn) column;
            ColumnProvider cp = fc.getColumnProvider();
            // The first time a foreign provider is met, all its columns are selected as
            // providerName.foreignColumnName and the provider is recorded, so its columns are not
            // listed again for its other group columns.
            if (!processedColumnProviders.contains(cp))
            {
               cp = (ColumnProvider) columnProviderByColumn.get(column);
               if (cp instanceof ForeignDataDescriptor)
               {
                  ForeignDataDescriptor fd = (ForeignDataDescriptor) cp;
                  for (Iterator j = fd.getGroupColumns().iterator(); j.hasNext();)
                  {
                     ForeignDataColumn dc = (ForeignDataColumn) j.next();
                     query.append(", ");
                     query.append(fd.getName()).append(".").append(
                           dc.getForeignColumnName());
                  }
                  processedColumnProviders.add(cp);
               }
            }
         }
      }
      // Prefetch columns are selected after all user-defined columns, so their result positions
      // follow the view's own columns.
      for (Iterator dpcIter = dataPrefetchColumns.iterator(); dpcIter.hasNext();)
      {
         IDataPrefetchColumn column = (IDataPrefetchColumn) dpcIter.next();
         String selectFragment = dataMapper.getSelectFragment(column);

         query.append(", ").append(selectFragment);
      }

      // The from clause starts at the process definition table, restricted to the current
      // partition and aliased p.
      query.append(" from ")
            .append(
                  getCurrentPartitionSqlFragment(
                        getQualifiedTableName(dbDescriptor.quoteIdentifier("process_definition")),
                        "p"

                  ));

      String onFragment1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {
                  new ColumnName("oid", "p"),
                  new ColumnName("processDefinition", "pi")
            }, " = ");
      String onFragment2 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {
                  new ColumnName("model", "p"),
                  new ColumnName("model", "pi")
            }, " = ");
      // Process instances are joined on both definition oid and model, because a definition oid is
      // matched within its model here.
      query.append(" inner join ")
            .append(
                  getQualifiedTableName(dbDescriptor.quoteIdentifier("process_instance")))
            .append(" pi")
            .append(DbUtils.getAndOnFragment(onFragment1, onFragment2));

      if (isAddingTotalActiveTimeColumn())
      {
         query.append(" inner join ")
               .append(getPiActiveTimeView("piat"))
               .append(" on (pi.oid = piat.processinstance)");

         // Only parameter filters whose column id is qualified with spiat are put into the ON
         // clause of the left outer join, so filtering sub-process rows does not drop parent
         // instances that have none. getWhereString leaves those same filters out.
         String where = getParameterFilters(
               parameterValues, new IncludeAliasFilterEvaluator("spiat"), true);
         query.append(" left outer join ")
               .append(getSubPiActiveTimeView("spiat"))
               .append(" on (pi.oid = spiat.processinstance");
         if ( !StringUtils.isEmpty(where))
         {
            query.append(where);
         }
         query.append(")");
      }

      // add activity metrics joins to query
      aiCount = 0;
      for (Iterator i = new UserDefinedColumnsIterator(getGroupColumns().iterator()); i.hasNext();)
      {
         GroupColumn column = (GroupColumn) i.next();

         if (column instanceof ActivityMetricsColumn)
         {

            ActivityMetricsColumn activityMetricsColumn = (ActivityMetricsColumn) column;

            if (activityMetricsColumn.getFromActivityID() != null)
            {
               ++aiCount;

               query.append(activityMetricsColumn.getAnsiJoins(aiCount));
            }

            ++aiCount;

            query.append(activityMetricsColumn.getAnsiJoins(aiCount));
         }
      }

      List allGroupColumns = new ArrayList(getGroupColumns());
      // Prefetch columns take part in the data join loop so that their select fragments have
      // joined tables to read from.
      allGroupColumns.addAll(dataPrefetchColumns);
      // add data joins to query
      Set dataJoinedFlags = new HashSet();
      for (Iterator i = new UserDefinedColumnsIterator(allGroupColumns.iterator()); i.hasNext();)
      {
         GroupColumn column = (GroupColumn) i.next();
         if (column instanceof DataColumn)
         {
            DataColumn dataColumn = (DataColumn) column;
            String joinFragment = null;
            // With a cluster configuration, the first column of a cluster emits the cluster join
            // and marks the cluster joined; later columns of the same cluster get no fragment,
            // since the table is already joined.
            if (dataMapper.foundClusterConfig()
                  && !dataMapper.isClusterMarkedAsJoined(dataColumn))
            {
               joinFragment = dataMapper.getAnsiJoinFragment(dataColumn);
               // mark element in cluster as joined
               dataMapper.markClusterAsJoined(dataColumn);
            }

            // The column's own ANSI join is used only when no cluster fragment was made and its
            // cluster is not marked, with the OID list found under Pair(dataId, "").
            if (StringUtils.isEmpty(joinFragment)
                  && !dataMapper.isClusterMarkedAsJoined(dataColumn))
            {
               Pair dataColumnKey = new Pair(dataColumn.getDataId(), "");
               joinFragment = dataColumn.getANSIJoin(
                     (List) dataOIDListsMap.get(dataColumnKey),
                     useOuterJoins(parameterValues));
            }

            // Guards against appending the same column's join twice when it occurs more than once
            // among the iterated columns.
            if ( !dataJoinedFlags.contains(dataColumn))
            {
               dataJoinedFlags.add(dataColumn);
               query.append(joinFragment == null ? "" : joinFragment);
            }
         }
         else if (column instanceof StructDataColumn)
         {
            StructDataColumn sdColumn = (StructDataColumn) column;
            String joinFragment = null;
            if (dataMapper.foundClusterConfig()
                  && !dataMapper.isClusterMarkedAsJoined(sdColumn))
            {
               joinFragment = dataMapper.getAnsiJoinFragment(sdColumn);
               // mark element in cluster as joined
               dataMapper.markClusterAsJoined(sdColumn);
            }
            if (StringUtils.isEmpty(joinFragment)
                  && !dataMapper.isClusterMarkedAsJoined(sdColumn))
            {
               // Structured data columns look up their OID list under Pair(dataId, xpath),
               // matching how collectDataOids keyed them.
               Pair dataColumnKey = new Pair(sdColumn.getDataId(),
                     sdColumn.getXpath());
               joinFragment = sdColumn
                     .getANSIJoin(
                           (List) dataOIDListsMap.get(dataColumnKey),
                           useOuterJoins(parameterValues));
            }
            if ( !dataJoinedFlags.contains(sdColumn))
            {
               dataJoinedFlags.add(sdColumn);
               query.append(joinFragment == null ? "" : joinFragment);
            }
         }
      }

      // add joins from foreign column providers
      for (Iterator providerIterator = getColumnProvider().iterator(); providerIterator.hasNext();)
      {
         ColumnProvider provider = (ColumnProvider) providerIterator.next();
         if (provider instanceof ForeignDataDescriptor)
         {
            ForeignDataDescriptor foreignDataProvider = (ForeignDataDescriptor) provider;

            // Each foreign provider picks its own join type, so an outer join keeps process
            // instances that have no matching foreign row.
            if (foreignDataProvider.isUseOuterJoin())
            {
               query.append(" left outer join ");
            }
            else
            {
               query.append(" inner join ");
            }

            String foreignTableAlias = foreignDataProvider.getName();
            query.append(foreignDataProvider.getQualifiedTableName()).append(
                  ' ')
                  .append(foreignTableAlias);

            query.append(" on (");
            query.append(foreignTableAlias).append('.');

            // Only the third dot-separated part of the qualified foreign join column is used as
            // the column name. Example: "a.b.c" gives "c". A name with fewer than three parts
            // makes the index fail.
            String[] nameFragments = foreignDataProvider.getQualifiedForeignJoinColumnName().split(
                  "\\.");
            query.append(nameFragments[2]);

            query.append(" = ");

            // The right side of the ON condition is the join column's expression as it appears
            // elsewhere in the query: a cluster-aware data alias, another provider's column, or a
            // predefined column's table-aliased id.
            GroupColumn joinColumn = findGroupColumnByName(foreignDataProvider.getJoinColumnName());
            if (joinColumn instanceof DataColumn)
            {
               String joinSelectFragment = null;
               if (dataMapper.foundClusterConfig())
               {
                  joinSelectFragment = dataMapper.getAliasedColumn(
                        (DataColumn) joinColumn);
               }

               if (StringUtils.isEmpty(joinSelectFragment))
               {
                  joinSelectFragment = ((DataColumn) joinColumn)
                        .getAliasedColumn();
               }
               query.append(joinSelectFragment);
            }
            else if (joinColumn instanceof StructDataColumn)
            {
               String joinSelectFragment = null;
               if (dataMapper.foundClusterConfig())
               {
                  joinSelectFragment = dataMapper
                        .getAliasedColumn((StructDataColumn) joinColumn);
               }

               if (StringUtils.isEmpty(joinSelectFragment))
               {
                  joinSelectFragment = ((StructDataColumn) joinColumn)
                        .getAliasedColumn();
               }
               query.append(joinSelectFragment);
            }
            else if (joinColumn instanceof ForeignDataColumn)
            {
               ForeignDataColumn fdc = (ForeignDataColumn) joinColumn;
               nameFragments = fdc.getQualifiedForeignColumnName().split("\\.");
               query.append(fdc.getColumnProvider().getName());
               query.append(".");
               query.append(nameFragments[2]);
            }
            else if (joinColumn instanceof ModelPropertyColumn)
            {
               // Model property columns have no table column to join on, so the query cannot be
               // built when one is chosen as the join column.
               throw new IllegalArgumentException(
                     "Join on model property columns is not supported.");
            }
            else if (joinColumn.isPredefined())
            {
               DbColumnRef dbColumnRef = joinColumn.getDbColumnRef();
               if (dbColumnRef == null)
               {
                  throw new UnsupportedOperationException("Column "
                        + joinColumn.getName()
                        + " not supported as join column.");
               }

               query.append(dbColumnRef.getTableAliasedColumnId());
            }
            query.append(')');
         }
      }

      String whereClause = getWhereString(parameterValues);
      if ( !StringUtils.isEmpty(whereClause))
      {
         query.append(" where ").append(whereClause);
      }

      IColumnName startTimestampColumn = new ColumnName("startTime", "pi");
      // Rows are always ordered by instance start time, whatever grouping follows.
      query.append(" order by ").append(startTimestampColumn.getQualifiedName());

      return query.toString();
   }

   /**
    * Formats a legal Where sub-query statement for this View.
    * 
    * @param parameterValues
    *           Array containing the actual parameter values which are
    *           sent to the database. The sequence and number of array
    *           elements depends on the particular View type.
    * @return String representation of the generated Where sub-query
    *         statement.
    */
   public String getWhereString(Object[] parameterValues)
   {
      StringBuffer resultString = new StringBuffer(500);

      // A cumulated view also counts instances that started before the range, while the plain view
      // only counts instances started inside it.
      if (isCumulated())
      {
         resultString.append(getCumulationTimeSqlFragment(parameterValues));
      }
      else
      {
         resultString.append(getBaseTimeSqlFragment(parameterValues));
      }

      // Filters whose column id is qualified with these aliases are kept out of WHERE. spiat
      // filters belong to the outer join's ON clause.
      List aliases = new ArrayList();
      aliases.add("spiat");

      // Parameter filters go into WHERE only if their column id is not qualified with spiat;
      // unqualified ids pass too.
      ParametersFilterEvaluator filterEvaluator = new ExcludeAliasFilterEvaluator(
            aliases);
      resultString.append(getParameterFilters(parameterValues,
            filterEvaluator, true));

      // With the expression builder, the per-column data value filters below are skipped, and
      // activity id checks are still added.
      if (isUsingExpressionBuilder())
      {
         resultString.append(getWhereExpressionFragment(parameterValues, true));
      }

      String itemWhereString = null;
      int aiCount = 0;
      for (Iterator i = new UserDefinedColumnsIterator(getGroupColumns().iterator()); i.hasNext();)
      {
         GroupColumn column = (GroupColumn) i.next();

         if (isUsingExpressionBuilder() == false)
         {
            if (column instanceof DataColumn)
            {
               DataColumn dataColumn = (DataColumn) column;
               itemWhereString = null;
               // The cluster mapper's filter takes priority, and the column's own filter is used
               // only when the mapper gives nothing.
               if (dataMapper.foundClusterConfig())
               {
                  itemWhereString = dataMapper.getDataValueFilter(dataColumn);
               }
               if (StringUtils.isEmpty(itemWhereString))
               {
                  itemWhereString = dataColumn.getDataValueFilter(parameterValues);
               }
               if ( !StringUtils.isEmpty(itemWhereString))
               {
                  resultString.append(" and ");
                  resultString.append(itemWhereString);
               }
            }
            else if (column instanceof StructDataColumn)
            {
               StructDataColumn sdColumn = (StructDataColumn) column;
               itemWhereString = null;
               if (dataMapper.foundClusterConfig())
               {
                  itemWhereString = dataMapper.getDataValueFilter(sdColumn);
               }
               if (StringUtils.isEmpty(itemWhereString))
               {
                  itemWhereString = sdColumn.getDataValueFilter(parameterValues);
               }
               if ( !StringUtils.isEmpty(itemWhereString))
               {
                  resultString.append(" and ");
                  resultString.append(itemWhereString);
               }
            }
            else if (column instanceof ForeignDataColumn)
            {
               ForeignDataColumn dataColumn = (ForeignDataColumn) column;
               itemWhereString = dataColumn.getDataValueFilter(parameterValues);
               if ( !StringUtils.isEmpty(itemWhereString))
               {
                  resultString.append(" and ");
                  resultString.append(itemWhereString);
               }
            }
         }

         if (column instanceof ActivityMetricsColumn)
         {
            ActivityMetricsColumn activityMetricsColumn = (ActivityMetricsColumn) column;

            // Fixes each aN alias to the configured activity id, using the same numbering as the
            // select and join loops; ids are quoted as SQL string literals after quote doubling.
            if (activityMetricsColumn.getFromActivityID() != null)
            {
               resultString.append(" and ");

               ++aiCount;

               resultString.append("a");
               resultString.append(aiCount);
               resultString.append(".id = '");
               resultString.append(toSqlStringContent(activityMetricsColumn.getFromActivityID()));
               resultString.append("'");
            }

            resultString.append(" and ");

            ++aiCount;

            resultString.append(" a");
            resultString.append(aiCount);
            resultString.append(".id = '");
            resultString.append(toSqlStringContent(activityMetricsColumn.getToActivityID()));
            resultString.append("'");
         }
      }

      return resultString.toString();
   }

   public boolean canUseExpressionBuilder()
   {
      return true;
   }

   /**
    * @param worktimeCalculator
    *           The worktimeCalculator to set.
    */
   public void setWorktimeCalculator(IWorktimeCalculator worktimeCalculator)
   {
      this.worktimeCalculator = worktimeCalculator;
   }

   /**
    * Checks whether the specified value lies within the range given by the
    * pattern. The pattern is either "%" (matches everything), a single lower
    * bound, or "lower,upper"; an empty or "%" bound means unbounded. If the
    * pattern cannot be evaluated, <code>true</code> is returned.
    * 
    * @param valueInSeconds
    *           the duration in seconds to be checked against the pattern.
    * @param pattern
    *           the input pattern.
    * @return boolean result.
    */
   protected static boolean matchValueInSecondsToPattern(Long valueInSeconds,
         String pattern)
   {
      // A null pattern fails at trim before the try block, so callers must pass a non-null
      // pattern.
      boolean result = true;

      if (pattern.trim().equals("%"))
      {
         result = true;
      }
      else
      {
         // String.split drops trailing empty strings, so "60," yields one part and means at least
         // 60; ",120" yields two parts and its empty first part means no lower bound.
         String[] patternStringFragments = pattern.split(",");

         long min = Long.MIN_VALUE;
         long max = Long.MAX_VALUE;

         try
         {
            // A pattern of only commas splits into nothing, leaving both bounds open, so every
            // value matches.
            if (patternStringFragments.length == 0)
            {
            }
            else
            if (patternStringFragments.length == 1)
            {
               patternStringFragments[0] = reformatPatternPart(
                     patternStringFragments[0], min);
               min = Math.max(min, Long.parseLong(patternStringFragments[0]));
            }
            else
            if (patternStringFragments.length >= 2)
            {
               patternStringFragments[0] = reformatPatternPart(
                     patternStringFragments[0], min);
               patternStringFragments[1] = reformatPatternPart(
                     patternStringFragments[1], max);

               min = Math.max(min, Long.parseLong(patternStringFragments[0]));
               max = Math.min(max, Long.parseLong(patternStringFragments[1]));
            }

            // Both bounds are inclusive. Example: pattern "60,120" with 120 gives true, and with
            // 121 gives false.
            result = (valueInSeconds.longValue() >= min)
                  && (valueInSeconds.longValue() <= max);
         }
         catch (RuntimeException x)
         {
            result = true;
            log.error(MessageFormat.format(
                  "Cannot evaluate pattern: {0}. Returning {1}", new Object[] {
                        pattern, new Boolean(result)}));
         }
      }

      return result;
   }

   /**
    * Grouping is turned off so that a formatted millisecond literal contains no separators that
    * would break the SQL.
    */
   private static NumberFormat createNongroupingNumberFormat()
   {
      NumberFormat numberFormat = NumberFormat.getInstance();
      numberFormat.setGroupingUsed(false);

      return numberFormat;
   }

   /**
    * Doubles single quotes for use inside a quoted SQL literal, so "O'Neil" becomes "O''Neil";
    * null stays null.
    */
   private static String toSqlStringContent(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Trims the part and turns an empty part or "%" into the given default bound as a decimal
    * string, so the caller's parseLong always gets a number.
    */
   private static String reformatPatternPart(String strValue, long defaultLong)
   {
      strValue = strValue.trim();

      if (strValue.length() == 0 || strValue.equals("%"))
      {
         strValue = new Long(defaultLong).toString();
      }

      return strValue;
   }

   /**
    * Accepts a parameter only when its column id has at least two dot-separated tokens and the
    * first token is one of the aliases. Example: "spiat.sub_pd_id" passes for alias spiat, and
    * "state" does not.
    */
   private static class IncludeAliasFilterEvaluator implements ParametersFilterEvaluator
   {

      List aliases;

      public IncludeAliasFilterEvaluator(String alias)
      {
         this(new String[] {alias});
      }

      public IncludeAliasFilterEvaluator(String[] aliases)
      {
         this(Arrays.asList(aliases));
      }

      public IncludeAliasFilterEvaluator(List aliases)
      {
         this.aliases = aliases;
      }

      public boolean applyFilter(Parameter parameter)
      {
         boolean result;

         if ( !StringUtils.isEmpty(parameter.getColumnID()))
         {
            Tokenizer columnIdInfo = new Tokenizer(parameter.getColumnID(),
                  "\\.");
            if (columnIdInfo.size() == 1)
            {
               result = false;
            }
            else
            {
               result = aliases.contains(columnIdInfo.getToken(0));
            }
         }
         else
         {
            result = false;
         }

         return result;
      }
   }

   /**
    * The exact inverse of the include rule, so unqualified and empty column ids are accepted here.
    */
   private static class ExcludeAliasFilterEvaluator extends IncludeAliasFilterEvaluator
   {

      public ExcludeAliasFilterEvaluator(List aliases)
      {
         super(aliases);
      }

      public ExcludeAliasFilterEvaluator(String alias)
      {
         super(alias);
      }

      public ExcludeAliasFilterEvaluator(String[] aliases)
      {
         super(aliases);
      }

      public boolean applyFilter(Parameter parameter)
      {
         return !super.applyFilter(parameter);
      }
   }

   /**
    * Gives each root process instance the total time its hierarchy spent in activity-history rows
    * with state 1, either from a prepared table named by SqlUtils or from an inline grouped
    * subquery.
    */
   private String getPiActiveTimeView(String alias)
   {
      StringBuffer buffer = new StringBuffer(300);
      String mqtForSubQuery = ag.carnot.reporting.utils.SqlUtils.getMqtForSubQuery(this,
            "PiActiveTime");
      if ( !StringUtils.isEmpty(mqtForSubQuery))
      {
         buffer.append(mqtForSubQuery);
      }
      else
      {
         NumberFormat numberFormat = createNongroupingNumberFormat();
         // An open interval, with untilTimestamp equal to 0, is measured up to the current time
         // taken when the SQL is built. Example: from 1000 with untilTimestamp 0 at build time
         // 5000 counts 4000 ms.
         String millisInsteadNull = MessageFormat.format(
               "case when {0} = 0 then {1} - {2} else {0} - {2} end",
               new Object[] {aihField("untilTimestamp"),
                     numberFormat.format(new Date().getTime()),
                     aihField("fromTimestamp")});
         buffer.append('(');
         buffer.append("SELECT ")
               .append(pihField("processInstance"))
               .append(", ")
               .append(" SUM(")
               .append(millisInsteadNull)
               .append(") active_time_in_ms ")
               .append("  FROM ")
               .append(getQualifiedTableName("procinst_hierarchy"))
               .append(" ")
               .append("pih")
               .append(" INNER JOIN ")
               .append(getQualifiedTableName("act_inst_history"))
               .append(" ")
               .append("aih")
               .append(" ON (")
               .append(pihField("subProcessInstance"))
               .append(" = ")
               .append(aihField("processInstance"))
               .append(") ")
               .append(" WHERE ")
               .append(aihField("state"))
               .append(" = 1")
               .append(" GROUP BY ")
               .append(pihField("processInstance"));
         buffer.append(')');
      }
      if ( !StringUtils.isEmpty(alias))
      {
         buffer.append(" ").append(alias).append(" ");
      }
      return buffer.toString();
   }

   /**
    * Lists, for each activity instance that started a sub-process, that sub-process's oid,
    * definition id, start and termination times and its own active time, which is taken from a
    * nested copy of the piat subquery.
    */
   private String getSubPiActiveTimeView(String alias)
   {
      StringBuffer sb = new StringBuffer(300);

      String mqtForSubQuery = ag.carnot.reporting.utils.SqlUtils.getMqtForSubQuery(
            this,
            "SubPiActiveTime");
      if ( !StringUtils.isEmpty(mqtForSubQuery))
      {
         sb.append(mqtForSubQuery);
      }
      else
      {
         sb.append('(');
         sb.append("SELECT ")
               .append(" ai.processinstance, ai.OID ai_oid, ")
               .append(" pd.ID sub_pd_id, ")
               .append(" pin.OID sub_pi_oid, ")
               .append(" pin.STARTTIME sub_pi_starttime, ")
               .append(" pin.TERMINATIONTIME sub_pi_termtime, ")
               .append(" piat.ACTIVE_TIME_IN_MS sub_active_time_in_ms ")
               .append("FROM ")
               .append(getQualifiedTableName("activity_instance ai"))
               .append(" ")
               .append("INNER JOIN ")
               .append(getQualifiedTableName("process_instance pin"))
               .append(" ON (ai.OID = pin.STARTINGACTIVITYINSTANCE) ")
               .append(" INNER JOIN ")
               .append(getQualifiedTableName("process_definition pd"))
               .append(
                     " ON (pin.PROCESSDEFINITION = pd.OID and pin.MODEL = pd.MODEL) ")
               .append(" INNER JOIN ")
               .append(getPiActiveTimeView("piat"))
               .append(" ON (pin.OID = piat.PROCESSINSTANCE)");

         sb.append(')');
      }
      // The alias is appended with surrounding spaces so the text can be placed directly before
      // the ON keyword.
      if ( !StringUtils.isEmpty(alias))
      {
         sb.append(" ").append(alias).append(" ");
      }
      return sb.toString();
   }
}
