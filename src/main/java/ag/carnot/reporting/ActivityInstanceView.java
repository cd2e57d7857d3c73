/*
 * Builds and evaluates an activity-instance report. The constructor registers the filter
 * parameters, and createDefaultFields declares the output columns. getQueryString assembles SQL
 * that joins activity, process definition, activity instance and process instance rows, plus
 * optional prefetched-data joins. evaluateResultSet turns each returned row into a report row,
 * dropping rows the caller may not see, and either collects the rows or feeds them to a cumulation
 * aspect. getQueryString sets initLoginData, authorizationContext, authPredicate and dataMapper,
 * and evaluateResultSet reads them, so the query must be built on the same instance before its
 * result set is evaluated.
 */
package ag.carnot.reporting;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;
import ag.carnot.db.FieldRef;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.cluster.Data2ClusterMapper;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.reporting.worktime.IWorktimeCalculator;
import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.query.ActivityInstanceQuery;
import ag.carnot.workflow.query.DataPrefetchHint;
import ag.carnot.workflow.query.FilterAndTerm;
import ag.carnot.workflow.query.ProcessInstanceQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.AbstractAuthorization2Predicate;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityInstanceView extends View {
	private static Logger log = LogUtils.getLogger(View.class);
	
	/**
	 * Used by evaluateResultSet to fill the worktime column; it has no default, so
	 * setWorktimeCalculator must be called before any result set is evaluated.
	 */
	private IWorktimeCalculator worktimeCalculator;

	/**
	 * Registration order gives parameter positions 0 to 7; later code reads StartDate and EndDate
	 * as parameters[6] and [7], so inserting a parameter before them shifts those indices.
	 */
	public ActivityInstanceView() {
		super("ActivityInstance");
		
		IColumnName pId = new ColumnName("id", "pd");
		IColumnName piOid = new ColumnName("oid", "pi");
		IColumnName piState = new ColumnName("state", "pi");
		IColumnName aId = new ColumnName("id", "ad");
		IColumnName aiOid = new ColumnName("oid", "ai");
		IColumnName aiState = new ColumnName("state", "ai");
		
		addParameter("ProcessDefinitionID", String.class, false, Parameter.STRING_DEFAULT_VALUE,  pId.getQualifiedName());
		addParameter("ProcessInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE,  piOid.getQualifiedName());
		addParameter("ProcessInstanceState", Integer.class, false, "2", piState.getQualifiedName());
		addParameter("ActivityID", String.class, false, Parameter.STRING_DEFAULT_VALUE,  aId.getQualifiedName());
		addParameter("ActivityInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE,  aiOid.getQualifiedName());
		addParameter("ActivityInstanceState", Integer.class, false, "2", aiState.getQualifiedName());
		ReportingTimestampRange timestampRange = new ReportingTimestampRange();
		// The date parameters carry no column name; getQueryString applies them itself as an
		// inclusive range on the activity instance start time.
		addParameter("StartDate", Timestamp.class, false, timestampRange.getSqlStartTimestamp().toString(), null);
		addParameter("EndDate", Timestamp.class, false, timestampRange.getSqlEndTimestamp().toString(), null);
	}

	/**
	 * Declaration order fixes leaf-column positions: the six group columns take 0 to 5, then
	 * either IntervalTimestamp and Volume (6, 7) when cumulated, or OID through EndTimestamp (6 to
	 * 12) when not, followed by duration and worktime.
	 */
	protected void createDefaultFields() {
		addGroupColumn(createPredefinedColumn("ID", String.class,
				false, new DbColumnRef("id", "activity", "activity")));
		addGroupColumn(createPredefinedColumn("Name", String.class,
				false, new DbColumnRef("name", "activity", "activity")));
		addGroupColumn(createPredefinedColumn("Description", String.class,
				false, new DbColumnRef("description", "activity", "activity")));
		addGroupColumn(createPredefinedColumn("ProcessID", String.class,
				false, new DbColumnRef("id", "process_definition", "process_definition")));
		addGroupColumn(createPredefinedColumn("ProcessName", String.class,
				false, new DbColumnRef("name", "process_definition", "process_definition")));
		addGroupColumn(createPredefinedColumn("ProcessDescription", String.class,
				false, new DbColumnRef("description", "process_definition", "process_definition")));
		addGroupColumnCumulated(createPredefinedColumn("IntervalTimestamp", Timestamp.class,
				false));
		addGroupColumnCumulated(createPredefinedColumn("Volume", Integer.class, false));
		addGroupColumnUncumulated(createPredefinedColumn("OID", Long.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("State", Integer.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("ProcessInstanceOID", Long.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("WorklistPerformerOID", Long.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("UserPerformerOID", Long.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("StartTimestamp", Timestamp.class,
				false));
		addGroupColumnUncumulated(createPredefinedColumn("EndTimestamp", Timestamp.class,
				false));
		addGroupColumn(createPredefinedColumn("ActivityDuration", Long.class,
				true));
		addGroupColumn(createPredefinedColumn("ActivityWorktime", Long.class,
				true));
	}

	/**
	 * StartTimestamp is at position 11 once the cumulated-only columns are skipped, matching
	 * row[11] in evaluateResultSet.
	 */
	protected int getUncumulatedTimestampColumnIndex() {
		return 11;
	}

	/**
	 * IntervalTimestamp follows the six common group columns, giving position 6 in the cumulated
	 * layout.
	 */
	protected int getCumulatedTimestampColumnIndex() {
		return 6;
	}

	/**
	 * Volume directly follows IntervalTimestamp, at position 7.
	 */
	protected int getCumulatedVolumeColumnIndex() {
		return 7;
	}
	

    public IWorktimeCalculator getWorktimeCalculator()
    {
        return worktimeCalculator;
    }
    
    public void setWorktimeCalculator(IWorktimeCalculator worktimeCalculator)
    {
        this.worktimeCalculator = worktimeCalculator;
    }
    
    public String getReportType()
    {
    	return "ActivityInstance";    	
    }

	public boolean canBeCumulated() {
		return true;
	}

	/**
	 * Returns a SELECT whose first 19 columns have fixed positions that evaluateResultSet reads by
	 * index, followed by one fragment per prefetched data column. Rows are restricted to the
	 * StartDate/EndDate day range plus any parameter filters, and ordered by start time.
	 */
	public String getQueryString(Object[] parameters)
			throws ProcessDatabaseQueryException {
		
		// build data prefetch hints and prefetchColumns
		List dataPrefetchHints = new ArrayList();
		List dataPrefetchColumns = new ArrayList();
		// Kept in a field because evaluateResultSet uses it to decide whether to run the per-row
		// permission check.
		initLoginData = initLoginData();
		if (initLoginData) {
			// Permissions are evaluated as for QueryService.getAllActivityInstances with an
			// ActivityInstanceQuery argument.
			authorizationContext = AuthorizationContext.create(
					QueryService.class, "getAllActivityInstances",
					new Class[] {ActivityInstanceQuery.class});
			authPredicate = new AbstractAuthorization2Predicate(authorizationContext) {
			};
			
			// The query serves only as a carrier: the predicate adds its data prefetch hints to
			// its filter, and the loop below pulls them back out as hints and columns.
			ProcessInstanceQuery processQuery = ProcessInstanceQuery.findAll();
			authPredicate.addPrefetchDataHints(processQuery);
			FilterAndTerm filters = processQuery.getFilter();
			for (Iterator i = filters.getParts().iterator(); i.hasNext(); ) {
				Object filter = i.next();
				if (filter instanceof DataPrefetchHint) {
					DataPrefetchHint dataPrefetchHint = (DataPrefetchHint) filter;
					dataPrefetchHints.add(dataPrefetchHint);
					// A hint with an attribute name addresses part of structured data, so it gets
					// a struct column backed by a descriptor for the data ID; otherwise the whole
					// data value is prefetched.
					if (StringUtils.isNotEmpty(dataPrefetchHint.getAttributeName())) {
						StructDataPrefetchColumn dataColumn = new StructDataPrefetchColumn(this,
								null, String.class, dataPrefetchHint.getAttributeName());
						dataColumn.setColumnProvider(new StructDataDescriptor(
								this, null, dataPrefetchHint.getDataID()));
						dataPrefetchColumns.add(dataColumn);
					} else {
						dataPrefetchColumns.add(new DataPrefetchColumn(
								this, null, String.class, dataPrefetchHint.getDataID()));
					}
				}
			}
			List fieldRefs = new ArrayList();
			fieldRefs.add(null);
			// The first argument is minus two per prefetch column, e.g. three columns give -6; the
			// list holds a single null entry.
			authPredicate.setSelectionExtension(dataPrefetchColumns.size() * -2, fieldRefs);
		}
		
		// Stays empty when nothing is prefetched; the join loop below then never runs, so no
		// lookup into it happens.
		Map<Pair<String,String>, List<Long>> dataOIDListsMap = new HashMap<Pair<String,String>, List<Long>>();
		if (!dataPrefetchColumns.isEmpty()) {
			try {
				dataOIDListsMap = collectDataOids(dataPrefetchColumns);
				// dataMapper is assigned only here, and the later loops that use it iterate
				// dataPrefetchColumns, which is non-empty exactly when this ran.
				dataMapper = new Data2ClusterMapper(this,
						dataPrefetchColumns, parameters, true, dataOIDListsMap);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				throw new ProcessDatabaseQueryException(e);
			}
		}
		
		DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
		// Order matters: JDBC positions 1 to 19 follow this array (model 1, activity id 2,
		// activity oid 3, ..., start time 15, last modification 16, department 17, scope process
		// instance 19), and evaluateResultSet depends on them.
		String selectList = DbUtils
				.getColumnList(
						dbDescriptor,
						new IColumnName[] {
								new ColumnName("model", "ad"),
								new ColumnName("id", "ad"),
								new ColumnName("oid", "ad"),
								new ColumnName("name", "ad"),
								new ColumnName("description", "ad"),
								new ColumnName("id", "pd"),
								new ColumnName("name", "pd"),
								new ColumnName("description", "pd"),
								new ColumnName("oid", "ai"),
								new ColumnName("state", "ai"),
								new ColumnName("currentPerformer", "ai"),
								new ColumnName("currentUserPerformer", "ai"),
								new ColumnName("performedBy", "ai"),
								new ColumnName("oid", "pi"),
								new ColumnName("startTime", "ai"),
								new ColumnName("lastModificationTime", "ai"),
								new ColumnName("currentDepartment", "ai"),
								new ColumnName("processInstance", "ai"),
								new ColumnName("scopeProcessInstance", "pi") });
		
		StringBuffer buffer = new StringBuffer(500);
		buffer.append("select ").append(selectList);
		// add prefetch columns
		for (Iterator iter = dataPrefetchColumns.iterator(); iter.hasNext();) {
			IDataPrefetchColumn dataColumn = (IDataPrefetchColumn) iter.next();
			// Prefetched values follow the fixed columns, so the first one is at result position
			// 20.
			String selectFragment = dataMapper.getSelectFragment(dataColumn);
			buffer.append(", ").append(selectFragment);
		}
		// add remaining select fragment and from part
		buffer.append(" from ").append(
				getCurrentPartitionSqlFragment(getQualifiedTableName("activity"), "ad"));
		
		// Process definition and activity are matched on both definition OID and model, since OIDs
		// are compared within a model.
		String onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("processDefinition", "ad"),  new ColumnName("oid", "pd") }, " = ");
		String onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("model", "ad"),  new ColumnName("model", "pd") }, " = ");
		buffer.append(" inner join ").append(getQualifiedTableName("process_definition")).append(' ')
				.append("pd").append(DbUtils.getAndOnFragment(onFrag1, onFrag2));

		// Activity instances are tied to their activity definition by activity OID and model.
		onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("oid", "ad"),  new ColumnName("activity", "ai") }, " = ");
		onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("model", "ad"),  new ColumnName("model", "ai") }, " = ");
		buffer.append(" inner join ").append(getQualifiedTableName("activity_instance")).append(' ')
				.append("ai").append(DbUtils.getAndOnFragment(onFrag1, onFrag2));

		
		// Three conditions: the process instance belongs to the definition in the same model and
		// is the one owning the activity instance.
		onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("oid", "pd"),  new ColumnName("processDefinition", "pi") }, " = ");
		onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("model", "pd"),  new ColumnName("model", "pi") }, " = ");
        String onFrag3 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("processInstance", "ai"),  new ColumnName("oid", "pi") }, " = ");
        buffer.append(" inner join ").append(getQualifiedTableName("process_instance")).append(' ')
				.append("pi").append(DbUtils.getAndOnFragment(onFrag1, onFrag2, onFrag3));

        // add data and struct data join
        for (Iterator iter = dataPrefetchColumns.iterator(); iter.hasNext();) {
			IDataPrefetchColumn groupColumn = (IDataPrefetchColumn) iter.next();
			if (groupColumn instanceof DataColumn) {
				DataColumn dataColumn = (DataColumn) groupColumn;
				String ansiJoinFragment = null;
				// Columns sharing a cluster get one cluster join; marking it prevents a second
				// column of the same cluster from joining the same table again.
				if (dataMapper.foundClusterConfig()
						&& !dataMapper.isClusterMarkedAsJoined(dataColumn)) {
					ansiJoinFragment = dataMapper
							.getAnsiJoinFragment(dataColumn);
					dataMapper.markClusterAsJoined(dataColumn);
				}
				// Falls back to the column's own join only when no cluster fragment was produced
				// and its cluster is not already joined, passing the data OIDs collected for that
				// column.
				if (StringUtils.isEmpty(ansiJoinFragment)
						&& !dataMapper.isClusterMarkedAsJoined(dataColumn)) {
					// Plain data is keyed by data ID with an empty path, matching the key
					// collectDataOids uses for non-struct columns.
					Pair dataId = new Pair(dataColumn.getDataId(), "");
					ansiJoinFragment = dataColumn
							.getANSIJoin(
									dataOIDListsMap
											.get(dataId), true);
				}
				// A null fragment, including the case where neither branch produced a join,
				// appends nothing.
				buffer.append(ansiJoinFragment == null ? "" : ansiJoinFragment);
			} else if (groupColumn instanceof StructDataColumn) {
				StructDataColumn sdColumn = (StructDataColumn) groupColumn;
				String ansiJoinFragment = null;
				if (dataMapper.foundClusterConfig()
						&& !dataMapper.isClusterMarkedAsJoined(sdColumn)) {
					ansiJoinFragment = dataMapper
							.getAnsiJoinFragment(sdColumn);
					dataMapper.markClusterAsJoined(sdColumn);
				}
				if (StringUtils.isEmpty(ansiJoinFragment)
						&& !dataMapper.isClusterMarkedAsJoined(sdColumn)) {
					// Struct data OIDs are keyed by data ID plus XPath, so different paths of the
					// same data get separate lists.
					Pair qualifiedXPath = new Pair(sdColumn.getDataId(), sdColumn.getXpath());
					ansiJoinFragment = sdColumn
							.getANSIJoin(
									dataOIDListsMap
											.get(qualifiedXPath), true);
				}
				buffer.append(ansiJoinFragment == null ? "" : ansiJoinFragment);
			}
		}
		
		// add where clause
		buffer.append(" where ");
		// Both bounds are expanded to whole days and compared as epoch milliseconds, so the range
		// is inclusive of the entire start and end days.
		String startTime = aiField("startTime");
		buffer.append(' ').append(startTime).append(" >= ").append(
				Timestamp.valueOf(ViewUtils
						.expandToBeginOfDay((String) parameters[6])).getTime());
		buffer.append(" and ").append(startTime).append(" <= ").append(
				Timestamp.valueOf(ViewUtils
						.expandToEndOfDay((String) parameters[7])).getTime());
		
		// Appended only when non-empty, so a report without explicit filters keeps just the date
		// range.
		String parameterFilters = getParameterFilters(parameters);
		if (!StringUtils.isEmpty(parameterFilters)) {
			buffer.append(parameterFilters);
		}

		buffer.append(" order by ").append(startTime);

		return buffer.toString();
	}
	
	/**
	 * Walks the result set in query column order. Rows failing the permission check are skipped
	 * entirely. Each kept row has fixed fields 0 to 14 filled and then any model-property columns
	 * resolved. When cumulated, the rows go through a CumulationAspect built on the same date
	 * bounds as the query. SQL errors surface as RuntimeException.
	 */
	public Object[][] evaluateResultSet(final List deployedModels,
			final ResultSet resultSet, Object[] parameterValues)
	{

		LogUtils.enterInternal(log, "evaluateResultSet()");

		// Stays true when no login data is initialised, so every row is then accepted; otherwise
		// each row overwrites it.
		boolean canFetchActivity = true;
		try
		{
			// Recomputed exactly as in getQueryString so the cumulation intervals cover the same
			// range the query selected.
			long startTime = Timestamp.valueOf(ViewUtils.expandToBeginOfDay((String) parameterValues[6])).getTime();
			long endTime = Timestamp.valueOf(ViewUtils.expandToEndOfDay((String) parameterValues[7])).getTime();
			List rows = new ArrayList();

			ICumulationAspect cumulationAspect = null;
			if (isCumulated())
			{
				cumulationAspect = new CumulationAspect(this, startTime, endTime);
			}

			while (resultSet.next())
			{
				long modelOid = resultSet.getLong(1);
				long activityRtOid = resultSet.getLong(3);
				long currentPerformer = resultSet.getLong(11);
                long currentUserPerformer = resultSet.getLong(12);
                long department = resultSet.getLong(17);
                long scopeProcessInstanceOid = resultSet.getLong(19);
                // The predicate sees the current row before the context receives the activity
                // data; the permission result then decides whether this row is kept.
                if (initLoginData) {
                    authPredicate.accept(resultSet);
                    authorizationContext.setActivityDataWithScopePi(
                            scopeProcessInstanceOid, activityRtOid, modelOid,
                            currentPerformer, currentUserPerformer, department);
                    canFetchActivity = Authorization2.hasPermission(authorizationContext);
                }
				if (canFetchActivity) {
					// Sized for the uncumulated layout even when cumulating; the cumulation aspect
					// receives rows in this shape.
					Object[] row = new Object[getLeafColumnsUncumulated().size()];
	
					row[0] = resultSet.getString(2); // activity.id - activityID
					row[1] = resultSet.getString(4); // activity.name - activityName
					row[2] = resultSet.getString(5); // activity.description - activityDescription
					row[3] = resultSet.getString(6); // process_definition.id - processDefinitionID
					row[4] = resultSet.getString(7); // process_definition.name - processDefinitionName
					row[5] = resultSet.getString(8); // process_definition.description - processDefinitionDescription
					row[6] = new Long(resultSet.getLong(9)); // activity_instance.oid - instanceOID
					row[7] = new Integer(resultSet.getInt(10)); // activity_instance.state - state
					row[8] = new Long(resultSet.getLong(14)); // process_instance.oid - processInstanceOID
					row[9] = new Long(resultSet.getLong(11)); // activity_instance.current_performer - worklistPerformerOID
					// The user performer is taken from performedBy when the state is 2 and from
					// currentUserPerformer otherwise.
					if (resultSet.getInt(10) == 2) {
						row[10] = new Long(resultSet.getLong(13)); // activity_instance.performed_by - userPerformerOID
					} else {
						row[10] = new Long(resultSet.getLong(12)); // activity_instance.current_user_performer - userPerformerOID
					}
	
					row[11] = new Timestamp(resultSet.getLong(15)); // activity_instance.starttime - startTimestamp
					// A last modification time of 0 leaves the end timestamp empty and measures
					// duration and worktime up to the current time.
					if (resultSet.getLong(16) == 0) { // activity_instance.lastModificationTime - endTimestamp
						row[12] = null;
						// Integer division truncates: starting at 1,000,000 ms and evaluated at
						// 1,090,500 ms gives 90 seconds.
						row[13] = new Long((System.currentTimeMillis() - resultSet.getLong(15)) / 1000); // milliseconds to seconds
						// Worktime is computed between start and now using the calculator set
						// through setWorktimeCalculator, with null as its third argument.
						row[14] = new Long(getWorktimeCalculator().calculateWorktime(new Date(resultSet.getLong(15)), new Date(System.currentTimeMillis()), null));
					} else {
						row[12] = new Timestamp(resultSet.getLong(16));
						// For example, start 5,000 ms and last modification 65,999 ms give 60
						// seconds.
						row[13] = new Long((resultSet.getLong(16) - resultSet.getLong(15)) / 1000); // milliseconds to seconds
						row[14] = new Long(getWorktimeCalculator().calculateWorktime(new Date(resultSet.getLong(15)), new Date(resultSet.getLong(16)), null));
					}
	
					// Positions from 15 onward are user-defined columns; only model-property
					// columns are filled, and any other column type stays null in the row.
					for (int n = 15; n < getLeafColumnsUncumulated().size(); n++)
					{
						Column column = (Column) getLeafColumnsUncumulated().get(n);
	
						if (column instanceof ModelPropertyColumn)
						{
							ModelPropertyColumn modelPropertyColumn = (ModelPropertyColumn) column;
	
							// The attribute is resolved per row through model OID, process
							// definition ID and activity ID, all read from the current row.
							IModel model = findModelByOID(deployedModels, resultSet.getInt(1));
							IProcessDefinition processDefinition = model.findProcessDefinition(resultSet.getString(6));
							IActivity activity = processDefinition.findActivity(resultSet.getString(2));
							Object activityAttribute = activity.getAttribute(modelPropertyColumn.getPropertyFullName());
							if (activityAttribute != null)
							{
								row[n] = activityAttribute.toString();
							}
							else
							{
								// A missing attribute yields an empty string rather than null.
								row[n] = "";
							}
						}
						
						if (log.isDebugEnabled()) {
							log.debug("Adding user defined column " + n + " = " + row[n]);
						}
					}
	
					if (isCumulated())
					{
						cumulationAspect.processRow(row);
					}
					else
					{
						rows.add(row);
					}
				}
			}

			if (isCumulated())
			{
				// With cumulation, the collected rows are replaced by the aspect's aggregated
				// rows, so processRow output is only visible here.
				rows = cumulationAspect.getCumulatedRows();
			}

			LogUtils.exitInternal(log, "evaluateResultSet()");

			return convertRowsToRowSet(rows);
		}
		catch (SQLException e)
		{
			// The exit trace is logged only on success; SQL failures surface unchecked.
			throw new RuntimeException(e);
		}
	}
}
