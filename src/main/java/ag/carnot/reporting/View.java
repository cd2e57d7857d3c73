/*
 * Abstract base for report views: a view holds group columns, column providers and parameters,
 * turns them into an SQL query and converts the rows into an Object[][] table. A view comes either
 * from a subclass constructor, which calls createDefaultFields, or from an XML specification that
 * readFromXML parses back into columns and providers; getXMLSpecification writes the same format.
 * addGroupColumn puts each column into an uncumulated and a cumulated list pair, and the cumulated
 * flag selects which pair getGroupColumns and getLeafFields return. executeQuery stores the
 * connection, runs determineGroupByNecessity for cumulated views, clears queryValues, builds the
 * SQL through getQueryString, binds the collected timestamp values and converts the result set.
 * Filters come either from parameter values through getParameterFilters or from the user
 * expression through getWhereExpressionFragment.
 */
package ag.carnot.reporting;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;
import ag.carnot.config.CurrentVersion;
import ag.carnot.config.Parameters;
import ag.carnot.config.ParametersFacade;
import ag.carnot.config.Version;
import ag.carnot.db.Operator;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.cluster.ClusterInfo;
import ag.carnot.reporting.cluster.Data2ClusterMapper;
import ag.carnot.reporting.cluster.IData2ClusterMapper;
import ag.carnot.reporting.common.parser.ParsingUtils;
import ag.carnot.reporting.i18n.Messages;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.UserDefinedColumnsIterator;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.runtime.beans.AuditTrailPartitionBean;
import ag.carnot.workflow.runtime.beans.IAuditTrailPartition;
import ag.carnot.workflow.runtime.beans.IUserDomain;
import ag.carnot.workflow.runtime.beans.IUserRealm;
import ag.carnot.workflow.runtime.beans.ModelManagerLoader;
import ag.carnot.workflow.runtime.beans.NullWatcher;
import ag.carnot.workflow.runtime.beans.SynchronizationService;
import ag.carnot.workflow.runtime.beans.UserBean;
import ag.carnot.workflow.runtime.beans.UserDomainBean;
import ag.carnot.workflow.runtime.beans.UserRealmBean;
import ag.carnot.workflow.runtime.beans.removethis.ItemDescription;
import ag.carnot.workflow.runtime.beans.removethis.ItemLocatorUtils;
import ag.carnot.workflow.runtime.utils.AbstractAuthorization2Predicate;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import antlr.ANTLRException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class View implements Cloneable
{
   /**
    * Regular logger; debug output during parsing and query building is guarded by isDebugEnabled,
    * so message strings are only built when debug logging is on.
    */
   private static Logger log = LogUtils.getLogger(View.class);
   /**
    * Separate logger named after the class plus the suffix PERF and created with level DEBUG;
    * convertRowsToRowSet traces its entry and exit through it.
    */
   private static Logger perf = LogUtils.getLogger(View.class.getName() + "PERF", "DEBUG");

   protected static final char SPACE = (char) 0x20;
   /**
    * Table names and their short SQL aliases that subclasses use when they build joins; the
    * PIH_FIELD and AIH_FIELD constants name columns of the hierarchy and history tables.
    */
   protected static final String P_TABLE_NAME = "process_definition";
   protected static final String P_ALIAS = "pd";
   protected static final String A_TABLE_NAME = "activity";
   protected static final String A_ALIAS = "ad";
   protected static final String PI_TABLE_NAME = "process_instance";
   protected static final String PI_ALIAS = "pi";
   protected static final String AI_TABLE_NAME = "activity_instance";
   protected static final String AI_ALIAS = "ai";
   protected static final String PIH_TABLE_NAME = "procinst_hierarchy";
   protected static final String PIH_ALIAS = "pih";
   protected static final String PIH_FIELD_PI = "processInstance";
   protected static final String PIH_FIELD_SUB_PI = "subProcessInstance";
   protected static final String AIH_TABLE_NAME = "act_inst_history";
   protected static final String AIH_ALIAS = "aih";
   protected static final String AIH_FIELD_PI = "processInstance";
   protected static final String AIH_FIELD_AI = "activityInstance";
   protected static final String AIH_FIELD_STATE = "state";
   protected static final String AIH_FIELD_FROM = "fromTimestamp";
   protected static final String AIH_FIELD_UNTIL = "untilTimestamp";
   protected static final String AIHA_ALIAS = "aih_view";
   protected static final String PIAT_ALIAS = "piat";
   protected static final String SPIAT_ALIAS = "spiat";
   protected static final String SD_ALIAS = "sd";
   protected static final String SDV_ALIAS = "sdv";
   protected static final String DEP_TABLE_NAME = "department";
   protected static final String DEP_ALIAS = "dptm";   
   
   /**
    * A filter value that is just this character means no restriction. A value that contains it
    * anywhere becomes a LIKE pattern in getStringFilter and suppresses the whole filter in
    * getLongFilter and getIntegerFilter.
    */
   private static final String DB_WILDCARD_PCT = "%";

   /**
    * Element name of the filter expression in the XML specification; EXPRESSION_TAGS holds the
    * opening and closing tags that getXMLSpecification writes around the CDATA section.
    */
   public static final String EXPRESSION_TAG_NAME = "expression";
   public static final String[] EXPRESSION_TAGS = {"<" + EXPRESSION_TAG_NAME + ">",
         "</" + EXPRESSION_TAG_NAME + ">"};
   
   /**
    * Attribute names on the view element: readFromXML reads them and getXMLSpecification writes
    * them, so renaming one stops stored specifications from being read back with that setting.
    */
   public static final String USE_EXPRESSION_BUILDER_ATT_TAG = "useExpressionBuilder";   
   
   public static final String GROUP_BY_COLUMNS_ATT_TAG = "groupByColumns";
   
   public static final String ADD_TOTAL_ACTIVE_TIME_COLUMN_ATT_TAG = "addTotalActiveTimeColumn";
   
   public static final String PROVIDE_EMPTY_GROUP_VALUES_ATT_TAG = "provideEmptyGroupValues";
   
   /**
    * Type of report.
    */
   public static final String REPORT_TYPE = "reportType";

   /**
    * Name property.
    */
   public static final String NAME_PROPERTY = "name";

   /**
    * Cumulated report.
    */
   public static final String CUMULATED = "cumulated";

   /**
    * Length of report intervals.
    */
   public static final String INTERVAL_LENGTH = "intervalLength";

   /**
    * Process definition filter.
    */
   public static final String PROCESS_FILTER = "processFilter";

   /**
    * Start timestamp.
    */
   public static final String START_TIME_STAMP = "startTimeStamp";

   /**
    * End timestamp.
    */
   public static final String END_TIME_STAMP = "endTimeStamp";

   /**
    * Path report type ID.
    */
   public static final String PATH_REPORT_TYPE = "Path";

   /**
    * Process instances report type ID.
    */
   public static final String PROCESS_INSTANCE_REPORT_TYPE = "ProcessInstance";

   /**
    * Process instance state report type ID.
    */
   public static final String PROCESS_INSTANCE_STATE_REPORT_TYPE = "ProcessState";

   /**
    * Activity instances report type ID.
    */
   public static final String ACTIVITY_INSTANCE_REPORT_TYPE = "ActivityInstance";

   /**
    * Activity instance state change report type ID.
    */
   public static final String ACTIVITY_INSTANCE_STATE_CHANGE_REPORT_TYPE = "ActivityInstanceStateChange";

   /**
    * Resource utilization report type ID.
    */
   public static final String RESOURCE_REPORT_TYPE = "Resource";

   /**
    * Organizational work list report type ID.
    */
   public static final String ORGANIZATIONAL_WORKLIST_REPORT_TYPE = "OrganizationalWorklist";

   /**
    * User work list report type ID.
    */
   public static final String USER_WORKLIST_REPORT_TYPE = "UserWorklist";

   /**
    * Log entry report type ID.
    */
   public static final String LOG_ENTRY_REPORT_TYPE = "LogEntry";

   /**
    * Transition report type ID.
    */
   public static final String TRANSITION_REPORT_TYPE = "Transition";

   /**
    * Data value report type ID.
    */
   public static final String DATA_VALUE_REPORT_TYPE = "DataValue";

   /**
    * Name of model table.
    */
   public static final String MODEL_TABLE_NAME = "model";

   /**
    * Variable name qualifying the model table in report view queries.
    */
   public static final String MODEL_VARIABLE_NAME = "m";

   /**
    * Name of process instance table.
    */
   public static final String PROCESS_INSTANCE_TABLE_NAME = "process_instance";

   /**
    * Variable name qualifying the process instance table in report view queries.
    */
   public static final String PROCESS_INSTANCE_VARIABLE_NAME = "pi";

   /**
    * Name of process definition table.
    */
   public static final String PROCESS_TABLE_NAME = "process_definition";

   /**
    * Variable name qualifying the process definition table in report view queries.
    */
   public static final String PROCESS_VARIABLE_NAME = "p";

   /**
    * Table and alias names for data values, data definitions and structured data, used when
    * queries join the data tables, for example in collectDataOids and determineGroupByNecessity.
    */
   public static final String DV_TABLE_NAME = "data_value";

   public static final String DV_ALIAS = "dv";

   public static final String DATA_TABLE_NAME = "data";

   public static final String DATA_ALIAS = "dd";

   public static final String STRUCT_DATA_TABLE_NAME = "structured_data";

   public static final String STRUCT_DATA_ALIAS = "sd";

   public static final String STRUCT_DV_TABLE_NAME = "structured_data_value";

   public static final String STRUCT_DV_ALIAS = "sdv";

   /**
    * Name of activity instance table.
    */
   public static final String ACTIVITY_INSTANCE_TABLE_NAME = "activity_instance";

   /**
    * Variable name qualifying the activity instance table in report view queries.
    */
   public static final String ACTIVITY_INSTANCE_VARIABLE_NAME = "ai";

   /**
    * Name of activity definition table.
    */
   public static final String ACTIVITY_TABLE_NAME = "activity";

   /**
    * Variable name qualifying the activity definition table in report view queries.
    */
   public static final String ACTIVITY_VARIABLE_NAME = "a";

   /**
    * Names of the transition definition table and the transition instance table.
    */
   public static final String TRANSITION_TABLE_NAME = "transition";

   public static final String TRANSITION_INSTANCE_TABLE_NAME = "trans_inst";

   /**
    * Name of participant table.
    */
   public static final String PARTICIPANT_TABLE_NAME = "participant";

   /**
    * Variable name qualifying the participant table in report view queries.
    */
   public static final String PARTICIPANT_VARIABLE_NAME = "mpd";

   /**
    * Name of user table.
    */
   public static final String USER_TABLE_NAME = "workflowuser";

   /**
    * Variable name qualifying the user table in report view queries.
    */
   public static final String USER_VARIABLE_NAME = "wu";

   /**
    * Name of log entry table.
    */
   public static final String LOG_ENTRY_TABLE_NAME = "log_entry";

   /**
    * Variable name qualifying the log entry table in report view queries.
    */
   public static final String LOG_ENTRY_VARIABLE_NAME = "le";

   /**
    * Cumulation interval identifiers. setIntervalType accepts any string, and the constructor sets
    * DAY_INTERVAL as the default.
    */
   public static final String SINGLE_INTERVAL = "single";
   public static final String YEAR_INTERVAL = "year";
   public static final String QUARTER_INTERVAL = "quarter";
   public static final String MONTH_INTERVAL = "month";
   public static final String WEEK_INTERVAL = "week";
   public static final String DAY_INTERVAL = "day";
   public static final String HOUR_INTERVAL = "hour";
   public static final String MINUTE_INTERVAL = "minute";
   /**
    * getIntervalTypes returns this array itself, so a caller that writes into it changes it for
    * every view.
    */
   public static final String[] INTERVAL_TYPES = new String[] {
         SINGLE_INTERVAL, YEAR_INTERVAL, QUARTER_INTERVAL,
         MONTH_INTERVAL, WEEK_INTERVAL, DAY_INTERVAL,
         HOUR_INTERVAL, MINUTE_INTERVAL };
   
   /**
    * Second set of table names and aliases for subclasses; the process instance, activity
    * instance, process definition and activity aliases match the corresponding VARIABLE_NAME
    * constants above.
    */
   protected static final String MODEL_TAB_NAME = "model";
   protected static final String REALM_TAB_NAME = "wfuser_realm";
   protected static final String PROCDEF_TAB_NAME = "process_definition";
   protected static final String ACTIVITY_TAB_NAME = "activity";
   protected static final String PROCINST_TAB_NAME = "process_instance";
   protected static final String ACTIVITYINST_TAB_NAME = "activity_instance";

   protected static final String PROCINST_TAB_ALIAS = "pi";
   protected static final String ACTIVITYINST_TAB_ALIAS = "ai";
   protected static final String PROCDEF_TAB_ALIAS = "p";
   protected static final String ACTIVITY_TAB_ALIAS = "a";   

   /**
    * View class map.
    */
   private static Map viewClassMap;
   /**
    * Registers the known view types when the class is loaded. The map is a TreeMap keyed by class
    * name, so getAllViewClasses returns them ordered by fully qualified name; log is initialized
    * above this block, so addViewClass can already log.
    */
   static
   {
      viewClassMap = new TreeMap();
      View.addViewClass(ProcessInstanceView.class);
      View.addViewClass(ProcessInstanceStateView.class);
      View.addViewClass(ActivityInstanceView.class);
      View.addViewClass(ActivityInstanceStateChangeView.class);
      View.addViewClass(OrganizationalWorklistView.class);
      View.addViewClass(UserWorklistView.class);
      View.addViewClass(LogEntryView.class);
      View.addViewClass(DataValueView.class);
      View.addViewClass(TransitionView.class);
      View.addViewClass(PathView.class);
      if (log.isDebugEnabled())
      {
         log.debug("View class list initialized.");
      }
   }

   /**
    * Partition whose OID getCurrentPartitionSqlFragment puts into every partition join;
    * setPartitionInfo must be called before any query that uses that fragment is built.
    */
   private PartitionInfo partitionInfo;

   /**
    * Adds a view class to the view class map.
    * 
    * @param viewClass
    *           the view class.
    */
   private static void addViewClass(Class viewClass)
   {
      try
      {
         // Keyed by the fully qualified name, so registering the same class twice just replaces
         // the entry.
         viewClassMap.put(viewClass.getName(), viewClass);
      }
      catch (Exception x)
      {
         log.error(x);
         // This runs during static initialization, so the rethrown exception keeps the View class
         // from initializing at all.
         throw new RuntimeException("Could not add view class " + viewClass, x);
      }
      if (log.isDebugEnabled())
      {
         log.debug("View class " + viewClass + " added.");
      }
   }

   /**
    * Returns all view classes.
    * 
    * @return a collection of view classes.
    */
   public static Collection getAllViewClasses()
   {
      // Returns the map's live values view in name order; removing an element through it would
      // remove the registration.
      return viewClassMap.values();
   }
   
   /**
    * Looks up the localized label under the key View. plus the fully qualified class name; the
    * instance method getLabel uses the view's name instead.
    */
   public static String getLabel(Class viewClass)
   {
      return Messages.getString("View." + viewClass.getName());
   }
   
   /**
    * The name of this view.
    */
   private String id;

   /**
    * Whether this view is cumulated.
    */
   private boolean cumulated;

   /**
    * Whether this view is providing empty group values.
    */
   private boolean provideEmptyGroupValues;

   /**
    * The cumulation interval type.
    */
   private String intervalType;

   /**
    * The default schema name.
    */
   private String defaultSchemaName;

   /**
    * Whether the expression builder is used.
    */
   private boolean useExpressionBuilder;   
   
   /**
    * The expression of this view.
    */
   private String expression;   
   
   /**
    * The version of this view.
    */
   private Version version;   
   
   /**
    * The uncumulated group column list of this view.
    */
   private List uncumulatedGroupColumnList;

   /**
    * The uncumulated leaf column list of this view.
    */
   private List uncumulatedLeafColumnList;

   /**
    * The cumulated group column list of this view.
    */
   private List cumulatedGroupColumnList;

   /**
    * The cumulated leaf column list of this view.
    */
   private List cumulatedLeafColumnList;

   /**
    * The column provider list.
    */
   private List columnProviderList;

   /**
    * The optional column provider list.
    */
   private List optionalColumnProviderList;

   /**
    * The parameter list of this view.
    */
   private List parameters;

   /**
    * The tables of this report.
    */
   protected Map tableNames;
   
   /**
    * The group by group columns of this view.
    */
   private List groupByGroupColumns;
   
   /**
    * The possible group by domain objects.
    */
   private List[] groupByDomains;
   
   /**
    * Maps data OIDs to data cluster names.
    */
   protected IData2ClusterMapper dataMapper;

   /**
    * Set to true by flagReturnAndInitializeValuesList once a group-by query returns data;
    * getCumulationKeyIterator reads it through isGroupingHandlingNecessary to choose between real
    * group keys and the single null group.
    */
   private boolean isGroupingHandlingNecessary = false;

   /**
    * Registry of data column aliases, created once per view in the constructor and handed out by
    * getAliasRegistry.
    */
   private DataColumnAliasRegistry aliasRegistry;

   /**
    * The database connection of the current query.
    */
   protected Connection connection;

   /**
    * The values of the current query's "?" placeholders, in their order; executeQuery binds them.
    */
   private List queryValues = new ArrayList();

   protected AuthorizationContext authorizationContext;

   protected AbstractAuthorization2Predicate authPredicate;

   protected boolean initLoginData = false;

   /**
    * Initializes the login data of the configured user, if a user is configured.
    * 
    * @return whether the login data has been initialized.
    */
   protected boolean initLoginData()
   {
      // Local result that shadows the field of the same name; the field is not changed here.
      boolean initLoginData = false;
      Parameters parameters = Parameters.instance();
      String userId = parameters.getString("user");
      // Without a configured user nothing is looked up and false is returned.
      if (userId != null)
      {
         try
         {
            Map<String, Boolean> properties = new HashMap<String, Boolean>();
            properties.put(SynchronizationService.PRP_DISABLE_SYNCHRONIZATION, true);
            // The pushed layer disables synchronization while partition, domain, realm and user
            // are looked up; the finally block pops it again whether or not a lookup fails.
            ParametersFacade.pushLayer(properties);
            // Set before the lookups: if any of them throws, the exception propagates and nothing
            // is returned, so a true result means every lookup finished.
            initLoginData = true;
            // Registers the model manager loader, with the Model.Watcher parameter as the watcher
            // class name and NullWatcher as fallback when it is unset.
            ItemLocatorUtils.registerDescription("model.manager",
                  new ItemDescription(new ModelManagerLoader(),
                        parameters.getString("Model.Watcher", NullWatcher.class.getName())));
            String partitionId = parameters.getString("Security.Partition");
            String realmId = parameters.getString("Security.Realm");
            String domainId = parameters.getString("Security.Domain");
            // Domain and realm are looked up by the partition's OID, and the user by account
            // within the realm, so the partition lookup has to come first.
            IAuditTrailPartition partition = AuditTrailPartitionBean.findById(partitionId);
            IUserDomain domain = UserDomainBean.findById(domainId, partition.getOID());
            IUserRealm realm = UserRealmBean.findById(realmId, partition.getOID());
            UserBean user = UserBean.findByAccount(userId, realm);
            // Publishes the found objects and their OIDs under the Current keys in the parameters
            // instance.
            parameters.set("Current.Partition", partition);
            parameters.set("Current.PartitionOid", new Short(partition.getOID()));
            parameters.set("Current.Domain", domain);
            parameters.set("Current.DomainOid", new Long(domain.getOID()));
            parameters.set("Current.User", user);
         }
         finally
         {
            ParametersFacade.popLayer();
         }
      }
      return initLoginData;
   }
   
   /**
    * Reads a view from an xml-encoded string.
    * 
    * @param xmlString the xml specification.
    * @return the new view.
    */
   public static View readFromXMLEncoded(String xmlString)
   {
      LogUtils.enterInternal(log, "readFromXMLEncoded()");
      // Remove the starting and closing CDATA declarations
      if (xmlString.startsWith("<![CDATA["))
      {
         // Cuts off the 9 characters of the opening CDATA marker and the 3 of the closing marker,
         // so a string that starts with the opening marker must also end with the closing one.
         xmlString = xmlString.substring(9, xmlString.length() - 3);
         if (log.isDebugEnabled())
         {
            log.debug("CDATA Decoding: " + xmlString);
         }
      }
      // Reverses getXMLSpecificationEncoded; only the two placeholders are decoded, and all other
      // text is passed on unchanged.
      xmlString = xmlString.replaceAll("@lt;", "<");
      xmlString = xmlString.replaceAll("@gt;", ">");
      View view = View.readFromXML(xmlString);
      LogUtils.exitInternal(log, "readFromXMLEncoded()");
      return view;
   }

   /**
    * Reads a view from an xml specification.
    * 
    * @param xmlString the xml specification.
    * @return the new view.
    */
   public static View readFromXML(String xmlString)
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try
      {
         // Reject document type declarations so that no external entities are resolved.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         // The declaration is prepended because a stored specification starts directly with the
         // view element; the text is turned into UTF-8 bytes, which matches the declaration's
         // default encoding.
         Document document = builder.parse(new ByteArrayInputStream(("<?xml version='1.0'?>" + xmlString)
               .getBytes("UTF-8")));
         NodeList nodeList = document.getChildNodes();
         // The first child of the document is taken as the view element. Its type, name and
         // cumulated attributes are required: for a missing one getNamedItem returns null and the
         // following getNodeValue fails.
         Node viewNode = nodeList.item(0);
         if (log.isDebugEnabled())
         {
            log.debug(viewNode.getNodeName());
         }
         String typeString = viewNode.getAttributes().getNamedItem("type").getNodeValue();
         // The type attribute names the View subclass, which needs a public no-argument
         // constructor; that constructor creates the default fields before the stored columns are
         // added below.
         Class type = Class.forName(typeString);
         Constructor constructor = type.getConstructor(new Class[] {});
         View view = (View) constructor.newInstance(new Object[] {});
         String nameString = viewNode.getAttributes().getNamedItem("name").getNodeValue();
         view.setName(nameString);
         if (log.isDebugEnabled())
         {
            log.debug("Importing view " + nameString);
         }
         // The version is set before any column is parsed because processColumnNode compares it
         // with 4.9.0; an absent or empty attribute leaves the version null.
         Node versionNode = viewNode.getAttributes().getNamedItem("version");
         String versionString = null;
         if (versionNode != null &&
             !StringUtils.isEmpty(versionString = versionNode.getNodeValue()))
         {
            view.setVersion(new Version(versionString));
            if (log.isDebugEnabled())
            {
               log.debug("Set property version to " + versionString);
            }
         }
         String cumulatedString = viewNode.getAttributes().getNamedItem("cumulated").getNodeValue();
         if (log.isDebugEnabled())
         {
            log.debug("Set property cumulated to " + cumulatedString + " "
                  + Boolean.valueOf(cumulatedString).booleanValue());
         }
         // Boolean.valueOf gives true only for the text true in any letter case, so any other
         // value yields an uncumulated view.
         view.setCumulated(Boolean.valueOf(cumulatedString).booleanValue());
         if (view.isCumulated())
         {
            // Cumulated views must carry cumulationIntervalType; provideEmptyGroupValues is
            // optional and stays false when absent.
            String intervalTypeString = viewNode.getAttributes().getNamedItem("cumulationIntervalType").getNodeValue();
            view.setIntervalType(intervalTypeString);
            
            Node attributeNode =  viewNode.getAttributes().getNamedItem(PROVIDE_EMPTY_GROUP_VALUES_ATT_TAG);
            
            if(null != attributeNode)
            {
               String providesEmptyGroupValuesString = attributeNode.getNodeValue();
               view.setProvideEmptyGroupValues(Boolean.valueOf(providesEmptyGroupValuesString).booleanValue());                  
            }
         }
         
         // Defaults to false when the attribute is missing; the base class setter ignores the
         // value, so it is kept only by subclasses that override it.
         Node addActiveTimeColumnNode = viewNode.getAttributes().getNamedItem(ADD_TOTAL_ACTIVE_TIME_COLUMN_ATT_TAG);
         String addTotalActiveTimeColumnString = Boolean.FALSE.toString();
         if (addActiveTimeColumnNode != null)
         {
            addTotalActiveTimeColumnString = addActiveTimeColumnNode.getNodeValue();
         }
         view.setAddingTotalActiveTimeColumn(Boolean.valueOf(addTotalActiveTimeColumnString).booleanValue());         
         
         // A missing attribute leaves the flag false, and isUsingExpressionBuilder honours it only
         // when canUseExpressionBuilder returns true.
         Node useExprBuilderAttNode = viewNode.getAttributes().getNamedItem(USE_EXPRESSION_BUILDER_ATT_TAG);
         if(null != useExprBuilderAttNode)
         {
            String useExpressionBuilder = useExprBuilderAttNode.getNodeValue();
            view.setUseExpressionBuilder(Boolean.valueOf(useExpressionBuilder).booleanValue());
         }
         
         // Children are handled in document order: column, columnProvider and expression elements
         // are processed, while whitespace text nodes and other element names are skipped.
         nodeList = viewNode.getChildNodes();
         for (int n = 0; n < nodeList.getLength(); n++)
         {
            Node node = nodeList.item(n);
            if ("column".equalsIgnoreCase(node.getNodeName()))
            {
               GroupColumn rawGroupColumn = View.processColumnNode(node, view);
               // A foreign data column placed directly under the view is wrapped in a new
               // ForeignDataDescriptor built from the column's own properties, and the descriptor
               // is registered as a provider, which also adds the column to the view.
               if (rawGroupColumn instanceof ForeignDataColumn)
               {
                  Properties properties = new Properties();
                  NodeList propertyNodeList = node.getChildNodes();
                  for (int m = 0; m < propertyNodeList.getLength(); m++)
                  {
                     Node propertyNode = propertyNodeList.item(m);
                     if (propertyNode.getNodeName().equalsIgnoreCase("property"))
                     {
                        String propertyName = propertyNode.getAttributes().getNamedItem("name").getNodeValue();
                        String propertyValue = "";
                        NodeList propertyValueNodeList = propertyNode.getChildNodes();
                        for (int k = 0; k < propertyValueNodeList.getLength(); k++)
                        {
                           propertyValue += propertyValueNodeList.item(k).getNodeValue();
                        }
                        properties.setProperty(propertyName, propertyValue);
                     }
                  }
                  ForeignDataColumn foreignDataColumn = (ForeignDataColumn) rawGroupColumn;
                  // qualifiedForeignJoinColumnName and joinColumnName must be present, and an
                  // empty one becomes null. For useOuterJoin, an empty value gives false, a
                  // missing one goes through Boolean.valueOf(null), which is also false, and
                  // otherwise the text is parsed, so TRUE gives true.
                  ForeignDataDescriptor foreignDataDescriptor = new ForeignDataDescriptor(foreignDataColumn.getView(),
                        foreignDataColumn.getName(), //
                        (properties.getProperty("qualifiedForeignJoinColumnName").length() > 0) ? properties
                              .getProperty("qualifiedForeignJoinColumnName") : null, //
                        (properties.getProperty("joinColumnName").length() > 0) ? properties
                              .getProperty("joinColumnName") : null,
                        // If the outer join option is empty, set it to "false"
                        (properties.getProperty("useOuterJoin") != null && properties.getProperty("useOuterJoin")
                              .length() <= 0) ? false : Boolean.valueOf(properties.getProperty("useOuterJoin"))
                              .booleanValue());
                  foreignDataDescriptor.addGroupColumn(foreignDataColumn);
                  view.addColumnProvider(foreignDataDescriptor);
               }
               else
               {
                  view.addGroupColumn(rawGroupColumn);
               }
            }
            else if ("columnProvider".equalsIgnoreCase(node.getNodeName()))
            {
               // The provider already holds its nested columns, and addColumnProvider adds them to
               // the view's lists.
               view.addColumnProvider(View.processProviderNode(node, view));
            }
            else if (EXPRESSION_TAG_NAME.equalsIgnoreCase(node.getNodeName()))
            {
               // A later expression element replaces an earlier one.
               view.setExpression(View.processExpression(node));
            }
         }
         if (log.isDebugEnabled())
         {
            log.debug("All columns parsed.");
         }

         // Group-by names are resolved only after all columns exist. The attribute is a
         // comma-separated list, so State, Priority selects the columns named State and Priority
         // after trimming; a name without a matching column adds null to the list.
         if (view.isCumulated())
         {
            Node groupByColumnAttributeNode = viewNode.getAttributes().getNamedItem(GROUP_BY_COLUMNS_ATT_TAG);
            if (groupByColumnAttributeNode != null)
            {
               String[] groupByColumnNames = groupByColumnAttributeNode.getNodeValue().split(",");
               List list = new ArrayList();
               for (int n = 0; n < groupByColumnNames.length; n++)
               {
                  list.add(view.findGroupColumnByName(groupByColumnNames[n].trim()));
               }
               // setGroupByGroupColumns also rebuilds the cumulated leaf list from the group
               // columns read above.
               view.setGroupByGroupColumns(list);
            }
         }

         return view;
      }
      catch (ParserConfigurationException e1)
      {
         // Each checked failure of parsing or reflective construction is logged and rethrown
         // unchecked, and the same pattern repeats below.
         log.error(e1);
         throw new RuntimeException(e1);
      }
      catch (SAXException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (ClassNotFoundException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (SecurityException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (IllegalArgumentException e)
      {
         log.error(e);
         throw new RuntimeException(e);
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
      catch (InvocationTargetException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates one GroupColumn reflectively from a column element: the type attribute names the
    * column class, columntype names the value class, and the property child elements become its
    * Properties.
    */
   private static GroupColumn processColumnNode(Node columnNode, View view)
   {
      try
      {
         String typeString = columnNode.getAttributes().getNamedItem("type").getNodeValue();
         if (log.isDebugEnabled())
         {
            log.debug("Parsing column " + typeString);
         }
         Class type = Class.forName(typeString);
         String nameString = columnNode.getAttributes().getNamedItem("name").getNodeValue();
         String columnTypeString = columnNode.getAttributes().getNamedItem("columntype").getNodeValue();
         Class columnType = Class.forName(columnTypeString);
         Properties properties = new Properties();
         NodeList propertyNodeList = columnNode.getChildNodes();
         // Property values are collected as in readFromXML, by concatenating the node values of
         // all children.
         for (int m = 0; m < propertyNodeList.getLength(); m++)
         {
            Node propertyNode = propertyNodeList.item(m);
            if (propertyNode.getNodeName().equalsIgnoreCase("property"))
            {
               String propertyName = propertyNode.getAttributes().getNamedItem("name").getNodeValue();
               String propertyValue = "";
               NodeList propertyValueNodeList = propertyNode.getChildNodes();
               for (int k = 0; k < propertyValueNodeList.getLength(); k++)
               {
                  propertyValue += propertyValueNodeList.item(k).getNodeValue();
               }
               if (log.isDebugEnabled())
               {
                  log.debug(propertyName + "=" + propertyValue);
               }
               properties.setProperty(propertyName, propertyValue);
            }
         }

         // The column class needs a public constructor taking the view, the name, the value type
         // and the properties.
         Constructor constructor = type.getConstructor(new Class[] { View.class, String.class, Class.class,
               Properties.class });
         
         // For specifications without a version, or where 4.9.0 compares as 1 against the view's
         // version, a structured data column name that starts with its parent's name and an
         // underscore loses that prefix: parent Order and column Order_amount give amount.
         Version upgradeVersion = new Version(4,9,0);
         Version viewVersion = view.getVersion();
         
         // Remove prefixed header structured column name for reports smaller than version 4.9 
         if( (viewVersion == null || upgradeVersion.compareTo(viewVersion) == 1) && StructDataColumn.class.isAssignableFrom(type) )
         {
            // The parent is either a columnProvider element or the view element, and both carry a
            // name attribute.
            String providerName = columnNode.getParentNode().getAttributes().getNamedItem("name").getNodeValue();
            if(nameString.startsWith(providerName+"_"))
            {
               nameString = nameString.substring(providerName.length() + 1);
            }
         }
         
         return (GroupColumn) constructor.newInstance(new Object[] { view, nameString,
               columnType, properties });
      }
      catch (ClassNotFoundException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (InstantiationException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * getXMLSpecification writes a newline before the CDATA section, so the first child is that
    * text and its sibling is the CDATA holding the expression; an element with a single child
    * yields an empty string.
    */
   private static String processExpression(Node expressionNode)
   {
      Node child = expressionNode.getFirstChild();
      Node sibling = child.getNextSibling();
      return (sibling != null) ? sibling.getNodeValue() : "";
   }

   /**
    * Builds a ColumnProvider of the class named in the type attribute through its public
    * constructor taking view, name and properties, then parses each nested column element and adds
    * it to the provider. The columns reach the view only when the caller passes the provider to
    * addColumnProvider.
    */
   private static ColumnProvider processProviderNode(Node providerNode, View view)
   {
      try
      {
         String typeString = providerNode.getAttributes().getNamedItem("type").getNodeValue();
         if (log.isDebugEnabled())
         {
            log.debug("Parsing provider " + typeString);
         }
         Class type = Class.forName(typeString);
         String nameString = providerNode.getAttributes().getNamedItem("name").getNodeValue();
         Properties properties = new Properties();
         NodeList propertyNodeList = providerNode.getChildNodes();
         for (int m = 0; m < propertyNodeList.getLength(); m++)
         {
            Node propertyNode = propertyNodeList.item(m);
            if (propertyNode.getNodeName().equalsIgnoreCase("property"))
            {
               String propertyName = propertyNode.getAttributes().getNamedItem("name").getNodeValue();
               String propertyValue = "";
               NodeList propertyValueNodeList = propertyNode.getChildNodes();
               for (int k = 0; k < propertyValueNodeList.getLength(); k++)
               {
                  propertyValue += propertyValueNodeList.item(k).getNodeValue();
               }
               if (log.isDebugEnabled())
               {
                  log.debug(propertyName + "=" + propertyValue);
               }
               properties.setProperty(propertyName, propertyValue);
            }
         }
         Constructor constructor = type.getConstructor(new Class[] { View.class, String.class, Properties.class });
         ColumnProvider provider = (ColumnProvider) constructor.newInstance(new Object[] { view, nameString,
               properties });
         NodeList nodeList = providerNode.getChildNodes();
         for (int n = 0; n < nodeList.getLength(); n++)
         {
            Node node = nodeList.item(n);
            if ("column".equalsIgnoreCase(node.getNodeName()))
            {
               GroupColumn groupColumn = View.processColumnNode(node, view);
               provider.addGroupColumn(groupColumn);
            }
         }

         return provider;
      }
      catch (ClassNotFoundException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (InstantiationException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Sets the day interval as default and creates the empty lists before calling
    * createDefaultFields, which can therefore add columns and parameters. groupByGroupColumns,
    * groupByDomains and aliasRegistry are assigned only afterwards, and subclass field
    * initializers have not run yet either, so createDefaultFields must not rely on them.
    */
   protected View(String id)
   {
      this.id = id;
      this.intervalType = DAY_INTERVAL;
      this.uncumulatedGroupColumnList = new ArrayList();
      this.uncumulatedLeafColumnList = new ArrayList();
      this.cumulatedGroupColumnList = new ArrayList();
      this.cumulatedLeafColumnList = new ArrayList();
      this.columnProviderList = new ArrayList();
      this.optionalColumnProviderList = new ArrayList();
      this.parameters = new ArrayList();
      this.createDefaultFields();
      this.groupByGroupColumns = new ArrayList();
      this.groupByDomains = new List[0];
      this.aliasRegistry = new DataColumnAliasRegistry();
   }

   /**
    * Creates the default fields for this view.
    */
   protected abstract void createDefaultFields();

   /**
    * Removes all columns of this view.
    */
   protected void clearAllFields()
   {
      // Parameters, group-by columns and the expression are left untouched.
      uncumulatedGroupColumnList.clear();
      uncumulatedLeafColumnList.clear();
      cumulatedGroupColumnList.clear();
      cumulatedLeafColumnList.clear();
      columnProviderList.clear();
      optionalColumnProviderList.clear();
   }

   public String getName()
   {
      return this.id;
   }

   public Version getVersion()
   {
      return this.version;
   }
   
   public void setVersion(Version version)
   {
      this.version = version;
   }
   
   public void setName(String name)
   {
      this.id = name;
   }

   public String getLabel()
   {
      if (isCumulated())
      {
         // The label key is View. plus the view's name; a cumulated view appends, in parentheses,
         // the localized text stored under View.cumulated.
         return Messages.getString("View." + this.id) + " (" + Messages.getString("View." + CUMULATED) + ")";
      }
      else
      {
         return Messages.getString("View." + this.id);
      }
   }

   public GroupColumn findGroupColumnByName(String name)
   {
      // Searches the list of the current mode, so whether a name is found depends on the cumulated
      // flag; the first match wins and null means none.
      for (int n = 0; n < getGroupColumns().size(); n++)
      {
         GroupColumn groupColumn = (GroupColumn) getGroupColumns().get(n);
         if (groupColumn.getName().equals(name))
         {
            return groupColumn;
         }
      }

      return null;
   }

   public GroupColumn findGroupColumnByParameter(Parameter parameter)
   {
      // The union of both lists is searched in no particular order; the first column whose
      // table-aliased column ID equals the parameter's column ID, ignoring case, is returned, and
      // columns without a database reference are skipped.
      Set allGroupColumns = new HashSet(uncumulatedGroupColumnList);
      allGroupColumns.addAll(cumulatedGroupColumnList);

      for (Iterator iter = allGroupColumns.iterator(); iter.hasNext();)
      {
         GroupColumn groupColumn = (GroupColumn) iter.next();
         DbColumnRef dbColumnRef = groupColumn.getDbColumnRef();
         if (dbColumnRef != null
               && dbColumnRef.getTableAliasedColumnId().equalsIgnoreCase(parameter.getColumnID()))
         {
            return groupColumn;
         }
      }

      return null;
   }

   public void addColumnProvider(ColumnProvider provider)
   {
      // The provider is recorded first, then each of its group columns goes through
      // addGroupColumn; entries that are not GroupColumn instances are ignored.
      columnProviderList.add(provider);
      Iterator iter = provider.getGroupColumns().iterator();
      while (iter.hasNext())
      {
         Object rawColumn = iter.next();
         if (rawColumn instanceof GroupColumn)
         {
            GroupColumn groupColumn = (GroupColumn) rawColumn;
            addGroupColumn(groupColumn);
         }
      }
   }

   public void removeColumnProvider(ColumnProvider provider)
   {   
      // Reverses addColumnProvider: each group column of the provider goes through
      // removeGroupColumn, which also drops its parameters and group-by entry, and then the
      // provider itself is removed; null is ignored.
      if (provider != null)
      {
         for (Iterator iter = provider.getGroupColumns().iterator(); iter.hasNext();)
         {
            Object rawColumn = iter.next();
            if (rawColumn instanceof GroupColumn)
            {
               GroupColumn groupColumn = (GroupColumn) rawColumn;
               removeGroupColumn(groupColumn);
            }         
         }
         columnProviderList.remove(provider);
      }
   }   
   
   public void addOptionalColumnProvider(ColumnProvider provider)
   {
      optionalColumnProviderList.add(provider);
   }

   public void removeOptionalColumnProvider(ColumnProvider provider)
   {
      // The provider's columns are removed from the view as well, even if it was registered only
      // as optional.
      removeColumnProvider(provider);
      optionalColumnProviderList.remove(provider);      
   }   
   
   public void addGroupColumn(GroupColumn field)
   {
      // Prepares the column through initViewParameter before it is listed in either mode.
      field.initViewParameter();
      // Adding the group column also adds the column for the uncumulated view as
      // well as its subfields for the cumulated view.
      addGroupColumnUncumulated(field);
      addGroupColumnCumulated(field);
   }

   /**
    * Protected so that subclasses can list a column for the uncumulated mode alone; addGroupColumn
    * calls both this and the cumulated variant.
    */
   protected void addGroupColumnUncumulated(GroupColumn column)
   {
      if (log.isDebugEnabled())
      {
         log.debug("Adding default field " + column.getFullName() + " in report " + this.getName() + ".");
      }
      uncumulatedGroupColumnList.add(column);
      // The group column is always the single leaf in the uncumulated view.
      uncumulatedLeafColumnList.add(column);
      if (log.isDebugEnabled())
      {
         log.debug("Added field " + column.getName() + " as leaf.");
      }
   }

   /**
    * A column with sub fields contributes those sub fields as cumulated leaves instead of itself,
    * so a column with two sub fields adds two leaves; a column without sub fields is its own leaf.
    */
   protected void addGroupColumnCumulated(GroupColumn column)
   {
      cumulatedGroupColumnList.add(column);

      Iterator iterator = column.getSubFields().iterator();
      // The outer check only tells the empty case apart; the while loop then drains the same
      // iterator.
      if (iterator.hasNext())
      {
         while (iterator.hasNext())
         {
            SubColumn subField = (SubColumn) iterator.next();
            cumulatedLeafColumnList.add(subField);
         }
      }
      else
      {
         cumulatedLeafColumnList.add(column);
      }
   }

   public void removeGroupColumn(GroupColumn column)
   {
      // Undoes both branches of addGroupColumn, removes the column's parameters from the view's
      // parameter list and drops it from the group-by list; null is ignored.
      if (column != null)
      {
         if (log.isDebugEnabled())
         {
            log.debug("Removing group column " + column.getFullName() + " in report " + this.getName() + ".");
         }

         uncumulatedGroupColumnList.remove(column);
         uncumulatedLeafColumnList.remove(column);

         cumulatedGroupColumnList.remove(column);
         Iterator iterator = column.getSubFields().iterator();
         if (iterator.hasNext())
         {
            while (iterator.hasNext())
            {
               SubColumn subField = (SubColumn) iterator.next();
               cumulatedLeafColumnList.remove(subField);
               if (log.isDebugEnabled())
               {
                  log.debug("Removed sub column " + subField.getFullName() + " for group column "
                        + column.getName());
               }
            }
         }
         else
         {
            cumulatedLeafColumnList.remove(column);
         }

         for (iterator = column.getParameters().iterator(); iterator.hasNext();)
         {
            Parameter parameter = (Parameter) iterator.next();
            parameters.remove(parameter);
         }

         groupByGroupColumns.remove(column);
      }
   }

   public List getGroupColumns()
   {
      // Returns the live list of the current mode, so changes made through it change the view.
      if (isCumulated())
      {
         return cumulatedGroupColumnList;
      }
      else
      {
         return uncumulatedGroupColumnList;
      }
   }

   public List getLeafFields()
   {
      // The order of this list is the column order of each row built by evaluateResultSet.
      if (isCumulated())
      {
         return cumulatedLeafColumnList;
      }
      else
      {
         return uncumulatedLeafColumnList;
      }
   }

   public List getLeafColumnsUncumulated()
   {
      return uncumulatedLeafColumnList;
   }

   public List getLeafColumnsCumulated()
   {
      return cumulatedLeafColumnList;
   }

   /**
    * Returns the number of user-defined columns of this view.
    */
   protected int getUserDefinedColumnsCount()
   {
      int columnCount = 0;

      // UserDefinedColumnsIterator decides which of the current mode's group columns are counted.
      for (Iterator iter = new UserDefinedColumnsIterator(getGroupColumns().iterator()); iter
            .hasNext();)
      {
         columnCount++;
         iter.next();
      }

      return columnCount;
   }

   /**
    * Returns the number of cumulatable columns of this view.
    */
   protected int getCumulatableColumnsCount()
   {
      int columnCount = 0;
      for (int n = 0; n < getGroupColumns().size(); n++)
      {
         GroupColumn column = (GroupColumn) getGroupColumns().get(n);
         if (column.isCumulatable() && column != groupByGroupColumns)
         {
            columnCount++;
         }
      }

      return columnCount;
   }

   /**
    * Returns the number of uncumulatable columns of this view.
    */
   protected int getUncumulatableColumnsCount()
   {
      int columnCount = 0;
      for (int n = 0; n < getGroupColumns().size(); n++)
      {
         GroupColumn column = (GroupColumn) getGroupColumns().get(n);
         if (!column.isCumulatable() && column != groupByGroupColumns)
         {
            columnCount++;
         }
      }

      return columnCount;
   }

   /**
    * Returns the index of the given column.
    * 
    * @param column
    *           the group column.
    */
   public int getColumnIndexUncumulated(GroupColumn column)
   {
      // Compares by identity and returns the zero-based position in the uncumulated group list, or
      // -1 when the column is not there.
      for (int n = 0; n < uncumulatedGroupColumnList.size(); n++)
      {
         if (column == uncumulatedGroupColumnList.get(n))
         {
            return n;
         }
      }
      return -1;
   }

   /**
    * Whether this report is cumulated.
    * 
    * @param cumulated
    *           the cumulated flag.
    */
   public void setCumulated(boolean cumulated)
   {
      // Only the flag changes: columns added with addGroupColumn sit in both list pairs, so the
      // new mode applies from the next call of getGroupColumns or getLeafFields.
      this.cumulated = cumulated;
   }

   /**
    * Returns the index of a direct process timestamp uncumulated column or -1 if none is
    * present.
    */
   protected int getUncumulatedTimestampColumnIndex()
   {
      // The base view reports no such column; subclasses override these index hooks.
      return -1;
   }

   /**
    * Returns the index of a direct process timestamp cumulated column or -1 if none is
    * present.
    */
   protected int getCumulatedTimestampColumnIndex()
   {
      return -1;
   }

   /**
    * Returns the index of a cumulated volume column or -1 if none is present.
    */
   protected int getCumulatedVolumeColumnIndex()
   {
      return -1;
   }

   /**
    * Whether this view can be cumulated.
    */
   public boolean canBeCumulated()
   {
      // Subclasses that support cumulation override canBeCumulated and mustBeCumulated; the base
      // view answers false to both.
      return false;
   }

   /**
    * Whether this view must be cumulated.
    */
   public boolean mustBeCumulated()
   {
      return false;
   }

   public List allowsUserDefinedDataColumns()
   {
      // A new list is built on each call, so callers may change it; the base view allows only
      // ModelPropertyColumn.
      List classList = new ArrayList();
      classList.add(ModelPropertyColumn.class);
      return classList;
   }

   /**
    * Whether this view is cumulated.
    */
   public boolean isCumulated()
   {
      return cumulated;
   }

   public boolean isProvidingEmptyGroupValues()
   {
      return provideEmptyGroupValues;
   }
   
   public void setProvideEmptyGroupValues(boolean provideEmptyGroupValues)
   {
      this.provideEmptyGroupValues = provideEmptyGroupValues;
   }
   
   /**
    * Returns the cumulation interval type.
    */
   public String getIntervalType()
   {
      return intervalType;
   }

   /**
    * Returns a list of possible cumulation interval types.
    */
   public static String[] getIntervalTypes()
   {
      return INTERVAL_TYPES;
   }

   /**
    * Sets the cumulation interval type.
    */
   public void setIntervalType(String intervalType)
   {
      this.intervalType = intervalType;
   }

   /**
    * Returns the type ID of this view.
    */
   public abstract String getReportType();

   public List getParameters()
   {
      return parameters;
   }

   public Parameter addParameter(String name, Class type, boolean nullable, String value, String columnID)
   {
      // Parameters are numbered from 1 in insertion order, so the third one added gets 3. Their
      // position in this list is also the index into the parameterValues array that
      // getParameterFilters reads.
      Parameter parameter = new Parameter(parameters.size() + 1, name, type, nullable, value, columnID);
      parameters.add(parameter);
      return parameter;
   }

   public Parameter getParameterByName(String name)
   {
      // Linear search by exact name; the first match wins and null means none.
      for (Iterator it = parameters.iterator(); it.hasNext();)
      {
         Parameter parameter = (Parameter) it.next();
         if (parameter.getName().equals(name))
         {
            return parameter;
         }
      }
      return null;
   }

   /**
    * Gets a list of candidate columns that can be used in the group by section.
    */
   public List getGroupByGroupCandidateColumns()
   {
      List list = new ArrayList();

      for (int n = 0; n < getGroupColumns().size(); n++)
      {
         GroupColumn groupColumn = (GroupColumn) getGroupColumns().get(n);
         // Candidates are predefined columns that are also in the uncumulated list, data columns
         // and foreign data columns, minus those already chosen for grouping; the scan follows the
         // current mode's list.
         if ((groupColumn.isPredefined() && uncumulatedGroupColumnList.contains(groupColumn))
               || groupColumn instanceof IDataColumn || groupColumn instanceof ForeignDataColumn)
         {
            if (!getGroupByGroupColumns().contains(groupColumn))
            {
               list.add(groupColumn);
            }
         }
      }

      return list;
   }

   /**
    * Gets the group by group columns.
    */
   public List getGroupByGroupColumns()
   {
      return groupByGroupColumns;
   }

   /**
    * Sets the groupByGroupColumns to the given list.
    * 
    * @param groupByGroupColumns
    *           the groupByGroupColumns to set
    */
   public void setGroupByGroupColumns(List groupByGroupColumns)
   {
      // The list is stored without copying, so later changes to the caller's list change the
      // grouping.
      if (groupByGroupColumns == null)
      {
         throw new IllegalArgumentException("Group by-column list must not be null.");
      }

      this.groupByGroupColumns = groupByGroupColumns;

      // The cumulated leaf list is rebuilt from scratch: a group-by column becomes one leaf
      // itself, while any other column contributes its sub fields, or itself when it has none.
      // With column A as group-by and column B having two sub fields, the leaves are A, B1, B2.
      cumulatedLeafColumnList.clear();
      // Iterates getGroupColumns, which is the cumulated list only when the view is already
      // cumulated.
      for (int n = 0; n < getGroupColumns().size(); n++)
      {
         GroupColumn groupColumn = (GroupColumn) getGroupColumns().get(n);
         if (groupByGroupColumns.contains(groupColumn))
         {
            cumulatedLeafColumnList.add(groupColumn);
         }
         else
         {
            Iterator iterator = groupColumn.getSubFields().iterator();
            if (iterator.hasNext())
            {
               while (iterator.hasNext())
               {
                  SubColumn subField = (SubColumn) iterator.next();
                  cumulatedLeafColumnList.add(subField);
               }
            }
            else
            {
               cumulatedLeafColumnList.add(groupColumn);
            }
         }
      }
   }

   /**
    * Returns the select portion of the sql query.
    * 
    * @return the select string.
    */
   public String getSelectString()
   {
      LogUtils.enterInternal(log, "getSelectString()");
      final String separator = ", ";
      String selectString = "";
      boolean first = true;
      // Only uncumulated group columns are selected, whatever the mode; two columns with query
      // variables pi.oid and pi.state give pi.oid, pi.state.
      for (Iterator iterator = uncumulatedGroupColumnList.iterator(); iterator.hasNext();)
      {
         GroupColumn groupColumn = (GroupColumn) iterator.next();
         // Not all group columns have a query variable.
         if (groupColumn.getQueryVariable() == null)
         {
            continue;
         }
         if (first)
         {
            first = false;
         }
         else
         {
            selectString += separator;
         }
         selectString += groupColumn.getQueryVariable();
      }
      LogUtils.exitInternal(log, "getSelectString()");
      return selectString;
   }

   /**
    * Returns the from part of the sql query.
    * 
    * @return the from string.
    */
   public String getFromString()
   {
      LogUtils.enterInternal(log, "getFromString()");
      StringBuffer buffer = new StringBuffer(100);
      // tableNames is filled by subclasses and maps each table name to its alias, so it must be
      // set before this runs. With default schema S, an entry process_instance to pi becomes
      // S.process_instance pi; entries are joined with commas in the map's iteration order.
      for (Iterator it = tableNames.keySet().iterator(); it.hasNext();)
      {
         String key = (String) it.next();
         buffer.append(getQualifiedTableName(key)).append(" ").append(tableNames.get(key));
         if (it.hasNext())
         {
            buffer.append(", ");
         }
      }
      LogUtils.exitInternal(log, "getFromString()");
      return buffer.toString();
   }

   /**
    * Returns the where part of the sql query.
    * 
    * @return the where string.
    */
   public String getWhereString(Object[] parameters)
   {
      LogUtils.enterInternal(log, "getWhereString()");
      // The where string is depending from the view and has to be implemented in the
      // corresponding view class.
      LogUtils.exitInternal(log, "getWhereString()");
      return null;
   }

   /**
    * Returns the query string.
    * 
    * @return the query string.
    */
   public String getQueryString(Object[] parameters)
      throws ProcessDatabaseQueryException
   {
      LogUtils.enterInternal(log, "getQueryString()");
      // Produces select distinct, the select list, from and the from list, and adds where only
      // when the subclass returns a non-blank where string, for example select distinct pi.oid
      // from process_instance pi.
      String queryString = "select distinct ";
      queryString += getSelectString();
      queryString += " from ";
      queryString += getFromString();
      // Where strings built with getParameterFilters add timestamp values to queryValues, so the
      // caller has to clear that list first, as executeQuery does.
      String whereClause = getWhereString(parameters);
      if (whereClause != null && whereClause.trim().length() > 0)
      {
         queryString += " where ";
         queryString += whereClause;
      }
      LogUtils.exitInternal(log, "getQueryString()");
      return queryString;
   }
   
   /**
    * Maps each user-defined data column among the group columns and the given prefetch columns to
    * OIDs, keyed by the pair of data ID and xpath. The query runs on the connection field, so that
    * field must already be set, as executeQuery does before calling determineGroupByNecessity.
    */
   protected Map<Pair<String, String>, List<Long>> collectDataOids(List<IDataPrefetchColumn> dataPrefetchColumns)
         throws SQLException
   {
      // The current mode's group columns are copied and the prefetch columns appended, so both are
      // scanned by the same iterator.
      List<IDataPrefetchColumn> groupColumns = new ArrayList<IDataPrefetchColumn>(getGroupColumns());
      groupColumns.addAll(dataPrefetchColumns);

      PreparedStatement ps = null;
      ResultSet rs = null;
      Iterator iterator = new UserDefinedColumnsIterator(groupColumns.iterator());

      // Predicates for filtering out relevant data.
      Set predicates = new HashSet();

      Map<Pair<String, String>, List<Long>> dataOIDListsMap = new HashMap<Pair<String, String>, List<Long>>();
      while (iterator.hasNext())
      {
         GroupColumn groupColumn = (GroupColumn) iterator.next();
         if (groupColumn instanceof IDataColumn)
         {
            IDataColumn dataColumn = (IDataColumn) groupColumn;
            // Plain data columns match rows without structured data, structured columns match
            // their xpath and enumeration columns an empty xpath; the Set drops duplicate
            // predicates when two columns produce the same one.
            String xpathPredicate = "' and sd.xpath is null)";
            if (dataColumn instanceof StructDataColumn)
            {
               StructDataColumn column = (StructDataColumn) dataColumn;
               xpathPredicate = "' and sd.xpath = '" + column.getXpath() + "')";
            }
            else if (dataColumn instanceof EnumStructDataColumn)
            {
               xpathPredicate = "' and sd.xpath = '')";
            }
            predicates.add("(d.id = '" + dataColumn.getDataId() + xpathPredicate);
         }
      }
      // Without any data column no query runs and the empty map is returned.
      if (!predicates.isEmpty())
      {
         String compoundPredicate = StringUtils.join(predicates.iterator(), " or ");
         
         StringBuffer buffer = new StringBuffer(500);
         // The left outer join keeps data without structured entries, whose xpath is then null;
         // rows are ordered by data ID and xpath.
         buffer.append("select distinct d.id, d.oid, sd.xpath, sd.oid") //
               .append(" from ")
               .append(getCurrentPartitionSqlFragment(getQualifiedTableName(DATA_TABLE_NAME), "d")) //
               .append(" left outer join ").append(getQualifiedTableName(STRUCT_DATA_TABLE_NAME + " " + SD_ALIAS)) //
               .append(" on(d.oid = sd.data and d.model = sd.model)") //
               .append(" where ").append(compoundPredicate) //
               .append(" order by d.id, sd.xpath");
         
         ps = connection.prepareStatement(buffer.toString());
         if (log.isDebugEnabled())
         {
            log.debug("Executing query: " + buffer.toString());
         }
         rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, buffer.toString());

         while (rs.next())
         {
            // Keys pair the data ID with the xpath, or with an empty string for plain data: data
            // Count gives a key with an empty second part, and structured data Order with xpath
            // amount gives the pair Order and amount.
            String dataId = replaceNull(rs.getString(1), "");

            String xpath = rs.getString(3);
            Pair absoluteDataId = new Pair(dataId, replaceNull(xpath, ""));

            Long oid;
            if (xpath != null)
            {
               // For structured data, the structured_data OID has to be retrieved.
               oid = new Long(rs.getLong(4));
            }
            else
            {
               oid = new Long(rs.getLong(2));
            }

            // Each key collects the OIDs of all its rows in result order.
            List dataOIDList = dataOIDListsMap.get(absoluteDataId);
            if (dataOIDList == null)
            {
               dataOIDList = new ArrayList();
               dataOIDListsMap.put(absoluteDataId, dataOIDList);
            }
            dataOIDList.add(oid);
         }
         // Closing the statement closes its result set as well.
         ps.close();
         return dataOIDListsMap;
      }
      else
      {
         return dataOIDListsMap;
      }
   }
   
   private static String replaceNull(String inputValue, String defaultValue)
   {
      // Returns the default for null; in collectDataOids a null xpath becomes an empty string.
      return inputValue != null ? inputValue : defaultValue;
   }

   /**
    * Doubles single quotes so that the value can be used inside an SQL string literal.
    */
   private static String escapeQuotes(String value)
   {
      return value != null ? value.replace("'", "''") : null;
   }
   
   /**
    * Accesses the rows of the result set, extracts their columns one by one and creates
    * the two-dimensional array of result data.
    * 
    * @param deployedModels
    *           the list of deployed models.
    * @param resultSet
    *           the result set.
    * @return the converted table data.
    */
   public Object[][] evaluateResultSet(List deployedModels, ResultSet resultSet,
         Object[] parameterValues)
   {
      LogUtils.enterInternal(log, "evaluateResultSet()");
      try
      {
         List rows = new ArrayList();
         while (resultSet.next())
         {
            // Each row array is sized to the current mode's leaf list, and result column n+1 fills
            // slot n, so the select list must follow the order of the leaf fields.
            Object[] row = new Object[getLeafFields().size()];
            for (int n = 0; n < getLeafFields().size(); n++)
            {
               Column column = (Column) getLeafFields().get(n);
               if (log.isDebugEnabled())
               {
                  log.debug("Column " + column.getName() + " type " + column.getType());
               }
               // Date and Timestamp columns are read as long milliseconds and wrapped; Long and
               // Integer are read as primitives, so SQL NULL becomes 0, while String and other
               // types return null for SQL NULL.
               if (column.getType() == Date.class)
               {
                  row[n] = new Date(resultSet.getLong(n + 1));
               }
               else if (column.getType() == Long.class)
               {
                  row[n] = new Long(resultSet.getLong(n + 1));
               }
               else if (column.getType() == Integer.class)
               {
                  row[n] = new Integer(resultSet.getInt(n + 1));
               }
               else if (column.getType() == String.class)
               {
                  row[n] = resultSet.getString(n + 1);
               }
               else if (column.getType() == Timestamp.class)
               {
                  row[n] = new Timestamp(resultSet.getLong(n + 1));
               }
               else
               {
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
         // The exception is logged at debug level and rethrown unchecked; executeQuery wraps it
         // again.
         log.debug(e);
         throw new RuntimeException(e);
      }
   }

   protected Object[][] convertRowsToRowSet(List rows)
   {
      LogUtils.enterInternal(perf, "convertRowsToRowSet()");
      if (log.isDebugEnabled())
      {
         log.debug("Creating row set for row count " + rows.size());
      }
      // The row arrays themselves are placed into the outer array without being copied; an empty
      // list gives a zero-length array.
      Object[][] rowSet = new Object[rows.size()][];
      for (int n = 0; n < rows.size(); n++)
      {
         rowSet[n] = (Object[]) rows.get(n);
      }
      if (log.isDebugEnabled())
      {
         log.debug("Row set populated.");
      }
      LogUtils.exitInternal(perf, "convertRowsToRowSet()");
      return rowSet;
   }

   /**
    * Returns the xml specification of this view.
    */
   public String getXMLSpecification()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<view type='");
      buffer.append(this.getClass().getName());
      buffer.append("' name='");
      buffer.append(this.getName());
      buffer.append("' version='");
      // The version attribute is always the running version, so a specification that is read back
      // skips the renaming that processColumnNode applies to versions before 4.9.0.
      buffer.append(CurrentVersion.getVersion());
      buffer.append("' cumulated='");
      buffer.append(this.isCumulated());
      // Interval type, group-by names and provideEmptyGroupValues are written only for cumulated
      // views, which is where readFromXML looks for them; group-by names are joined with a comma
      // and a space, which readFromXML splits on the comma and trims.
      if (this.isCumulated())
      {
         buffer.append("' cumulationIntervalType='");
         buffer.append(this.getIntervalType());
         if (this.getGroupByGroupColumns().size() > 0)
         {
            buffer.append("' ").append(GROUP_BY_COLUMNS_ATT_TAG).append("='");
            for (int n = 0; n < this.getGroupByGroupColumns().size(); n++)
            {
               if (n > 0)
               {
                  buffer.append(", ");
               }
               buffer.append(((GroupColumn) this.getGroupByGroupColumns().get(n)).getName());
            }
         }
         
         buffer.append("' ").append(PROVIDE_EMPTY_GROUP_VALUES_ATT_TAG).append("='");         
         buffer.append(this.isProvidingEmptyGroupValues());
      }
      buffer.append("' ").append(ADD_TOTAL_ACTIVE_TIME_COLUMN_ATT_TAG).append("='");
      buffer.append(this.isAddingTotalActiveTimeColumn());      
      buffer.append("' ").append(USE_EXPRESSION_BUILDER_ATT_TAG).append("='");
      buffer.append(this.isUsingExpressionBuilder());
      buffer.append("'>\n");
      
      // The expression goes into a CDATA section after a newline, the layout that
      // processExpression relies on.
      buffer.append(EXPRESSION_TAGS[0]).append("\n")
            .append("<![CDATA[").append(getExpression()).append("]]>\n")
            .append(EXPRESSION_TAGS[1]).append("\n");
      
      // Map the group columns of all column providers to their provider.
      Set processedColumnProviders = new HashSet();
      Map columnProvidersByGroupColumn = new HashMap();
      for (Iterator providerIter = getColumnProvider().iterator(); providerIter.hasNext(); )
      {
         Object rawProvider = providerIter.next();
         if (rawProvider instanceof ColumnProvider)
         {
            ColumnProvider provider = (ColumnProvider) rawProvider;
            for (Iterator columnIter = provider.getGroupColumns().iterator(); columnIter.hasNext(); )
            {
               columnProvidersByGroupColumn.put(columnIter.next(), provider);
            }
         }
      }

      // Only columns passed by UserDefinedColumnsIterator are written.
      Iterator iterator = new UserDefinedColumnsIterator(this.getGroupColumns().iterator());
      while (iterator.hasNext())
      {
         GroupColumn groupColumn = (GroupColumn) iterator.next();
         // A column that is one of many of a provider is written as its whole provider, once per
         // provider, with processedColumnProviders recording the providers already written.
         if (groupColumn instanceof IOneOfManyColumns)
         {
            IOneOfManyColumns oneOfMany = (IOneOfManyColumns) groupColumn;
            ColumnProvider columnProvider = oneOfMany.getColumnProvider();
            if (!processedColumnProviders.contains(columnProvider))
            {
               // Append spec of column provider (including all columns) instead of oneOfMany column, if the spec has not been
               // appended yet.
               buffer.append(columnProvider.getXMLSpecification());
               processedColumnProviders.add(columnProvider);
            }
         }
         else
         {
            buffer.append(groupColumn.getXMLSpecification());
         }
      }
      buffer.append("</view>");

      return buffer.toString();
   }

   /**
    * Returns the XML specification of this view as an encoded string.
    */
   public String getXMLSpecificationEncoded()
   {
      LogUtils.enterInternal(log, "getXMLSpecificationEncoded()");
      String specification;

      // Only < and > are encoded.
      specification = getXMLSpecification();
      // Together with readFromXMLEncoded this gives a round trip in which angle brackets never
      // appear, for example the start of the view element is written as @lt;view.
      specification = specification.replaceAll("<", "@lt;");
      specification = specification.replaceAll(">", "@gt;");

      LogUtils.exitInternal(log, "getXMLSpecificationEncoded()");
      return specification;
   }

   /**
    * This method takes the expression for the view and converts it to a String correct
    * for the where clause of a SQL statement. This includes the following 1) replace all
    * identifiers by their DB fields taken from the column reference 2) replace all tokens
    * identified as parameters with the parameter value 3) put the whole thing in
    * parenthesis 4) if requested, put 'AND' in front
    * 
    * @param useAnd
    *           the useAnD flag.
    * @param parameters
    *           the parameters.
    * @return the where clause fragment.
    */
   protected String getWhereExpressionFragment(Object[] parameters, boolean useAnd)
   {
      // Newlines become spaces and true and false, in any letter case, become 1 and 0 before
      // parsing, so State = TRUE becomes State = 1.
      String expressionString = StringUtils.replace(getExpression(), "\n", " ");
      // replacing true & false by 1 & 0
      expressionString = expressionString.replaceAll("(?i:true)", "1");
      expressionString = expressionString.replaceAll("(?i:false)", "0");

      // if object is of one of the timestamp classes, .toString() has to be
      // substituted by .getTime() for the DB!
      expressionString = ViewUtils.replaceDateWithTimeInMillis(expressionString);

      StringBuffer expressionBuffer = new StringBuffer(expressionString);

      // An empty expression gives an empty fragment, without parentheses or AND.
      if (StringUtils.isEmpty(expressionBuffer.toString()))
      {
         return "";
      }

      try
      {

         // 1) replace all identifiers by their DB fields taken from the column reference
         Map identifiersWithPosition = ParsingUtils.getIdentifiers(expressionBuffer.toString());
         Map identifierGroupColumns = new HashMap(identifiersWithPosition.size());
         for (Iterator iterator = identifiersWithPosition.keySet().iterator(); iterator.hasNext();)
         {
            // Check whether all identifiers are valid and retrieve their column
            // references.
            String identifier = (String) iterator.next();
            // Every identifier has to name a group column; otherwise the whole fragment fails with
            // an exception.
            GroupColumn column = ViewUtils.findGroupColumnByIdentifier(this, identifier);
            if (column == null)
            {
               throw new RuntimeException("Unknown identifier: " + identifier);
            }
            identifierGroupColumns.put(identifier, column);
         }

         // order identifiers by position
         Map identifiersOrderedByPosition = new TreeMap(new IntegerComparator());
         // IntegerComparator sorts descending, so occurrences are replaced from the end of the
         // text backwards and each replacement leaves the offsets of earlier ones unchanged: with
         // occurrences at 1 and 12, the one at 12 is replaced first.
         for (Iterator iterator = identifiersWithPosition.keySet().iterator(); iterator.hasNext();)
         {
            String identifier = (String) iterator.next();
            List positions = (List) identifiersWithPosition.get(identifier);
            for (Iterator posIterator = positions.iterator(); posIterator.hasNext();)
            {
               Pair position = (Pair) posIterator.next();
               identifiersOrderedByPosition.put(position.getSecond(), identifier);
            }
         }

         for (Iterator iterator = identifiersOrderedByPosition.keySet().iterator(); iterator.hasNext();)
         {
            Integer position = (Integer) iterator.next();
            int offset = position.intValue() - 1;
            String identifier = (String) identifiersOrderedByPosition.get(position);
            GroupColumn column = (GroupColumn) identifierGroupColumns.get(identifier);

            String dbColumn;
            // Data columns are mapped through dataMapper, which must already be set, as
            // determineGroupByNecessity does; other columns need a DbColumnRef and use its
            // table-aliased column ID.
            if (column instanceof IDataColumn)
            {
               IDataColumn dataColumn = (IDataColumn) column;
               dbColumn = dataMapper.getAliasedColumn(dataColumn);
            }
            else
            {
               DbColumnRef dbColumnRef = column.getDbColumnRef();
               if (dbColumnRef == null)
               {
                  throw new RuntimeException("This column has no valid database column reference.");
               }
               dbColumn = dbColumnRef.getTableAliasedColumnId();
            }

            // Only the first match from the occurrence's offset on is replaced, and the rewritten
            // tail overwrites the rest of the buffer; Integer.MAX_VALUE as end just means up to
            // the end.
            String modifiedSubstring = expressionBuffer.substring(offset).replaceFirst(identifier, dbColumn);
            expressionBuffer.replace(offset, // start of replacement
                  Integer.MAX_VALUE, // end is not known, use MaxInt
                  modifiedSubstring // String to insert
            );

         }

         // 2) replace all tokens identified as parameters with the parameter value
         Map expressionsWithPosition = ParsingUtils.getExpressions(expressionBuffer.toString());

         // order parameters by position
         Map expressionsOrderedByPosition = new TreeMap(new IntegerComparator());
         // Parameter tokens are also processed from the last position to the first, for the same
         // offset reason.
         for (Iterator iterator = expressionsWithPosition.keySet().iterator(); iterator.hasNext();)
         {
            String currentExpression = (String) iterator.next();
            List positions = (List) expressionsWithPosition.get(currentExpression);
            for (Iterator posIterator = positions.iterator(); posIterator.hasNext();)
            {
               Pair position = (Pair) posIterator.next();
               expressionsOrderedByPosition.put(position.getSecond(), currentExpression);
            }
         }

         for (Iterator iterator = expressionsOrderedByPosition.keySet().iterator(); iterator.hasNext();)
         {
            Integer position = (Integer) iterator.next();
            int offset = position.intValue() - 1;
            String currentExpression = (String) expressionsOrderedByPosition.get(position);
            // validateParameterExpression returns the Parameter and the method named in the token.
            // The value comes from parameters at the parameter's last index in getParameters, so
            // values must be Strings in the order of that list.
            Pair validationResult = ViewUtils.validateParameterExpression(this, currentExpression);
            Parameter parameter = (Parameter) validationResult.getFirst();
            String method = (String) validationResult.getSecond();

            int indexOf = getParameters().lastIndexOf(parameter);
            String parameterValue = (String) parameters[indexOf];
            // Strings are quoted with single quotes doubled, so it's becomes 'it''s'. Timestamps
            // must parse with Timestamp.valueOf and become a quoted literal for toString() or
            // milliseconds for getTime(); Long and Integer values are parsed and printed again, so
            // 42 with surrounding blanks becomes 42 and non-numeric text throws
            // NumberFormatException.
            if (String.class == parameter.getType())
            {
               parameterValue = "'" + escapeQuotes(parameterValue) + "'";
            }
            else if (java.sql.Timestamp.class == parameter.getType())
            {
               Timestamp ts = Timestamp.valueOf(parameterValue);
               if (("toString()").equals(method))
               {
                  parameterValue = "'" + parameterValue + "'";
               }
               else if (("getTime()").equals(method))
               {
                  parameterValue = new Long(ts.getTime()).toString();
               }
            }
            else if (Long.class == parameter.getType())
            {
               parameterValue = Long.toString(Long.parseLong(parameterValue.trim()));
            }
            else if (Integer.class == parameter.getType())
            {
               parameterValue = Integer.toString(Integer.parseInt(parameterValue.trim()));
            }

            // The token is used as a regular expression, so $, braces and parentheses are escaped
            // to match literally, and quoteReplacement keeps any $ or backslash in the value
            // literal.
            String pattern = StringUtils.replace(currentExpression, "$", "\\$");
            pattern = StringUtils.replace(pattern, "{", "\\{");
            pattern = StringUtils.replace(pattern, "}", "\\}");
            pattern = StringUtils.replace(pattern, "(", "\\(");
            pattern = StringUtils.replace(pattern, ")", "\\)");

            String modifiedSubstring = expressionBuffer.substring(offset).replaceFirst(pattern,
                  Matcher.quoteReplacement(parameterValue));
            expressionBuffer.replace(offset, // start of replacement
                  Integer.MAX_VALUE, // end is not known, use MaxInt
                  modifiedSubstring // String to insert
            );
         }

         // 3) put the whole thing in parenthesis
         expressionBuffer.insert(0, '(');
         expressionBuffer.append(')');

         // 4) if requested, put 'AND' in front
         if (useAnd)
         {
            expressionBuffer.insert(0, " AND ");
         }

         return expressionBuffer.toString();
      }
      catch (ANTLRException e)
      {
         // Parser failures surface as unchecked exceptions.
         throw new RuntimeException(e);
      }
   }

   /**
    * Gets the parameter filters including always a leading <code>AND</code>.
    * 
    * @param parameterValues
    *           the parameter values.
    * @return the parameter filters.
    */
   protected String getParameterFilters(Object[] parameterValues)
   {
      // Passes no custom filter, so every parameter not named in an active builder expression is a
      // candidate, and each filter starts with and.
      return getParameterFilters(parameterValues, null, true);
   }

   /**
    * Gets the parameter filters strip a leading <code>AND</code> if <code>useAnd</code>
    * is false.
    * 
    * @param parameterValues
    *           the parameter values.
    * @return the parameter filters.
    */
   protected String getParameterFilters(Object[] parameterValues, boolean useAnd)
   {
      // Accepts every parameter, like the null filter, but lets the caller decide whether the
      // first filter gets a leading and.
      return getParameterFilters(parameterValues, new ParametersFilterEvaluator()
      {
         public boolean applyFilter(Parameter parameter)
         {
            return true;
         }
      }, useAnd);
   }

   /**
    * Gets the parameter filters of all parameters accepted by the given filter, with a
    * leading <code>AND</code> only if <code>useAnd</code> is true.
    * 
    * @param parameterValues
    *           the parameter values.
    * @return the parameter filters.
    */
   protected String getParameterFilters(Object[] parameterValues,
         ParametersFilterEvaluator customFilter, boolean useAnd)
   {
      // Wraps the custom filter so that, while the expression builder is in use, parameters
      // already named in the expression are skipped.
      ParametersFilterEvaluator evaluator = new ExpressionUsageFilterEvaluator(customFilter);
      
      StringBuffer buffer = new StringBuffer("");
      for (int n = 0; n < getParameters().size(); n++)
      {
         Parameter parameter = (Parameter) getParameters().get(n);
         // A parameter yields a filter only when it is accepted, has a non-null value at the same
         // index and is bound to a column; parameterValues must be at least as long as the
         // parameter list.
         if (evaluator.applyFilter(parameter)
               && parameterValues[n] != null && parameter.getColumnID() != null)
         {
            // Non-timestamp values are written into the SQL text, while timestamps become ?
            // placeholders whose values are added to queryValues in the same order, for
            // executeQuery to bind.
            if (parameter.getType() == String.class)
            {
               buffer.append(getStringFilter(parameter.getColumnID(), (String) parameterValues[n],
                     useAnd));
            }
            else if (parameter.getType() == Long.class)
            {
               buffer.append(getLongFilter(parameter.getColumnID(), (String) parameterValues[n],
                     useAnd));
            }
            else if (parameter.getType() == Integer.class)
            {
               buffer.append(getIntegerFilter(parameter.getColumnID(),
                     (String) parameterValues[n], useAnd));
            }
            else if (parameter.getType() == Timestamp.class)
            {
               // StartDate keeps rows at or after the start of its day, EndDate those at or
               // before the end of its day.
               boolean start = "StartDate".equals(parameter.getName());
               String value = (String) parameterValues[n];
               buffer.append(useAnd ? " and " : " ").append(parameter.getColumnID())
                     .append(start ? " >= ?" : " <= ?");
               // The value is expanded to the start or the end of its day, parsed with
               // Timestamp.valueOf and bound as milliseconds, so the column is compared as a long.
               queryValues.add(new Long(Timestamp.valueOf(start
                     ? ViewUtils.expandToBeginOfDay(value)
                     : ViewUtils.expandToEndOfDay(value)).getTime()));
            }
            // set useAnD once at least one filter has been added
            if (!StringUtils.isEmpty(buffer.toString().trim()))
            {
               useAnd = true;
            }
         }
      }

      return buffer.toString();
   }

   protected String getStringFilter(String column, String stringParameter)
   {
      return getStringFilter(column, stringParameter, true);
   }

   /**
    * Gets a single filter.
    * 
    * @param column
    *           the column name.
    * @param stringParameter
    *           the string parameter.
    * @return the filter.
    */
   protected String getStringFilter(String column, String stringParameter, boolean useAnd)
   {
      // A lone % means no filter and returns an empty string, so a state column filtered with %
      // adds nothing.
      if (DB_WILDCARD_PCT.equals(stringParameter))
      {
         return "";
      }

      StringBuffer buffer = new StringBuffer(100).append(" ");
      if (useAnd)
      {
         buffer.append("and ");
      }
      buffer.append(column);
      // Without %: a comma after the first character gives an IN list, so a,b yields and col in
      // ('a', 'b'), and otherwise an equality is built; a comma at the first position is not taken
      // as a list. With % a LIKE is built. Quotes in values are doubled.
      if (stringParameter.indexOf(DB_WILDCARD_PCT) < 0)
      {
         if (stringParameter.indexOf(",") > 0)
         {
            String[] ids = stringParameter.split(",");
            buffer.append(" in (");
            for (int n = 0; n < ids.length; n++)
            {
               if (n > 0)
               {
                  buffer.append(", ");
               }
               buffer.append("'").append(escapeQuotes(ids[n].trim())).append("'");
            }
            buffer.append(")");
         }
         else
         {
            buffer.append(" = '").append(escapeQuotes(stringParameter)).append("'");
         }
      }
      else
      {
         buffer.append(" like '").append(escapeQuotes(stringParameter)).append("'");
      }
      return buffer.toString();
   }

   protected String getLongFilter(String column, String stringParameter)
   {
      return getLongFilter(column, stringParameter, true);
   }

   protected String getLongFilter(String column, String stringParameter, boolean useAnd)
   {
      StringBuffer buffer = new StringBuffer(100);
      // Any % drops the filter and returns an empty string; otherwise values are parsed as longs,
      // so 5, 7 gives and col in (5, 7), and non-numeric input throws NumberFormatException.
      if (stringParameter.indexOf(DB_WILDCARD_PCT) < 0)
      {
         buffer.append(" ");
         if (useAnd)
         {
            buffer.append("and ");
         }
         buffer.append(column);
         if (stringParameter.indexOf(",") > 0)
         {
            String[] ids = stringParameter.split(",");
            buffer.append(" in (");
            for (int n = 0; n < ids.length; n++)
            {
               if (n > 0)
               {
                  buffer.append(", ");
               }
               buffer.append(Long.parseLong(ids[n].trim()));
            }
            buffer.append(")");
         }
         else
         {
            buffer.append(" = ").append(Long.parseLong(stringParameter.trim()));
         }
      }
      return buffer.toString();
   }

   protected String getIntegerFilter(String column, String stringParameter)
   {
      return getIntegerFilter(column, stringParameter, true);
   }

   protected String getIntegerFilter(String column, String stringParameter, boolean useAnd)
   {
      StringBuffer buffer = new StringBuffer(100);
      // Same rules as getLongFilter but parsed as int, so values beyond the int range throw.
      if (stringParameter.indexOf(DB_WILDCARD_PCT) < 0)
      {
         buffer.append(" ");
         if (useAnd)
            buffer.append("and ");
         buffer.append(column);
         if (stringParameter.indexOf(",") > 0)
         {
            String[] ids = stringParameter.split(",");
            buffer.append(" in (");
            for (int n = 0; n < ids.length; n++)
            {
               if (n > 0)
               {
                  buffer.append(", ");
               }
               buffer.append(Integer.parseInt(ids[n].trim()));
            }
            buffer.append(")");
         }
         else
         {
            buffer.append(" = ").append(Integer.parseInt(stringParameter.trim()));
         }
      }
      return buffer.toString();
   }

   /**
    * Executes this view query on the given database connection on the given list of
    * models.
    * 
    * @param deployedModels
    *           a list of deployed models.
    * @param connection
    *           the DB connection.
    * @param parameterValues
    *           the parameter values.
    * @return the converted table data.
    * @throws ProcessDatabaseQueryException 
    */
   public Object[][] executeQuery(List deployedModels, Connection connection,
         Object[] parameterValues) throws ProcessDatabaseQueryException
   {
      // Stored for collectDataOids, which determineGroupByNecessity calls on the same connection.
      this.connection = connection;
      LogUtils.enterInternal(log, "executeQuery(" + connection + ")");
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         // For cumulated views the group-by domains are computed first, with their own statements,
         // separate from the query built below.
         if (isCumulated())
         {
            determineGroupByNecessity(connection, parameterValues);
         }
         // Cleared right before getQueryString so that only the placeholders of this query's
         // filters are bound, in the order they were added.
         queryValues.clear();
         String internalQueryString = this.getQueryString(parameterValues);
         ps = connection.prepareStatement(internalQueryString);
         for (int n = 0; n < queryValues.size(); n++)
         {
            // Values are bound to positions 1 to n in the order getParameterFilters added them.
            ps.setObject(n + 1, queryValues.get(n));
         }
         if (log.isDebugEnabled())
         {
            log.debug("Executing query: " + internalQueryString);
         }
         rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, internalQueryString);
         // The result set is converted here, before the finally block closes it.
         return this.evaluateResultSet(deployedModels, rs, parameterValues);
      }
      catch (Exception e)
      {
         // Any failure, including runtime exceptions from query building, is logged and wrapped in
         // ProcessDatabaseQueryException.
         log.error(e.getMessage(), e);
         throw new ProcessDatabaseQueryException(e);
      }
      finally
      {
         // Close failures are only logged, so they neither replace the returned result nor hide
         // the original exception.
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
         LogUtils.exitInternal(log, "executeQuery(" + connection + ")");
      }
   }

   /**
    * Post-processes the result of a view query.
    */
   public Object[][] postProcessResults(Object[][] results, Connection connection,
         Object[] parameterValues)
   {
      // Returns the results unchanged; subclasses override it to adjust them.
      return results;
   }

   /**
    * Tests whether the current element ID fulfills the filter expression, being the
    * concatenation of all element IDs related to this schema element separated by
    * commas.
    */
   protected boolean filterID(String filterString, String elementID)
   {
      // % matches anything; with a list, a, b matches element b after trimming; any other text
      // must equal the element ID exactly, and a comma at the first position does not start a
      // list.
      if (filterString.equals(DB_WILDCARD_PCT))
      {
         return true;
      }
      if (filterString.indexOf(",") > 0)
      {
         String[] filters = filterString.split(",");
         for (int n = 0; n < filters.length; n++)
         {
            if (filters[n].trim().equals(elementID))
            {
               return true;
            }
         }
         return false;
      }
      if (!filterString.equals(elementID))
      {
         return false;
      }
      return true;
   }

   /**
    * Returns the model with the given OID.
    * 
    * @param models
    *           the list of models.
    * @param oid
    *           the OID.
    * @return the model.
    */
   protected static IModel findModelByOID(List models, int oid)
   {
      // Linear search by model OID; null when no model matches.
      for (int n = 0; n < models.size(); n++)
      {
         IModel model = (IModel) models.get(n);
         if (model.getModelOID() == oid)
         {
            return model;
         }
      }
      return null;
   }

   public List getColumnProvider()
   {
      // Read-only view of the live list: callers see later additions but have to change providers
      // through addColumnProvider and removeColumnProvider.
      return Collections.unmodifiableList(columnProviderList);
   }   
   
   public List getOptionalColumnProvider()
   {
      return Collections.unmodifiableList(optionalColumnProviderList);
   }   
   
   /**
    * Determines whether or not the option of adding a total process instance active time column 
    * to the report is available to the user or not.
    * @return <code>true</code> if the option is availabe to the user, else <code>false</code>
    */
   public boolean canAddTotalActiveTimeColumn()
   {
      // The base view offers no active time column; subclasses override these methods, and the
      // base setter ignores its argument.
      return false;
   }   
   
   /**
    * If true then the user selected that he wants to add an 
    * active time column to the report.
    * @return <code>true</code> if selected else <code>false</code>
    */   
   public boolean isAddingTotalActiveTimeColumn()
   {
      return false;
   }
   
   /**
    * Set the flag that determines if an active time column
    * will be added to the report or not.
    * @param addTotalActiveTimeColumn <code>true</code> if selected else <code>false</code>
    */
   public void setAddingTotalActiveTimeColumn(boolean addTotalActiveTimeColumn)
   {
   }   
   
   public boolean canUseExpressionBuilder()
   {
      // The base view does not support the expression builder, so isUsingExpressionBuilder returns
      // false whatever setUseExpressionBuilder stored.
      return false;
   }
   
   public void setUseExpressionBuilder(boolean useExpressionBuilder)
   {
      this.useExpressionBuilder = useExpressionBuilder;
   }
   
   public boolean isUsingExpressionBuilder()
   {
      if (canUseExpressionBuilder())
      {
         return useExpressionBuilder;
      }
      else
      {
         return false;
      }
   }   
   
   public String getExpression()
   {
      // Never returns null: a missing expression reads as empty, which getWhereExpressionFragment
      // turns into an empty fragment.
      return expression != null ? expression : "";
   }
   
   public void setExpression(String expression)
   {
      this.expression = expression;
   }
   
   public String getDefaultSchemaName()
   {
      // Null or empty means table names are used without a schema prefix.
      return defaultSchemaName;
   }
   
   public void setDefaultSchemaName(String defaultSchemaName)
   {
      this.defaultSchemaName = defaultSchemaName;
   }

   public PartitionInfo getPartitionInfo()
   {
      return partitionInfo;
   }

   public void setPartitionInfo(PartitionInfo partitionInfo)
   {
      this.partitionInfo = partitionInfo;
   }

   public TableQualifier getTableQualifier()
   {
      // The anonymous qualifier delegates to this view, so it follows later changes of the default
      // schema.
      final View thisView = this;
      
      return new TableQualifier()
      {
         public String getQualifiedTableName(String tableName)
         {
            return thisView.getQualifiedTableName(tableName);
         }
      };
   }
   
   protected String getCurrentPartitionSqlFragment(String tableName, String tableAlias)
   {
      // Builds the model table with alias m, inner-joined with the given table and alias on the
      // model's quoted partition column equal to the current partition OID and on the predicate
      // list DbUtils builds from the table's model column and the model's oid; partitionInfo must
      // be set.
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();

      StringBuffer buffer = new StringBuffer();

      String predicateList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", tableAlias), new ColumnName("oid", MODEL_VARIABLE_NAME)}, " = ");

      IColumnName partitionCol = new ColumnName(dbDescriptor.quoteIdentifier("partition"), MODEL_VARIABLE_NAME);

      // The model table name is quoted first and then qualified with the schema.
      String modelTable = dbDescriptor.quoteIdentifier(MODEL_TABLE_NAME);
      
      buffer.append(getQualifiedTableName(modelTable)).append(" ").append(MODEL_VARIABLE_NAME)
            .append(" inner join ").append(tableName).append(' ').append(tableAlias)
            .append(" on (").append(partitionCol).append(" = ").append(getPartitionInfo().getPartitionOid())
            .append(" AND ").append(predicateList).append(")");
      return buffer.toString();
   }
   
   public boolean isGroupingHandlingNecessary()
   {
      return isGroupingHandlingNecessary;
   }
   
   public String getQualifiedTableName(String tableName)
   {
      return getQualifiedTableName(getDefaultSchemaName(), tableName);
   }
   
   public DataColumnAliasRegistry getAliasRegistry()
   {
      return aliasRegistry;
   }
   
   /**
    * Returns a qualified table name composed of the schema name and the table name, for example:
    * <schemaName>.<tableName>
    * 
    * @param schemaName
    *           the schema name part.
    * @param tableName
    *           the table name part.
    * @return the qualified table name.
    */
   private String getQualifiedTableName(String schemaName, String tableName)
   {
      // Schema S and table model give S.model; with no schema the result is just model.
      StringBuffer buffer = new StringBuffer(50);
      if (!StringUtils.isEmpty(schemaName))
      {
         buffer.append(schemaName).append('.');
      }
      return buffer.append(tableName).toString();
   }
   
   protected String qualifiedField(String tableAlias, String fieldName)
   {
      // Alias pi and field state give pi.state; an empty alias leaves the bare field name.
      StringBuffer buffer = new StringBuffer(50);
      if (!StringUtils.isEmpty(tableAlias))
      {
         buffer.append(tableAlias).append('.');
      }
      return buffer.append(fieldName).toString();
   }
   
   protected String piField(String fieldName)
   {
      // This and the following helpers qualify a field with the process instance, activity
      // instance, hierarchy, history, structured data and structured data value aliases.
      return qualifiedField(PI_ALIAS, fieldName);
   }
   
   protected String aiField(String fieldName)   
   {
      return qualifiedField(AI_ALIAS, fieldName);
   }
   
   protected String pihField(String fieldName)   
   {
      return qualifiedField(PIH_ALIAS, fieldName);
   }
   
   protected String aihField(String fieldName)
   {
      return qualifiedField(AIH_ALIAS, fieldName);
   }
   
   protected String sdField(String fieldName)   
   {
      return qualifiedField(SD_ALIAS, fieldName);
   }
   
   protected String sdvField(String fieldName)   
   {
      return qualifiedField(SDV_ALIAS, fieldName);
   }
   
   /**
    * Returns an iterator that reflects the number of iterations based on the current
    * data values of all group-by columns. This is either the single iteration of the empty
    * group value or the cross product of all group-by iterations based on the data value
    * of each data group-by column.
    * 
    * @return a group by key generator.
    */
   protected Iterator getCumulationKeyIterator()
   {
      // Uses the domains computed by determineGroupByNecessity, so on a cumulated view it depends
      // on executeQuery having run; without grouping it yields a single null group key.
      return isGroupingHandlingNecessary()
            ? new CumulationKeyGenerator(groupByDomains)
            : Collections.singleton(AbstractCumulationAspect.NULL_GROUP_VALUE).iterator();
   }
   
   /**
    * Prepares the way for group by handling on data values.
    */
   protected void determineGroupByNecessity(Connection connection, Object[] parameterValues)
      throws SQLException
   {
      // Resolves data OIDs for the current group columns, with no extra prefetch columns, and
      // builds a new dataMapper from them; getWhereExpressionFragment later uses this mapper.
      Map<Pair<String, String>, List<Long>> dataOIDListsMap = collectDataOids(
            Collections.<IDataPrefetchColumn>emptyList());
      List dataColumns = new ArrayList(ViewUtils.getDataColumns(this));
      this.dataMapper = new Data2ClusterMapper(this, dataColumns,
            parameterValues, false, dataOIDListsMap);

      PreparedStatement ps = null;
      ResultSet rs = null;
      // One value list per group-by column, in the same order; the array becomes groupByDomains
      // only when the loop finishes without an early return.
      List[] valuesLists = new List[getGroupByGroupColumns().size()];
      String parameterFilter = null;
      // distinct is added only when empty group values are provided, because only then are all
      // returned values read.
      String distinct = isProvidingEmptyGroupValues() ? "distinct " : "";

      for (int n = 0; n < getGroupByGroupColumns().size(); n++)
      {
         GroupColumn groupByColumn = (GroupColumn) getGroupByGroupColumns().get(n);
         valuesLists[n] = new ArrayList();
         if (groupByColumn instanceof DataColumn)
         {
            DataColumn dataGroupByColumn = (DataColumn) groupByColumn;
            StringBuffer buffer = new StringBuffer();
            String dataAlias = dataGroupByColumn.getAlias();
            boolean useAnd = true;

            buffer.append("select ").append(distinct);
            // The cluster path is taken when the mapper found a cluster configuration with an
            // entry for this column; otherwise values come from the data value table.
            if (dataMapper != null && dataMapper.foundClusterConfig()
                  && dataMapper.getClusterInfo(dataGroupByColumn) != null)
            {
               // Use cluster-based evaluation.
               ClusterInfo clusterInfo = dataMapper.getClusterInfo(dataGroupByColumn);
               String selectFragment = dataMapper.getSelectFragment(dataGroupByColumn);
               // The basic select fragment generated by the mapper uses the cluster-related alias, which has to be replaced
               // by the alias for the evaluated data.
               selectFragment = StringUtils.replace(selectFragment, clusterInfo.getAlias(), dataAlias);

               buffer
                  .append(selectFragment)
                  .append(" from ")
                  .append(getCurrentPartitionSqlFragment(getQualifiedTableName(PROCESS_TABLE_NAME), PROCESS_VARIABLE_NAME))
                  .append(" inner join ").append(getQualifiedTableName(PROCESS_INSTANCE_TABLE_NAME)).append(' ').append(PROCESS_INSTANCE_VARIABLE_NAME)
                  .append(" on(").append(PROCESS_INSTANCE_VARIABLE_NAME).append(".PROCESSDEFINITION = ")
                     .append(PROCESS_VARIABLE_NAME).append(".oid and ").append(PROCESS_INSTANCE_VARIABLE_NAME).append(".model")
                     .append(" = ").append(PROCESS_VARIABLE_NAME).append(".model")
                  .append(")")
                  .append(" inner join ").append(getQualifiedTableName(clusterInfo.getCluster().getTableName()))
                     .append(" ").append(dataAlias).append(" on(").append(dataAlias).append(".").append(
                        clusterInfo.getCluster().getProcessInstanceColumn()).append(" = ").append(PROCESS_INSTANCE_VARIABLE_NAME).append(".oid")
                  .append(")")
                  .append(" where ");
               
               // The cluster path ends with where, so its filter follows without and; an empty
               // filter is replaced by a not-null test on the column, so the where clause never
               // stays empty.
               parameterFilter = dataMapper.getDataValueFilter(dataGroupByColumn);
               
               if (StringUtils.isEmpty(parameterFilter))
               {
                  // No other filters, make sure data value is not null.
                  StringBuffer paramBuffer = new StringBuffer();
                  paramBuffer.append(dataMapper.getAliasedColumn(dataGroupByColumn)).append(" ").append(Operator.IS_NOT_NULL);
                  parameterFilter = paramBuffer.toString();
               }
               
               // The basic data value filter generated by the mapper uses the cluster-related alias, which has to be replaced
               // by the alias for the evaluated data.
               parameterFilter = StringUtils.replace(parameterFilter, clusterInfo.getAlias().toLowerCase(), dataAlias);
               useAnd = false;
            }
            else
            {
               // Use comprehensive legacy evaluation.
               buffer
                  .append(dataAlias).append(".type_key, ").append(dataAlias).append(".string_value, ")
                  .append(dataAlias).append(".number_value ")
                  .append(" from ")
                  .append(getCurrentPartitionSqlFragment(getQualifiedTableName(DATA_TABLE_NAME), "d"))
                  .append(" inner join ").append(getQualifiedTableName(DV_TABLE_NAME)).append(' ').append(dataAlias).append(" on(")
                     .append(dataAlias).append(".data = d.oid and ")
                     .append(dataAlias).append(".model = d.model")
                  .append(")")
                  .append(" where ").append("d.id = '")
                     .append(dataGroupByColumn.getDataId()).append("'");
               
               parameterFilter = dataGroupByColumn.getDataValueFilter(parameterValues);
            }
            // In the legacy path the filter follows the data ID condition with and; in the cluster
            // path it follows where directly.
            if (!StringUtils.isEmpty(parameterFilter))
            {
               if (useAnd)
               {
                  buffer.append(" and ");
               }
               buffer.append(parameterFilter);
            }

            ps = connection.prepareStatement(buffer.toString());
            if (log.isDebugEnabled())
            {
               log.debug("Executing query: " + buffer);
            }
            rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, buffer.toString());

            // When empty group values are not provided, finding any row returns at once, leaving
            // the remaining group-by columns unqueried and groupByDomains unchanged.
            if (flagReturnAndInitializeValuesList(rs, valuesLists[n], 
                  new ResultSetValueExtractor()
                  {
                     public Object getCurrentValue(ResultSet resultSet)
                           throws SQLException
                     {
                        return DataColumn.determineObjectValue(resultSet.getInt(1),
                              resultSet.getString(2), resultSet.getLong(3));
                     }
                  }
            ))
            {
               return;
            }
            // A null value is added unless one was read, so rows without a data value form a group
            // of their own.
            if (!valuesLists[n].contains(null))
            {
               valuesLists[n].add(null); 
            }
         }
         else if (groupByColumn instanceof ForeignDataColumn)
         {
            ForeignDataColumn foreignDataGroupByColumn = (ForeignDataColumn) groupByColumn;
            ForeignDataDescriptor foreignDataDescriptor = (ForeignDataDescriptor) foreignDataGroupByColumn.getColumnProvider();
            StringBuffer buffer = new StringBuffer();

            // Foreign data: selects the foreign column from the provider's table, aliased by the
            // provider's name and filtered by the column's own data value filter.
            buffer.append("select ").append(distinct);
            buffer.append(foreignDataDescriptor.getName()).append(".").append(
                  foreignDataGroupByColumn.getForeignColumnName());
            buffer.append(" from ").append(foreignDataDescriptor.getQualifiedTableName());
            buffer.append(" ").append(foreignDataDescriptor.getName());
            parameterFilter = foreignDataGroupByColumn.getDataValueFilter(parameterValues);
            if (!StringUtils.isEmpty(parameterFilter))
            {
               buffer.append(" where ");
               buffer.append(parameterFilter);
            }

            ps = connection.prepareStatement(buffer.toString());
            if (log.isDebugEnabled())
            {
               log.debug("Executing query: " + buffer);
            }
            rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, buffer.toString());

            if (flagReturnAndInitializeValuesList(rs, valuesLists[n], 
                  new ResultSetValueExtractor()
                  {
                     public Object getCurrentValue(ResultSet resultSet)
                           throws SQLException
                     {
                        return resultSet.getObject(1);
                     }
                  }
            ))
            {
               return;
            }
            if (!valuesLists[n].contains(null))
            {
               valuesLists[n].add(null); 
            }
         }
         else if (groupByColumn instanceof GroupColumn && groupByColumn.isPredefined())
         {
            // Predefined columns are read from their DbColumnRef table, restricted to the current
            // partition's models, and each value is converted according to the column type; other
            // types fail with UnsupportedOperationException.
            DbColumnRef dbColumn = groupByColumn.getDbColumnRef();
            if (dbColumn == null)
            {
               throw new UnsupportedOperationException("Column "//
                     + groupByColumn.getName() + " not supported as group column.");
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("select ").append(distinct).append(" tab.").append(
                  dbColumn.getColumnName()).append(" from ")
                  .append(getCurrentPartitionSqlFragment(
                        getQualifiedTableName(dbColumn.getTableName()), "tab"));
            ps = connection.prepareStatement(buffer.toString());
            if (log.isDebugEnabled())
            {
               log.debug("Executing query: " + buffer);
            }
            rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, buffer.toString());

            // Captured as a final local so that the anonymous extractor can use it.
            final Class type = groupByColumn.getType();
            if (flagReturnAndInitializeValuesList(rs, valuesLists[n],
                  new ResultSetValueExtractor()
                  {
                     public Object getCurrentValue(ResultSet resultSet)
                           throws SQLException
                     {
                        if (Double.class.isAssignableFrom(type))
                        {
                           return new Double(resultSet.getDouble(1));
                        }
                        else if (Integer.class.isAssignableFrom(type))
                        {
                           return new Integer(resultSet.getInt(1));
                        }
                        else if (Long.class.isAssignableFrom(type))
                        {
                           return new Long(resultSet.getLong(1));
                        }
                        else if (String.class.isAssignableFrom(type))
                        {
                           return resultSet.getString(1);
                        }
                        else
                        {
                           throw new UnsupportedOperationException("Type " + type
                                 + " not supported as group column.");
                        }
                     }
                  }
                  ))
            {
               return;
            }
         }
      }
      groupByDomains = valuesLists;
   }
   
   protected GroupColumn createPredefinedColumn(String name, Class type, boolean cumulatable)
   {
      // Creates a predefined column without database reference, so it cannot serve as group-by
      // column in determineGroupByNecessity or as an identifier in getWhereExpressionFragment.
      return createPredefinedColumn(name, type, cumulatable, null);
   }

   protected GroupColumn createPredefinedColumn(String name, Class type, boolean cumulatable, DbColumnRef dbColumn)
   {
      GroupColumn groupColumn = new GroupColumn(this, name, type, true, cumulatable);
      groupColumn.setDbColumnRef(dbColumn);
      return groupColumn;
   }

   /**
    * Returns true when the caller should stop, which happens only when empty group values are off
    * and the result has a row. With empty group values on, every row is read into valuesList,
    * grouping is flagged when at least one arrived, and false is returned.
    */
   private boolean flagReturnAndInitializeValuesList(ResultSet resultSet, List valuesList,
         ResultSetValueExtractor extractor)
      throws SQLException
   {
      boolean flagReturn = false;
      if (isProvidingEmptyGroupValues())
      {
         while (resultSet.next())
         {
            valuesList.add(extractor.getCurrentValue(resultSet));
         }
         if (!valuesList.isEmpty())
         {
            this.isGroupingHandlingNecessary = true;
         }
         // Each group-by query is read here alone; closing its statement closes the result set too.
         resultSet.getStatement().close();
         return flagReturn;
      }
      if (resultSet.next())
      {
         this.isGroupingHandlingNecessary = true;
         flagReturn = true;
      }
      resultSet.getStatement().close();
      return flagReturn;
   }

   /**
    * Lets other code qualify table names with a view's schema; getTableQualifier returns one bound
    * to this view.
    */
   public static interface TableQualifier
   {
      public String getQualifiedTableName(String tableName);
   }

   /**
    * Turns the current row of a group-by query into one group value.
    */
   private static interface ResultSetValueExtractor
   {
      Object getCurrentValue(ResultSet resultSet) throws SQLException;
   }
   
   /**
    * Orders Integer keys descending, so 12 comes before 3, which makes text replacements run from
    * the end towards the start; non-Integer keys throw.
    */
   private final class IntegerComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         if (!validInteger(o1) || !validInteger(o2))
         {
            throw new RuntimeException("Compared objects have to be instances of Number.");
         }

         int number1 = ((Integer) o1).intValue();
         int number2 = ((Integer) o2).intValue();

         if (number1 < number2)
         {
            return 1;
         }
         else if (number1 > number2)
         {
            return -1;
         }
         return 0;
      }

      private boolean validInteger(Object value)
      {
         if (value != null && value instanceof Integer)
         {
            return true;
         }
         return false;
      }
   }

   /**
    * Decides whether a parameter takes part in getParameterFilters.
    */
   protected static interface ParametersFilterEvaluator
   {
      boolean applyFilter(Parameter parameter);
   }

   /**
    * Default reporting period in the default time zone, from the start of the current year up to
    * the next full minute.
    */
   protected static class ReportingTimestampRange
   {
      private Calendar start;

      private Calendar end;

      public ReportingTimestampRange()
      {
         Calendar tmp;

         // Start at the beginning of the current year
         tmp = Calendar.getInstance();
         tmp.set(Calendar.MONTH, Calendar.JANUARY);
         tmp.set(Calendar.DATE, 1);
         tmp.set(Calendar.HOUR_OF_DAY, 0);
         tmp.set(Calendar.MINUTE, 0);
         tmp.set(Calendar.SECOND, 0);
         tmp.set(Calendar.MILLISECOND, 0);
         start = tmp;

         // End at the next full minute
         tmp = Calendar.getInstance();
         tmp.set(Calendar.SECOND, 0);
         tmp.set(Calendar.MILLISECOND, 0);
         // At 14:37:22.500 the end becomes 14:38:00.000.
         tmp.add(Calendar.MINUTE, 1);
         end = tmp;
      }

      private long getStartTimestamp()
      {
         return start.getTimeInMillis();
      }

      private long getEndTimestamp()
      {
         return end.getTimeInMillis();
      }

      public Timestamp getSqlStartTimestamp()
      {
         return new Timestamp(getStartTimestamp());
      }

      public Timestamp getSqlEndTimestamp()
      {
         return new Timestamp(getEndTimestamp());
      }
   }

   /**
    * Accepts a parameter only when the nested filter, if present, accepts it and, while the
    * expression builder is in use, the expression's identifiers do not include the parameter's
    * name.
    */
   private class ExpressionUsageFilterEvaluator implements ParametersFilterEvaluator
   {
      private ParametersFilterEvaluator nestedFilter;
      
      private Set identifiers = Collections.EMPTY_SET;
      
      public ExpressionUsageFilterEvaluator(ParametersFilterEvaluator nestedFilter)
      {
         this.nestedFilter = nestedFilter;
         if (isUsingExpressionBuilder())
         {
            try
            {
               // Identifiers are parsed once, at construction; a parse failure is rethrown
               // unchecked, and without the expression builder the set stays empty.
               identifiers = ParsingUtils.getIdentifiers(getExpression()).keySet();
            }
            catch (Exception e)
            {
               throw new RuntimeException(e);
            }
         }
      }

      public boolean applyFilter(Parameter parameter)
      {
         boolean passedNestedFilter = true;
         if (nestedFilter != null)
         {
            passedNestedFilter = nestedFilter.applyFilter(parameter);
         }
         
         boolean passedFilter = false;
         if (passedNestedFilter &&
             !(isUsingExpressionBuilder() && identifiers.contains(parameter.getName())))
         {
            passedFilter = true;
         }
         return passedFilter;
      }
   }
}
