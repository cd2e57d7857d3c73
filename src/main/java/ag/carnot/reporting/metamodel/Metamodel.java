/*
 * Builds, on first access, a fixed graph that describes the shape of a workflow model for
 * reporting. The graph holds node types such as Model, ProcessDefinition, Activity and Data, the
 * attributes each exposes, and named, paired links between them. The constructor creates the nodes
 * and their attributes first and the link pairs after them, because each LinkPair builds two Links
 * that register themselves in the outgoing and incoming link lists of their nodes. getInstance
 * hands out the shared instance, and getRootNode is the entry point for walking the graph from
 * Root.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class representing Metamodel setup.
 */
public class Metamodel
{
   /**
    * Logger
    */
   private static Logger log = LogUtils.getLogger(Metamodel.class);
   
   /**
    * Singleton instance
    */
   private static Metamodel singleton;

   /**
    * Root node for this model representation.
    */
   public Node root;
   
   /**
    * The public Node fields let callers reach a node type directly without walking links from the
    * root; the constructor assigns each of them.
    */
   public Node model;

   public Node data;

   public Node application;

   public Node applicationContext;

   public Node role;

   public Node organization;

   public Node process;

   public Node activity;

   public Node property;

   public Node propertiesCategory;

   /**
    * Storage of the nodes belonging to this model.
    */
   private List nodes = new ArrayList();

   /**
    * Storage of the link pairs of this model.
    */
   private List linkPairs = new ArrayList();
  
   /**
    * 
    * @return the Singleton instance of this Metamodel.
    */
   public static Metamodel getInstance()
   {
      // The instance is created by the first call that finds none stored and is reused afterwards.
      if (singleton == null)
         singleton = new Metamodel();
      return singleton;
   }
   
   /**
    * Private constructor for creating configuration of metamodel, defining the Nodes, Attributes and Links of the model  
    */
   private Metamodel()
   {
//    define the Nodes
      
//    define the Root
      root = new Node("Root","icons/model.gif");
      // Root carries no attributes; it only anchors the link to Model.
      nodes.add(root);
//    define the Model
      model = new Node("Model","icons/model.gif");
      nodes.add(model);
      // Attribute ids here must match either a special case in Attribute.getValueForObject or a
      // public getter on the model element, e.g. "id" is read through getId; they also form the
      // "Attribute." label keys.
      model.addAttribute("id", String.class);
      model.addAttribute("name", String.class);
      model.addAttribute("description", String.class);
//    define the ProcessDefinition
      process = new Node("ProcessDefinition","icons/process.gif");
      nodes.add(process);
      process.addAttribute("id", String.class);
      process.addAttribute("name", String.class);
      process.addAttribute("description", String.class);
//    define the Activity
      activity = new Node("Activity","icons/activity.gif");
      nodes.add(activity);
      activity.addAttribute("id", String.class);
      activity.addAttribute("name", String.class);
      activity.addAttribute("description", String.class);
      // These Activity ids, from "type" to "loopCondition", are all served by the IActivity branch
      // of Attribute.getValueForObject, which reports "-" when a value is missing.
      activity.addAttribute("type", String.class);
      activity.addAttribute("joinType", String.class);
      activity.addAttribute("splitType", String.class);
      activity.addAttribute("loopType", String.class);
      activity.addAttribute("loopCondition", String.class);
//    define the Data
      data = new Node("Data","icons/data.gif");
      nodes.add(data);
      data.addAttribute("id", String.class);
      data.addAttribute("name", String.class);
      data.addAttribute("description", String.class);
      // On Data, "type" and "class" are derived from the data's type and engine attributes by
      // Attribute.getValueForObject, not by getters of the same name.
      data.addAttribute("type", String.class);
      data.addAttribute("class", String.class);
//    define the Application
      application = new Node("Application","icons/application.gif");
      nodes.add(application);
      application.addAttribute("id", String.class);
      application.addAttribute("name", String.class);
      application.addAttribute("description", String.class);
      application.addAttribute("type", String.class);
      // The flag is declared as String, and Attribute.getValueForObject returns it as the text
      // "true" or "false".
      application.addAttribute("interactive", String.class);
      // The activity id is not stored on the application; it is looked up from a related activity.
      application.addAttribute("activityId", String.class);
//    define the Application Context
      applicationContext = new Node("ApplicationContext","icons/context.gif");
      nodes.add(applicationContext);
      // ApplicationContext exposes only its type, read from the context's type id.
      applicationContext.addAttribute("type", String.class);
//    define the Role
      role = new Node("Role","icons/role.gif");
      nodes.add(role);
      role.addAttribute("id", String.class);
      role.addAttribute("name", String.class);
      role.addAttribute("description", String.class);
//    define the Organization
      organization = new Node("Organization","icons/organization.gif");
      nodes.add(organization);
      organization.addAttribute("id", String.class);
      organization.addAttribute("name", String.class);
      organization.addAttribute("description", String.class);
//    define the PropertiesCategory
      propertiesCategory = new Node("PropertiesCategory","icons/properties_category.gif");
      nodes.add(propertiesCategory);
      // The attributes of PropertiesCategory and Property have no named special case in
      // Attribute.getValueForObject, so they are read through getters such as getId and getValue.
      propertiesCategory.addAttribute("id", String.class);
//    define the Property
      property = new Node("Property","icons/property.gif");
      nodes.add(property);
      property.addAttribute("id", String.class);
      property.addAttribute("value", String.class);

      
//    define the link Pairs      
      linkPairs.add(new LinkPair(root, model,"modelVersions", "root", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      // Each LinkPair makes a forward link from the first node and a reverse link back, e.g. Root
      // to Model as "modelVersions" (to many) and Model to Root as "root" (to one); both Links add
      // themselves to their nodes' link lists on construction, so every node must exist before the
      // first pair is built.
      linkPairs.add(new LinkPair(model, propertiesCategory ,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      // Link names such as "propertiesCategories", "properties" and "model" are reused by several
      // pairs, each attached to a different node; the name also forms the "Link." label key.
      linkPairs.add(new LinkPair(model, property ,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(model, process,"processDefinitions", "model", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(model, data,"data", "model", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(model, application ,"applications", "model", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(model, role ,"roles", "model", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(model, organization ,"organizations", "model", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      linkPairs.add(new LinkPair(role, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(role, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(role, activity,"activitiesPerformedBy", "performer", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(role, process,"processesStartedBy", "startingParticipant", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      linkPairs.add(new LinkPair(organization, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(organization, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(organization, activity,"activitiesPerformedBy", "performer", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(organization, process,"processesStartedBy", "startingParticipant", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      linkPairs.add(new LinkPair(process, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(process, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      // A pair whose two ends are the same node registers both links on that node, so
      // ProcessDefinition gets "possibleSubProcesses" and "superprocesses" as both outgoing and
      // incoming links, and both sides are to-many.
      linkPairs.add(new LinkPair(process, process,"possibleSubProcesses", "superprocesses", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));
      linkPairs.add(new LinkPair(process, activity,"activities", "processDefinition", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      linkPairs.add(new LinkPair(activity, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(activity, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));      
      // Activity follows the same self-link pattern: "previous" and "next" are both to-many, so an
      // activity can have several predecessors and several successors.
      linkPairs.add(new LinkPair(activity, activity,"previous", "next", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));      

      linkPairs.add(new LinkPair(application, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(application, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));      
      linkPairs.add(new LinkPair(application, activity,"executing", "application", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));      
      linkPairs.add(new LinkPair(application, applicationContext,"applicationContexts", "application", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));

      linkPairs.add(new LinkPair(applicationContext, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(applicationContext, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));      

      linkPairs.add(new LinkPair(data, propertiesCategory,"propertiesCategories", "propertiesCategoriesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));
      linkPairs.add(new LinkPair(data, property,"properties", "propertiesHolder", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));           
      // Data and Activity are joined by three separate many-to-many pairs, each with its own
      // names, so a data element can appear under "dataFor", "inputFor" and "outputOf"
      // independently.
      linkPairs.add(new LinkPair(data, activity,"dataFor", "hasData", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));       
      linkPairs.add(new LinkPair(data, activity,"inputFor", "hasInputData", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));       
      linkPairs.add(new LinkPair(data, activity,"outputOf", "hasOutputData", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));       

      // A property and its category are linked many-to-many, while the following pair declares
      // "superCategory" as to-one, so each category is declared to have at most one parent
      // category.
      linkPairs.add(new LinkPair(propertiesCategory, property,"properties", "category", Link.TO_MANY_CARDINALITY, Link.TO_MANY_CARDINALITY));      
      linkPairs.add(new LinkPair(propertiesCategory, propertiesCategory,"subCategories", "superCategory", Link.TO_MANY_CARDINALITY, Link.TO_ONE_CARDINALITY));      
   }
   
   /**
    * 
    * @return the Root node for this model representation.
    */
   public Node getRootNode()
   {
      // Returns the Root node built in the constructor; following outgoing links from it reaches
      // Model, and from Model every other node type.
      return root;
   }
}
