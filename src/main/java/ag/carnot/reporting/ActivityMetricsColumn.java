/*
 * Defines a Long-typed report column measuring between two activity events, each naming a process
 * definition, an activity and an event of START or COMPLETION. Columns can only be created for
 * ProcessInstanceView reports. The Properties constructor and getXMLSpecification mirror each
 * other: IDs written as empty strings read back as null, and events pass through unchanged.
 * getAnsiJoins supplies, for a given index, the SQL joins to an activity and its instances within
 * a process instance.
 */
package ag.carnot.reporting;

import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;

import java.util.Properties;

public class ActivityMetricsColumn extends GroupColumn
{
    public static final String ACTIVITY_EVENT_START = "START";
    public static final String ACTIVITY_EVENT_COMPLETION = "COMPLETION";
    
    private String fromProcessDefinitionID;
    private String fromActivityID;
    private String fromActivityEvent; // START or COMPLETION of activity
    
    private String toProcessDefinitionID;
    private String toActivityID;
    private String toActivityEvent; // START or COMPLETION of activity
    
    public ActivityMetricsColumn(View report, String name, String fromProcessDefinitionID,
            String fromActivityID, String fromActivityEvent, String toProcessDefinitionID,
            String toActivityID, String toActivityEvent)
    {
        // Checked after super because the superclass constructor must run first; the view type is
        // validated before any field is stored.
        super(report, name, Long.class, false, true);
        if (!(report instanceof ProcessInstanceView))
            throw new RuntimeException("Activity metrics columns can only be used in process instance views.");
        this.fromProcessDefinitionID = fromProcessDefinitionID;
        this.fromActivityID = fromActivityID;
        this.fromActivityEvent = fromActivityEvent;
        this.toProcessDefinitionID = toProcessDefinitionID;
        this.toActivityID = toActivityID;
        this.toActivityEvent = toActivityEvent;
    }

    /**
     * Each of the four ID properties must be present, since length() is called on it; an empty
     * value becomes null, while the two event properties are passed through as read.
     */
    public ActivityMetricsColumn(View view, String name, Class type, Properties properties)
    {
        this(view, name, properties.getProperty("fromProcessDefinitionID").length() > 0 ? properties
                .getProperty("fromProcessDefinitionID") : null,
                properties.getProperty("fromActivityID").length() > 0 ? properties.getProperty("fromActivityID") : null,
                properties.getProperty("fromActivityEvent"), properties
                        .getProperty("toProcessDefinitionID").length() > 0 ? properties
                        .getProperty("toProcessDefinitionID") : null, properties.getProperty("toActivityID").length() > 0 ? properties
                        .getProperty("toActivityID") : null, properties.getProperty("toActivityEvent"));
    }

    public String getFromProcessDefinitionID()
    {
        return fromProcessDefinitionID;
    }

    public void setFromProcessDefinitionID(String fromProcessDefinitionID)
    {
        this.fromProcessDefinitionID = fromProcessDefinitionID;
    }

    public String getToActivityID()
    {
        return toActivityID;
    }

    public void setToActivityID(String toActivityID)
    {
        this.toActivityID = toActivityID;
    }

    public String getFromActivityEvent()
    {
        return fromActivityEvent;
    }

    public void setFromActivityEvent(String fromActivityEvent)
    {
        this.fromActivityEvent = fromActivityEvent;
    }

    public String getFromActivityID()
    {
        return fromActivityID;
    }

    public void setFromActivityID(String fromActivityID)
    {
        this.fromActivityID = fromActivityID;
    }

    public String getToProcessDefinitionID()
    {
        return toProcessDefinitionID;
    }

    public void setToProcessDefinitionID(String toProcessDefinitionID)
    {
        this.toProcessDefinitionID = toProcessDefinitionID;
    }

    public String getToActivityEvent()
    {
        return toActivityEvent;
    }

    public void setToActivityEvent(String toActivityEvent)
    {
        this.toActivityEvent = toActivityEvent;
    }
    
    /**
     * Returns false when the ID was null or was loaded as an empty string through the Properties
     * constructor.
     */
    public boolean isFromActivityDefined() {
    	if (getFromActivityID() != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Each call uses aliases suffixed with joinIndex, so several metric columns can join the same
     * tables in one query without alias clashes, e.g. index 2 gives a2 and ai2. The fragment
     * refers to aliases p and pi that it does not define, so it must be appended to a query that
     * declares them.
     */
    public String getAnsiJoins(int joinIndex) {
        StringBuffer buffer = new StringBuffer(200);

        View view = getView();
        DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();

        // The leading space separates the alias from the table name it is appended to.
        String aAlias = " a" + joinIndex;
        String aiAlias = " ai" + joinIndex;
        
        // The activity is joined only on model, matching activities of the process definition
        // aliased p.
        String predicate1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("model", aAlias),  new ColumnName("model", "p") }, " = ");
        buffer.append(" inner join ").append(view.getQualifiedTableName("activity")).append(aAlias)
            .append(DbUtils.getOnFragment(predicate1));

        // Instances must belong to the joined activity in the same model and to the outer process
        // instance pi.
        predicate1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("activity", aiAlias),  new ColumnName("oid", aAlias) }, " = ");
        String predicate2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("model", aiAlias),  new ColumnName("model", aAlias) }, " = ");
        String predicate3 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {new ColumnName("processInstance", aiAlias),  new ColumnName("oid", "pi") }, " = ");
        buffer.append(" inner join ").append(view.getQualifiedTableName("activity_instance")).append(aiAlias)
            .append(DbUtils.getAndOnFragment(predicate1, predicate2, predicate3));

        return buffer.toString();
    }

    /**
     * Writes IDs back as empty strings when null so the Properties constructor can read them back
     * and restore null; events are written as they are.
     */
    public String getXMLSpecification()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<column type='");
        buffer.append(getClass().getName());
        buffer.append("' name='");
        buffer.append(getName());
        buffer.append("' columntype='");
        buffer.append(getType().getName());
        buffer.append("'>\n");
        buffer.append("<property name='fromProcessDefinitionID'>"
                + (getFromProcessDefinitionID() != null ? getFromProcessDefinitionID() : "")
                + "</property>\n");
        buffer.append("<property name='fromActivityID'>"
                + (getFromActivityID() != null ? getFromActivityID() : "")
                + "</property>\n");
        buffer.append("<property name='fromActivityEvent'>" + getFromActivityEvent()
                + "</property>\n"); // Start or completion of activity
        buffer.append("<property name='toProcessDefinitionID'>"
                + (getToProcessDefinitionID() != null ? getToProcessDefinitionID() : "")
                + "</property>\n");
        buffer.append("<property name='toActivityID'>"
                + (getToActivityID() != null ? getToActivityID() : "")
                + "</property>\n");
        buffer.append("<property name='toActivityEvent'>" + getToActivityEvent()
                + "</property>\n"); // Start or completion of activity
        buffer.append("</column>\n");

        return buffer.toString();
    }
}
