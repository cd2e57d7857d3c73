/*
 * Builds a report of the activity paths through each process definition that its process instances
 * have fully covered, with the average summed duration of each path. executeQuery runs one SQL
 * query over activity instances joined to their activity, process definition and process instance,
 * and reads the rows in one pass. For each instance it collects every activity's duration, and for
 * each definition it derives the paths from the model with collectAllPathes and traversePathes.
 * When an instance's rows end, onProcessInstanceChange adds that instance's total to every path
 * whose activities all occurred. When a definition's rows end, onProcessDefinitionChange turns
 * each such path into a result row, so the grouping state carried across rows makes the query's
 * sort order essential.
 */
package ag.carnot.reporting;

import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.model.ITransition;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * A report listing every path through a process definition that has been taken by
 * process instances, together with the average duration of that path.
 *
 * The result of the report will have the following format:
 *
 * <pre>
 * +--------------+------------------+-------------------+
 * | ProcessID    | ActivityIDs      | Average           |
 * |              |                  | Duration          |
 * +==============+==================+===================+
 * | AO           | Start            | 1000              |
 * +--------------+------------------+-------------------+
 * | AO           | Start, GetName   | 2000              |
 * +--------------+------------------+-------------------+
 * </pre>
 */
public class PathView extends View {
    /**
     * One-based JDBC index of pd.model in the select list, after pd.id, ad.id and pi.oid at
     * indexes 1 to 3. Reordering the column list in executeQuery silently shifts these indexes.
     */
    private static final int COL_IDX_MODEL = 4;

    /**
     * The column index holding the activity instance duration (last modification time minus start time).
     */
    private static final int COL_IDX_DIFF = 5;

    private static Logger log = LogUtils.getLogger(PathView.class);

    /**
     * The parameter is added here because createDefaultParameters is empty. ProcessID is tied to
     * the qualified name of the pd.id column that the query selects.
     */
    public PathView() {
        super("Path");

        IColumnName pId = new ColumnName("id", "pd");
        addParameter("ProcessID", String.class, false, Parameter.STRING_DEFAULT_VALUE,
                pId.getQualifiedName());
    }

    /**
     * Declares the result columns in the order executeQuery fills each row: definition id, the
     * comma-separated activity ids, then the averaged duration.
     */
    protected void createDefaultFields() {
        addGroupColumn(new GroupColumn(this, "ProcessID", String.class));
        addGroupColumn(new GroupColumn(this, "ActivityIDs", String.class));
        addGroupColumn(new GroupColumn(this, "Duration", Long.class));
    }

    protected void createDefaultParameters() {};

    public String getReportType() {
        return "Path";
    }

    /**
     * Returns a new empty list on every call, so no data column class is listed for this view.
     */
    public List allowsUserDefinedDataColumns() {
        List classList = new ArrayList();

        return classList;
    }

    /**
     * Runs the path query and aggregates it in one pass. Any exception, including a missing
     * process definition, is logged and rethrown wrapped in ProcessDatabaseQueryException, and the
     * result set and statement are closed in finally either way.
     */
    public Object[][] executeQuery(List deployedModels, Connection connection, Object[] parameterValues)
            throws ProcessDatabaseQueryException {
        if (log.isDebugEnabled()) {
            log.debug("=> executeQuery()");
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            List rows = new ArrayList();

            DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
            String selectList = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("id", "pd"),
                        new ColumnName("id", "ad"),
                        new ColumnName("oid", "pi"),
                        new ColumnName("model", "pd")
                    });
            StringBuffer buffer = new StringBuffer(500);
            buffer.append("select ").append(selectList);
            IColumnName lastMod = new ColumnName("lastModificationTime", "ai");
            IColumnName startTime = new ColumnName("startTime", "ai");
            // Fifth select column, read through COL_IDX_DIFF: the activity instance's last
            // modification time minus its start time. For example, a start of 1000 and a last
            // change of 3000 give 2000.
            buffer.append(", ").append(lastMod).append("-").append(startTime);
            buffer.append(" from ").append(
                    getCurrentPartitionSqlFragment(getQualifiedTableName("activity_instance"), "ai"));

            String predicate1 = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("activity", "ai"),
                        new ColumnName("oid", "ad")
                    }, " = ");
            String predicate2 = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("model", "ai"),
                        new ColumnName("model", "ad")
                    }, " = ");
            // Activities are matched on oid and model together, the same pairing used for the
            // process definition join below.
            buffer.append(" inner join ").append(getQualifiedTableName("activity")).append(' ').append(
                    "ad").append(DbUtils.getAndOnFragment(predicate1, predicate2));

            predicate1 = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("processDefinition", "ad"),
                        new ColumnName("oid", "pd")
                    }, " = ");
            predicate2 = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("model", "ad"),
                        new ColumnName("model", "pd")
                    }, " = ");
            buffer.append(" inner join ").append(getQualifiedTableName("process_definition"))
                    .append(' ').append("pd").append(
                            DbUtils.getAndOnFragment(predicate1, predicate2));

            predicate1 = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("processInstance", "ai"),
                        new ColumnName("oid", "pi")
                    }, " = ");
            // Process instances are joined on oid alone, and only that oid is read, to tell one
            // instance's rows from the next.
            buffer.append(" inner join ").append(getQualifiedTableName("process_instance"))
                    .append(' ').append("pi").append(
                            DbUtils.getOnFragment(predicate1));

            // The where keyword is added only when some parameter value produced a filter, so an
            // empty filter string leaves the query unfiltered.
            String parameterFilters = getParameterFilters(parameterValues, false);
            if (parameterFilters.length() != 0) {
                buffer.append(" where").append(parameterFilters);
            }

            // Sorting by definition id and then instance oid keeps each definition's rows and each
            // instance's rows adjacent, which the single-pass grouping below depends on. Activity
            // id orders the rows within an instance.
            String order = DbUtils.getColumnList(dbDescriptor,
                    new IColumnName[] {
                        new ColumnName("id", "pd"),
                        new ColumnName("oid", "pi"),
                        new ColumnName("id", "ad")
                    });
            buffer.append(" order by ").append(order);

            ps = connection.prepareStatement(buffer.toString());
            if (log.isDebugEnabled()) {
                log.debug("Executing query: " + buffer.toString());
            }
            rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, buffer.toString());

            // Null until the first row is read. After that it holds the definition whose rows are
            // being grouped, because a failed lookup throws instead of storing null.
            IProcessDefinition processDefinition = null;
            // The model of processDefinition, whose permission gates its flush.
            int modelOID = 0;
            // Oid of the instance whose durations durationMap currently holds.
            long processInstanceOID = 0;
            // Maps activity id to duration for the current instance. A later row with the same
            // activity id replaces the earlier duration.
            Map durationMap = new TreeMap();
            // Stays this immutable empty list while the current definition fails the permission
            // check, so scoring its instances adds nothing.
            List pathes = Collections.EMPTY_LIST;
            // Maps each path list to its Cumulants, created when an instance first covers that
            // path. It is not cleared between definitions, and rows are only taken for the paths
            // passed in at a definition flush.
            Map pathCumulants = new HashMap();

            // When this is false no permission check runs, and canFetchProcessDefinition stays
            // true for every definition.
            boolean initLoginData = initLoginData();
            boolean canFetchProcessDefinition = true;

            while (rs.next()) {
                if (log.isDebugEnabled()) {
                    log.debug(rs.getString(1) + " "
                            + rs.getString(2) + " " + rs.getLong(3)
                            + " " + rs.getLong(COL_IDX_DIFF));
                }

                // First row only: load the definition and its paths, and set the instance oid so
                // the change test below does not fire on this row.
                if (processDefinition == null) {
                    modelOID = rs.getInt(COL_IDX_MODEL);
                    IModel model = findModelByOID(deployedModels, rs.getInt(COL_IDX_MODEL));

                    processDefinition = model.findProcessDefinition(rs.getString(1));

                    if (processDefinition == null) {
                        throw new RuntimeException("Cannot find process definition "
                                + rs.getString(1));
                    }

                    // The permission is checked as for QueryService.getAllProcessDefinitions,
                    // scoped to this row's model.
                    if (initLoginData) {
                        AuthorizationContext authorizationContext = AuthorizationContext.create(QueryService.class,
                                "getAllProcessDefinitions", new Class[] {});
                        authorizationContext.setModel(rs.getInt(COL_IDX_MODEL));
                        canFetchProcessDefinition = Authorization2.hasPermission(authorizationContext);
                    }
                    if (canFetchProcessDefinition) {
                        pathes = collectAllPathes(processDefinition);
                    }
                    processInstanceOID = rs.getLong(3);
                }

                // A new instance oid ends the previous instance, whose durations are scored
                // against pathes before the map is cleared. This runs before the definition check,
                // so a definition's last instance is still scored with that definition's paths.
                if (processInstanceOID != rs.getLong(3)) {
                    if (log.isDebugEnabled()) {
                        log.debug("New process instance " + rs.getLong(3));
                    }

                    onProcessInstanceChange(pathes, durationMap, pathCumulants);

                    processInstanceOID = rs.getLong(3);
                    durationMap.clear();
                }

                // A new definition id ends the previous definition. Its rows are emitted before
                // processDefinition and pathes are replaced, and only if the previous model passes
                // the check, which is why modelOID still holds the old model at this point.
                if (!processDefinition.getId().equals(rs.getString(1))) {
                    if (log.isDebugEnabled()) {
                        log.debug("New process definition " + rs.getString(1));
                    }

                    if (initLoginData) {
                        AuthorizationContext authorizationContext = AuthorizationContext.create(QueryService.class,
                                "getAllProcessDefinitions", new Class[] {});
                        authorizationContext.setModel(modelOID);
                        canFetchProcessDefinition = Authorization2.hasPermission(authorizationContext);
                    }

                    if (canFetchProcessDefinition) {
                        onProcessDefinitionChange(pathes, pathCumulants, processDefinition, rows);
                    }

                    modelOID = rs.getInt(COL_IDX_MODEL);
                    IModel model = findModelByOID(deployedModels, rs.getInt(COL_IDX_MODEL));

                    processDefinition = model.findProcessDefinition(rs.getString(1));

                    if (processDefinition == null) {
                        throw new RuntimeException("Cannot find process definition "
                                + rs.getString(1));
                    }

                    if (initLoginData) {
                        AuthorizationContext authorizationContext = AuthorizationContext.create(QueryService.class,
                                "getAllProcessDefinitions", new Class[] {});
                        authorizationContext.setModel(rs.getInt(COL_IDX_MODEL));
                        canFetchProcessDefinition = Authorization2.hasPermission(authorizationContext);
                    }
                    if (canFetchProcessDefinition) {
                        pathes = collectAllPathes(processDefinition);
                    } else {
                        // Resetting to the empty list keeps the previous definition's paths from
                        // being scored against this definition's instances.
                        pathes = Collections.EMPTY_LIST;
                    }
                }

                // Keyed by activity id, which onProcessInstanceChange looks up through
                // IActivity.getId for each activity on a path.
                durationMap.put(rs.getString(2), new Long(rs.getLong(COL_IDX_DIFF)));
            }

            // Closes the last instance and definition, which no change inside the loop closed.
            // With no rows at all, pathes is still empty and processDefinition still null, so
            // nothing is added.
            onProcessInstanceChange(pathes, durationMap, pathCumulants);
            if (canFetchProcessDefinition) {
                onProcessDefinitionChange(pathes, pathCumulants, processDefinition, rows);
            }
            if (log.isDebugEnabled()) {
                log.debug("All " + rows.size() + " pathes computed");
            }
            return convertRowsToRowSet(rows);
        } catch (Exception e) {
            log.error(e);
            throw new ProcessDatabaseQueryException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Assuming process definition to be flat (no subprocesses). A transition back to an activity
     * already on the path is not followed.
     *
     * @param processDefinition
     *            the process definition to collect the paths of.
     * @return List of paths, each a List of activities, starting at the first activity
     *         without incoming transitions.
     */
    private List collectAllPathes(IProcessDefinition processDefinition) {
        // Only the first activity without incoming transitions is used as a start. If every
        // activity has an incoming transition, the list is empty.
        if (log.isDebugEnabled()) {
            log.debug("=> collectAllPathes(" + processDefinition.getId() + ")");
        }

        // For example, a model Start → GetName with Start lacking incoming transitions yields the
        // single path [Start, GetName]. Activities after the first start found are not examined as
        // starts.
        List pathes = new ArrayList();
        Iterator activities = processDefinition.getAllActivities();
        IActivity startActivity = null;

        while (activities.hasNext()) {
            startActivity = (IActivity) activities.next();

            if (!startActivity.getAllInTransitions().hasNext()) {
                return traversePathes(startActivity, pathes, new ArrayList());
            }
        }

        return pathes;
    }

    /**
     * Follows all outgoing transitions from the given activity and adds every completed path to the path list.
     *
     * @param activity
     *            Activity being visited right now.
     * @param pathes
     *            List of all paths found so far.
     * @param currentPath
     *            Path being followed.
     * @return the list of all paths.
     */
    private List traversePathes(IActivity activity, List pathes, List currentPath) {
        if (log.isDebugEnabled()) {
            log.debug("=> traversePathes(" + activity.getId()
                    + ", List pathes, List currentPath)");
        }

        // A path is complete when it reaches an activity with no outgoing transitions. Only then
        // is the list added to pathes. A loop back into the path is not followed.
        if (currentPath.contains(activity)) {
            return pathes;
        }
        // currentPath is extended in place, so any caller that needs the path as it was must copy
        // it first.
        currentPath.add(activity);

        Iterator iterator = activity.getAllOutTransitions();

        if (!iterator.hasNext()) {
            // The list itself is stored, not a copy, and later serves as a key in pathCumulants.
            pathes.add(currentPath);

            return pathes;
        }

        int n = 0;
        // The snapshot is taken before any branch runs because the first branch extends
        // currentPath. For example, A with transitions to end activities B and C gives [A,B]
        // through currentPath and [A,C] through a clone of the snapshot [A]. The casts require an
        // ArrayList, which collectAllPathes supplies.
        List pathToActivity = (List) ((ArrayList) currentPath).clone();

        while (iterator.hasNext()) {
            ITransition transition = (ITransition) iterator.next();

            // The first outgoing transition continues in currentPath itself. Each further one gets
            // its own copy of the path up to this activity.
            if (n == 0) {
                traversePathes(transition.getToActivity(), pathes, currentPath);
            } else {
                traversePathes(transition.getToActivity(), pathes, (List) ((ArrayList) pathToActivity).clone());
            }
            ++n;
        }

        return pathes;
    }

    /**
     * Scores one instance: a path counts only if every activity on it has a duration in
     * durationMap, and then the summed duration is added to that path's Cumulants. One instance
     * can count for several paths. With Start 1000 and GetName 1000, path [Start] receives 1000
     * and [Start, GetName] receives 2000.
     */
    private void onProcessInstanceChange(List pathes, Map durationMap, Map pathCumulants) {
        if (log.isDebugEnabled()) {
            log.debug("=> onProcessInstanceChange(List pathes, Map durationMap, Map pathCumulants)");
        }

        for (int n = 0; n < pathes.size(); ++n) {
            List path = (List) pathes.get(n);

            boolean pathTraversed = true;
            long totalPathDuration = 0;

            for (int m = 0; m < path.size(); ++m) {
                IActivity activity = (IActivity) path.get(m);

                Long duration = (Long) durationMap.get(activity.getId());

                if (duration != null) {
                    totalPathDuration += duration.longValue();
                } else {
                    pathTraversed = false;
                    if (log.isDebugEnabled()) {
                        log.debug("Unvisited activity " + activity.getId());
                    }
                    // The first activity without a recorded duration rules the whole path out for
                    // this instance.
                    break;
                }
            }

            if (pathTraversed) {
                Cumulants cumulants = (Cumulants) pathCumulants.get(path);

                if (cumulants == null) {
                    cumulants = new Cumulants();
                    pathCumulants.put(path, cumulants);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Adding path duration " + totalPathDuration);
                }
                cumulants.addValue(totalPathDuration);
            }
        }
    }

    /**
     * Emits one row for each path that collected at least one value, so paths no instance fully
     * covered produce no row. The activity ids are joined with ", " in path order.
     */
    private void onProcessDefinitionChange(List pathes, Map pathCumulants, IProcessDefinition processDefinition,
            List rows) {
        if (log.isDebugEnabled()) {
            log.debug("=> onProcessInstanceChange(List pathes, Map durationMap, Map pathCumulants)");
        }

        String procId = null;

        // processDefinition is null only on the final flush after an empty result set, where
        // pathes is also empty.
        if (processDefinition != null) {
            procId = processDefinition.getId();
        }

        log.debug("onProcessDefinitionChange(List pathes, Map pathCumulants, " + procId
                + ", Vector rows)");

        for (int n = 0; n < pathes.size(); ++n) {
            List path = (List) pathes.get(n);
            Cumulants cumulants = (Cumulants) pathCumulants.get(path);

            if (log.isDebugEnabled()) {
                log.debug("path = " + path);
                log.debug("cumulants = " + cumulants);
            }

            if (cumulants != null) {
                cumulants.resume();

                Object[] row = new Object[3];
                StringBuffer activityIDs = new StringBuffer();

                row[0] = procId;
                if (log.isDebugEnabled()) {
                    log.debug("Process " + row[0]);
                }

                for (int m = 0; m < path.size(); ++m) {
                    IActivity activity = (IActivity) path.get(m);

                    if (m != 0) {
                        activityIDs.append(", ");
                    }

                    activityIDs.append(activity.getId());
                }

                row[1] = activityIDs.toString();
                row[2] = cumulants.getAverage();

                if (log.isDebugEnabled()) {
                    log.debug("Adding row[" + row[0] + ", " + row[1] + ", "
                            + row[2] + "]");
                }

                rows.add(row);
            }
        }
    }

}
