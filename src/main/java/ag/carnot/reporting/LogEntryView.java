/*
 * Builds the SQL query for log entries joined to their users, and turns each result row into an
 * object array typed by its column. getQueryString takes the select and from parts from the base
 * View and adds getWhereString, which filters on the current partition, the user join and the
 * parameter filters. evaluateResultSet reads the rows back by position, so the order of the fields
 * from createDefaultFields must match the select list. A row is kept only when the log-entry query
 * permission check passes or no login data is present.
 */
package ag.carnot.reporting;

import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.workflow.query.LogEntryQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps any information available from log entries.
 */
public class LogEntryView extends View
{
    /**
     * One logger shared by all instances; it is used for the entry and exit markers and for the
     * per-column debug output in evaluateResultSet.
     */
    private static Logger log = LogUtils.getLogger(LogEntryView.class);

    /**
     * Registers the table aliases that the column qualifiers refer to: "le" and "wu". Any alias
     * used in a column or predicate here must appear in this map.
     */
    public LogEntryView()
    {
        super("LogEntry");

        tableNames = new HashMap();
        tableNames.put("log_entry", "le");
        tableNames.put("workflowuser", "wu");
	
        // Binds the Code parameter to the log entry's code column through the le alias, so the
        // parameter filters can refer to it by its qualified name.
        IColumnName leCode = new ColumnName("code", "le");
		addParameter("Code", Long.class, false, Parameter.STRING_DEFAULT_VALUE, leCode.getQualifiedName());
    }

    /**
     * Field order matters: evaluateResultSet reads each leaf field by position (n + 1).
     */
    protected void createDefaultFields()
    {
        addGroupColumn(new GroupColumn(this, "OID", Long.class, "le", "oid"));
        addGroupColumn(new GroupColumn(this, "Type", String.class, "le", "type"));
        addGroupColumn(new GroupColumn(this, "Code", String.class, "le", "code"));
        addGroupColumn(new GroupColumn(this, "Subject", String.class, "le", "subject"));
        // Declared as Date, so evaluateResultSet builds a java.sql.Date from the stamp column read
        // as a long.
        addGroupColumn(new GroupColumn(this, "Timestamp", Date.class, "le", "stamp"));
        // The three user columns come from the wu alias and are filled only through the user join
        // built in getWhereString.
        addGroupColumn(new GroupColumn(this, "UserAccount", String.class, "wu", "account"));
        addGroupColumn(new GroupColumn(this, "UserFirstName", String.class, "wu", "firstName"));
        addGroupColumn(new GroupColumn(this, "UserLastName", String.class, "wu", "lastName"));
    }

    protected void createDefaultParameters()
    {
        // no parameters
    }

    public String getReportType()
    {
        return "LogEntry";
    }

    public String getWhereString(Object[] parameterValues)
    {
        DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();

        StringBuffer buffer = new StringBuffer();

        // Only the partition column goes through the descriptor's identifier quoting; the other
        // columns are written unquoted.
        IColumnName partition = new ColumnName(dbDescriptor.quoteIdentifier("partition"), "le");
        // Joins each log entry to its user row by passing le.workflowUser and wu.oid with " = " as
        // the separator.
        String predicate = DbUtils.getColumnList(dbDescriptor, new IColumnName[]{new ColumnName("workflowUser", "le"), new ColumnName("oid", "wu")}, " = ");

        // With partition oid 1 this yields "<quoted partition> = 1 and <join predicate>", and any
        // parameter filters are appended right after it.
        buffer.append(partition).append(" = ").append(this.getPartitionInfo().getPartitionOid()).append(" and ").append(predicate);

        // Parameter filtering
        buffer.append(getParameterFilters(parameterValues));

        return buffer.toString();
    }

    public List allowsUserDefinedDataColumns()
    {
        // The empty list means this view accepts no user-defined column class, so constructing a
        // ModelPropertyColumn on it throws.
        List classList = new ArrayList();

        return classList;
    }

    public Object[][] evaluateResultSet(List deployedModels, ResultSet resultSet, Object[] parameterValues)
    {
        LogUtils.enterInternal(log, "evaluateResultSet()");

        try
        {
            List rows = new ArrayList();

            while (resultSet.next())
            {
                // check access authorization    
                  boolean hasPermission = true;
                  // The permission check runs only when initLoginData returns true; otherwise
                  // hasPermission stays true and every row is kept.
                  if (initLoginData())
                  {
                	  AuthorizationContext ctx =
      					AuthorizationContext.create(QueryService.class, "getAllLogEntries", new Class[] {
      							LogEntryQuery.class });
      					hasPermission = Authorization2.hasPermission(ctx);                    
                  }
                  
                  if(!hasPermission){
                      // Rows the caller may not query log entries for are dropped silently.
                      continue;
                  }
                  
                // JDBC columns are 1-based, so leaf field n is read from column n + 1; this only
                // works while the select list follows the leaf field order.
                Object[] row = new Object[getLeafFields().size()];
                for (int n = 0; n < getLeafFields().size(); n++)
                {
                    Column column = (Column) getLeafFields().get(n);

                    if (log.isDebugEnabled())
                    {
                        log.debug("Column " + column.getName() + " type " + column.getType());
                    }

                    if (column.getType() == Date.class)
                    {
                        row[n] = new Date(resultSet.getLong(n + 1));
                    }

                    else if (column.getType() == Long.class)
                    {
                        // getLong returns 0 for SQL NULL, so a null numeric column becomes 0
                        // rather than null here.
                        row[n] = new Long(resultSet.getLong(n + 1));
                    }

                    else if (column.getType() == Integer.class)
                    {
                        row[n] = new Integer(resultSet.getInt(n + 1));
                    }

                    else if (column.getType() == String.class)
                    {
                        // Unlike the numeric branches, getString keeps SQL NULL as a Java null.
                        row[n] = resultSet.getString(n + 1);
                    }

                    else if (column.getType() == Timestamp.class)
                    {
                        row[n] = new Timestamp(resultSet.getLong(n + 1));
                    }

                    else
                    {
                        // Types not matched above fall back to the driver's own object mapping.
                        row[n] = resultSet.getObject(n + 1);
                    }

                    if (log.isDebugEnabled())
                    {
                        log.debug("Retrieving row " + row[n]);
                    }
                }

                rows.add(row);
              }

            Object[][] rowSet = convertRowsToRowSet(rows);
            LogUtils.exitInternal(log, "evaluateResultSet()");
            return rowSet;
        }

        catch (SQLException e)
        {
            // The exception is logged only at debug level and rethrown unchecked; the exit marker
            // is not written on this path.
            log.debug(e);
            throw new RuntimeException(e);
        }

    }

    public String getQueryString(Object[] parameterValues)
    {
        LogUtils.enterInternal(log, "getQueryString()");
        StringBuffer queryString = new StringBuffer();
        queryString.append("select ");
        queryString.append(getSelectString());
        queryString.append(" from ");
        queryString.append(getFromString());

        String whereClause = getWhereString(parameterValues);
        // The clause is appended only when it is not blank; for this view it always holds at least
        // the partition predicate.
        if (whereClause != null && whereClause.trim().length() > 0)
        {
            queryString.append(" where ");
            queryString.append(whereClause);
        }
        LogUtils.exitInternal(log, "getQueryString()");
        return queryString.toString();
    }

}
