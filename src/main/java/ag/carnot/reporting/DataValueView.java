/*
 * Builds and runs the "DataValue" report, which lists each data value of process instances whose
 * start time falls between the StartDate and EndDate parameters. getQueryString must run first. It
 * sets initLoginData, authorizationContext, authPredicate and, when prefetch hints exist,
 * dataMapper, and evaluateResultSet reads all of these. The SQL joins data definitions with scalar
 * values, process instances and process definitions, plus optional structured data and structured
 * values, and appends one column per prefetch hint for authorization. evaluateResultSet checks
 * permission per row and turns kept rows into five-column arrays. Rows with type key 11 are
 * recorded in substitutionTable, which postProcessResults applies and then empties.
 */
package ag.carnot.reporting;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;
import ag.carnot.db.FieldRef;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.cluster.Data2ClusterMapper;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DataValueSubstitutionTable;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.workflow.query.DataPrefetchHint;
import ag.carnot.workflow.query.FilterAndTerm;
import ag.carnot.workflow.query.ProcessInstanceQuery;
import ag.carnot.workflow.runtime.utils.AbstractAuthorization2Predicate;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;
import ag.carnot.workflow.runtime.utils.ExecutionPermission;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataValueView extends View
{
   private static Logger log = LogUtils.getLogger(DataValueView.class);

   /**
    * These positions must follow the order of the select list built in getQueryString. Prefetch
    * select fragments are appended after position 17, so they start at 18.
    */
   private static final int DATA_ID_RS_IDX = 1;
   private static final int DATA_NAME_RS_IDX = 2;
   private static final int DATA_DESCR_RS_IDX = 3;
   private static final int DV_TYPE_KEY_RS_IDX = 4;
   private static final int DV_STRING_VAL_RS_IDX = 5;
   private static final int DV_NUM_VAL_RS_IDX = 6;
   private static final int DV_OID_RS_IDX = 7;
   /**
    * Indices 8 to 13 come from the left outer joins with structured data. They are SQL NULL for
    * scalar data that has no structured entry.
    */
   private static final int STRUCT_DV_TYPE_KEY_RS_IDX = 8;
   private static final int STRUCT_DV_STRING_VAL_RS_IDX = 9;
   private static final int STRUCT_DV_NUM_VAL_RS_IDX = 10;
   private static final int STRUCT_DV_OID_RS_IDX = 11;
   private static final int STRUCT_DATA_OID_RS_IDX = 12;
   private static final int STRUCT_DATA_XPATH_RS_IDX = 13;
   private static final int DATA_MODEL_RS_IDX = 14;
   private static final int SCOPE_PROCESS_RS_IDX = 15;
   private static final int DATA_OID_RS_IDX = 16;
   private static final int DATA_PI_RS_IDX = 17;

   /**
    * Shared between evaluateResultSet and postProcessResults. It is filled with row index, column
    * 4, value oid and source table for each substitutable value, then consumed and cleared after
    * the results are post-processed.
    */
   private DataValueSubstitutionTable substitutionTable = new DataValueSubstitutionTable();

   public DataValueView()
   {
      super("DataValue");
      
      // The qualified name of dd.id is passed as the filter column of the DataID parameter, and
      // pd.id serves the same role for ProcessID.
      IColumnName dId = new ColumnName("id", "dd");
      
      IColumnName pId = new ColumnName("id", "pd");

      // param name, type, optional flag, default value filters
      addParameter("DataID", String.class, false, Parameter.STRING_DEFAULT_VALUE, dId.getQualifiedName());
      addParameter("ProcessID", String.class, false, Parameter.STRING_DEFAULT_VALUE, pId.getQualifiedName());
      // StartDate and EndDate have no filter column. getQueryString reads them directly as
      // parameters[2] and [3], which matches the order in which they are added here.
      ReportingTimestampRange timestampRange = new ReportingTimestampRange();
      addParameter("StartDate", Timestamp.class, false, timestampRange.getSqlStartTimestamp().toString(), null);
      addParameter("EndDate", Timestamp.class, false, timestampRange.getSqlEndTimestamp().toString(), null);
   }

   /**
    * The five group columns line up with the five slots of each row array built in
    * evaluateResultSet: ID, Name, Description, Type and Value.
    */
   protected void createDefaultFields()
   {
      addGroupColumn(new GroupColumn(this, "ID", String.class));
      addGroupColumn(new GroupColumn(this, "Name", String.class));
      addGroupColumn(new GroupColumn(this, "Description", String.class));
      addGroupColumn(new GroupColumn(this, "Type", String.class));
      addGroupColumn(new GroupColumn(this, "Value", String.class));
   }

   /**
    * Left empty because every parameter of this view is registered in the constructor.
    */
   protected void createDefaultParameters()
   {
   }

   public String getReportType()
   {
      return "DataValue";
   }

   /**
    * The result depends on state set here as a side effect. The authorization fields and
    * dataMapper assigned below are read later by evaluateResultSet and by the join loop of this
    * method.
    */
   public String getQueryString(Object[] parameters) throws ProcessDatabaseQueryException
   {
      List<DataPrefetchHint> dataPrefetchHints = new ArrayList<DataPrefetchHint>();
      List<IDataPrefetchColumn> dataPrefetchColumns = new ArrayList<IDataPrefetchColumn>();
      
      // This one flag decides whether authorization prefetch columns are built here and whether
      // evaluateResultSet checks permission per row.
      initLoginData = initLoginData();
      if(initLoginData)
      {
         // The context identifies evaluateResultSet by name and parameter types. That method
         // carries the ExecutionPermission annotation.
         this.authorizationContext = AuthorizationContext.create(DataValueView.class, "evaluateResultSet", new Class[] { List.class, ResultSet.class, Object[].class });
         this.authPredicate = new AbstractAuthorization2Predicate(this.authorizationContext){};         

         // The process instance query is only a carrier. The predicate adds its prefetch hints as
         // filter parts, and those parts are read back in the loop below.
         ProcessInstanceQuery processQuery = ProcessInstanceQuery.findAll();
         authPredicate.addPrefetchDataHints(processQuery);
         FilterAndTerm filters = processQuery.getFilter();         

         for (Object filter : filters.getParts())
         {
            if (filter instanceof DataPrefetchHint)
            {
               DataPrefetchHint dataPrefetchHint = (DataPrefetchHint) filter;
               dataPrefetchHints.add(dataPrefetchHint);

               // A hint with an attribute name becomes a structured column that reads that
               // attribute of the data. A hint without one becomes a plain data column.
               if (StringUtils.isNotEmpty(dataPrefetchHint.getAttributeName()))
               {
                  StructDataPrefetchColumn dataColumn = new StructDataPrefetchColumn(
                        this, null, String.class, dataPrefetchHint.getAttributeName());
                  dataColumn.setColumnProvider(new StructDataDescriptor(
                        this, null, dataPrefetchHint.getDataID()));

                  dataPrefetchColumns.add(dataColumn);
               }
               else
               {
                  dataPrefetchColumns.add(new DataPrefetchColumn(
                        this, 
                        null, String.class, 
                        dataPrefetchHint.getDataID()));
               }
            }
         }
         
         List<FieldRef> fieldRefs = new ArrayList<FieldRef>();
         
         fieldRefs.add(null);
         authPredicate.setSelectionExtension(
               dataPrefetchColumns.size()*(-2), fieldRefs);
      }
   
      
      // Keys are (data id, xpath) pairs, and scalar data uses an empty xpath, as in the lookups in
      // the join loop. The map stays empty when there are no prefetch columns.
      Map<Pair<String, String>, List<Long>> dataOIDListsMap = new HashMap<Pair<String, String>, List<Long>>();
      if (!dataPrefetchColumns.isEmpty())
      {
         try
         {
            // collectDataOids runs SQL, so its failure is logged and rethrown as
            // ProcessDatabaseQueryException. dataMapper is only created here, and the select and
            // join loops touch it only when the prefetch list is non-empty.
            dataOIDListsMap = collectDataOids(dataPrefetchColumns);
            this.dataMapper = new Data2ClusterMapper(this, dataPrefetchColumns, parameters, true, dataOIDListsMap);
         }
         catch (SQLException e)
         {
            log.error(e.getMessage(), e);
            throw new ProcessDatabaseQueryException(e);
         }
      }
      
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();

      // The order of these seventeen columns must match the *_RS_IDX constants, because
      // evaluateResultSet reads the result set by position.
      String selectList = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]
            {
              new ColumnName("id", "dd"), 
              new ColumnName("name", "dd"), 
              new ColumnName("description", "dd"), 
              new ColumnName("type_key", "dv"), 
              new ColumnName("string_value", "dv"), 
              new ColumnName("number_value", "dv"),
              new ColumnName("oid", "dv"), 
              
              new ColumnName("type_key", "sdv"), 
              new ColumnName("string_value", "sdv"), 
              new ColumnName("number_value", "sdv"),
              new ColumnName("oid", "sdv"), 
              new ColumnName("oid", "sd"), 
              new ColumnName("xpath", "sd"), 
              new ColumnName("model", "dv"),
              new ColumnName("scopeProcessInstance", "pi"),
              // for authorization constructs
              new ColumnName("oid", "dd"),
              new ColumnName("processInstance", "dv")
            });

      StringBuffer buffer = new StringBuffer(500);
      buffer.append("select distinct ").append(selectList);
      // Prefetch fragments follow the seventeen fixed columns, so they occupy result set positions
      // 18 and up, one or more per prefetch column.
      for(IDataPrefetchColumn dataColumn : dataPrefetchColumns)
      {
         String selectFragment = dataMapper.getSelectFragment(dataColumn);
         buffer.append(", ").append(selectFragment);
      }

      // The data table is wrapped by the current partition fragment and aliased dd, the alias
      // every later join refers to.
      buffer.append(" from ").append(getCurrentPartitionSqlFragment(getQualifiedTableName("data"), "dd"));

      // inner join with data values
      String onFrag1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("oid", "dd"),
               new ColumnName("data", "dv")}, " = ");
      
      String onFrag2 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("model", "dd"),
               new ColumnName("model", "dv")}, " = ");
      // Each data value is matched to its definition by both data oid and model, so definitions
      // from other models never pair with it.
      buffer.append(" inner join ")
         .append(getQualifiedTableName("data_value")).append(' ').append("dv")
         .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));
      
      // inner join with process instances
      onFrag1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("processInstance", "dv"),
               new ColumnName("scopeProcessInstance", "pi")}, " = ");
      // Values are tied to process instances through scopeProcessInstance, and the start time
      // filter in the where clause is applied to that table.
      buffer.append(" inner join ")
         .append(getQualifiedTableName("process_instance")).append(' ').append("pi")
         .append(DbUtils.getOnFragment(onFrag1));

      // left outer join with structured data
      onFrag1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("oid", "dd"),
               new ColumnName("data", "sd")}, " = ");
      
      onFrag2 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("model", "dd"),
               new ColumnName("model", "sd")}, " = ");

      // The outer joins keep rows for scalar data, which has no structured entry; their sd and sdv
      // columns come back as NULL.
      buffer.append(" left outer join ")
         .append(getQualifiedTableName("structured_data")).append(' ').append("sd")
         .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));
   
      // left outer join with structured data values
      onFrag1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("oid", "sd"),
               new ColumnName("xpath", "sdv")
            }, " = ");
      onFrag2 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("processInstance", "sdv"),
               new ColumnName("scopeProcessInstance", "pi")
            }, " = ");
      
      buffer.append(" left outer join ")
         .append(getQualifiedTableName("structured_data_value")).append(' ').append("sdv")
         .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));
      // inner join with processDefinitions
      onFrag1= DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("processDefinition", "pi"),
               new ColumnName("oid", "pd")}, " = ");
      onFrag2= DbUtils.getColumnList(dbDescriptor,
            new IColumnName[]{
               new ColumnName("model", "pi"),
               new ColumnName("model", "pd")}, " = ");
      // The process definition join supplies pd.id, the column the ProcessID parameter filters on.
      buffer.append(" inner join ")
         .append(getQualifiedTableName("process_definition")).append(' ').append("pd")
         .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));
      
      // Each prefetch column gets its cluster join when a cluster configuration exists and its
      // cluster is not joined yet. Otherwise it gets its own ANSI join built from its oid list.
      // For example, if two columns share one cluster, the first appends the cluster join and
      // marks it. The second then finds the cluster marked, so it appends nothing.
      for(IDataPrefetchColumn groupColumn : dataPrefetchColumns)
      {
         if (groupColumn instanceof DataColumn)
         {
            DataColumn dataColumn = (DataColumn)groupColumn;
            String ansiJoinFragment = null;
            if (dataMapper.foundClusterConfig() && !dataMapper.isClusterMarkedAsJoined(dataColumn))
            {
              ansiJoinFragment = dataMapper.getAnsiJoinFragment(dataColumn);
              dataMapper.markClusterAsJoined(dataColumn);                  
            }

            if(StringUtils.isEmpty(ansiJoinFragment) && !dataMapper.isClusterMarkedAsJoined(dataColumn))
            {
               // Scalar data is looked up with an empty xpath, the same key shape collectDataOids
               // is expected to produce for scalar entries.
               Pair dataId = new Pair(dataColumn.getDataId(), "");
               ansiJoinFragment = dataColumn.getANSIJoin(dataOIDListsMap.get(dataId), true);
            }
            buffer.append(ansiJoinFragment == null ? "" : ansiJoinFragment);
         }
         else if (groupColumn instanceof StructDataColumn)
         {
            StructDataColumn sdColumn = (StructDataColumn)groupColumn;
            String ansiJoinFragment = null;
            if (dataMapper.foundClusterConfig() && !dataMapper.isClusterMarkedAsJoined(sdColumn))
            {
              ansiJoinFragment = dataMapper.getAnsiJoinFragment(sdColumn);
              dataMapper.markClusterAsJoined(sdColumn);                  
            }

            if(StringUtils.isEmpty(ansiJoinFragment) && !dataMapper.isClusterMarkedAsJoined(sdColumn))
            {
               // Structured columns are looked up by data id together with their xpath.
               Pair qualifiedXPath = new Pair(sdColumn.getDataId(), sdColumn.getXpath());               
               ansiJoinFragment = sdColumn.getANSIJoin(dataOIDListsMap.get(qualifiedXPath), true);
            }
            buffer.append(ansiJoinFragment == null ? "" : ansiJoinFragment);
         }
      }

      // add the relevant constraints
      buffer.append(" where ");
      // Each date string is expanded to the first or last moment of its day. The bounds are
      // written as epoch milliseconds from getTime(), so a range with the same day at both ends
      // still covers that whole day.
      String startTime = piField("startTime");
      buffer.append(' ').append(startTime).append(" >= ")
         .append(Timestamp.valueOf(ViewUtils.expandToBeginOfDay((String)parameters[2])).getTime());
      
      buffer.append(" and ").append(startTime).append(" <= ")
         .append(Timestamp.valueOf(ViewUtils.expandToEndOfDay((String)parameters[3])).getTime());      

      // sdv join only for non-scalar data.
      buffer.append(" and (").append(sdField("oid")).append(" IS NULL ")  // scalar
            .append(" or (").append(sdField("oid")).append(" IS NOT NULL ").append(" and ")  // struct
                  .append(sdvField("type_key")).append(" IS NOT NULL ").append("))");

      // add the parameter constraints
      String parameterFilters = getParameterFilters(parameters);
      // Parameter filters from the base view are appended unchanged, and only when non-empty.
      if(! StringUtils.isEmpty(parameterFilters))
      {
         buffer.append(parameterFilters);
      }
      
      return buffer.toString();
   }
   
   /**
    * Declares the permission that Authorization2 checks through the context created in
    * getQueryString: reading data values, scoped per data, granted to all by default.
    */
   @ExecutionPermission(
         id = ExecutionPermission.Id.readDataValues,
         scope = ExecutionPermission.Scope.data,
         defaults = ExecutionPermission.Default.ALL
   )   
   public Object[][] evaluateResultSet(List deployedModels, ResultSet resultset, Object[] parameters)
   {
      LogUtils.enterInternal(log, "evaluateResultSet()");

      boolean canFetchData = true;
      try
      {
         List rows = new ArrayList();

         int rowIndex = -1;
         while (resultset.next())
         {
            // The predicate reads the prefetch columns of the current row before the context is
            // set to this row's process instance, model and data oid. canFetchData is recomputed
            // for every row. Without login data it stays true, so every row is evaluated.
            if(initLoginData)
            {
               authPredicate.accept(resultset);
               long modelOid = resultset.getLong(DATA_MODEL_RS_IDX);
               long dataRtOid = resultset.getLong(DATA_OID_RS_IDX);
               long processOid = resultset.getLong(DATA_PI_RS_IDX);
               
               authorizationContext.setData(processOid, modelOid, dataRtOid);
               canFetchData = Authorization2.hasPermission(authorizationContext);
            }
            
            if (canFetchData)
            {
               Object[] row = new Object[5];
               row[0] = resultset.getString(DATA_ID_RS_IDX);
               row[1] = resultset.getString(DATA_NAME_RS_IDX);
               row[2] = resultset.getString(DATA_DESCR_RS_IDX);
               // The value itself is discarded. The call exists only so that wasNull can tell
               // whether the structured data join matched.
               resultset.getLong(STRUCT_DATA_OID_RS_IDX);

               // a structured data oid is present => the value is a struct attribute
               boolean structData = !resultset.wasNull();
   
               // Structured rows take type, string value and number value from the sdv columns,
               // and scalar rows take them from the dv columns.
               int type = structData ? resultset.getInt(STRUCT_DV_TYPE_KEY_RS_IDX) : resultset.getInt(DV_TYPE_KEY_RS_IDX);
               String stringValue = structData ? resultset.getString(STRUCT_DV_STRING_VAL_RS_IDX) : resultset.getString(DV_STRING_VAL_RS_IDX);
               long longValue = structData ? resultset.getLong(STRUCT_DV_NUM_VAL_RS_IDX) : resultset.getLong(DV_NUM_VAL_RS_IDX);
   
               // we have a potentially substitutable primitive
               if(!structData || (structData && (-1 != type)))
               {
                  rowIndex++;
   
                  Object[] values = DataColumn.determineValue(type, stringValue,
                     longValue);
                  String xpath = resultset.getString(STRUCT_DATA_XPATH_RS_IDX);
                  if (structData && !StringUtils.isEmpty(xpath))
                  {
                     // Structured values are told apart by suffixing the ID. For example, data
                     // "Order" with xpath "amount" shows as "Order_amount".
                     row[0] = row[0] + "_" + xpath;
                  }
                  // determineValue returns the type label in slot 0 and the value in slot 1. The
                  // value is stored as a string, or as null when absent.
                  row[3] = values[0];
                  row[4] = values[1] != null ? values[1].toString() : null;
   
                  // remember substitutable primitives
                  if ((type == 11) && !isCumulated()) // TODO replace literal by
                  // constant
                  {
                     String dataType;
                     long oid;
                     if (structData)
                     {
                        dataType = "structured_data_value"; // TODO replace
                        // literal by
                        // constant
                        oid = resultset.getLong(STRUCT_DV_OID_RS_IDX);
                     }
                     else
                     {
                        dataType = "data_value";
                        oid = resultset.getLong(DV_OID_RS_IDX);
                     }
                     substitutionTable.addColumn(rowIndex, 4, oid, dataType);
                  }
                  rows.add(row);
               }
            }
         }
         LogUtils.enterInternal(log, "evaluateResultSet()");
         // The collected rows are converted to the two-dimensional result array that
         // postProcessResults later receives.
         return convertRowsToRowSet(rows);
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Replaces the recorded values in results using the given connection. The finally block empties
    * the table even when substitution fails, so entries from one run never apply to the next.
    */
   public Object[][] postProcessResults(Object[][] results, Connection connection, Object[] parameters)
   {
      try
      {
         results = substitutionTable.substitute(results, connection, getDefaultSchemaName(), parameters);
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         substitutionTable.clear();
      }
      return results;
   }
}
