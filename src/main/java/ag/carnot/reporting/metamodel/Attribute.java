/*
 * Describes one named, typed property of a metamodel node and reads that property's value from a
 * workflow model element. getLabel turns the id into a localized display string and falls back to
 * the raw id. getValueForObject first tries hand-written rules for IData, IApplication,
 * IApplicationContext and IActivity elements, where a missing value is shown as "-". Any id those
 * rules don't handle goes to a reflective call of a public no-argument getter named after the id,
 * which yields null when it can't be found or called.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.reflect.Reflect;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.metamodel.i18n.Messages;
import ag.carnot.reporting.utils.ReportingModelUtils;
import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IApplication;
import ag.carnot.workflow.model.IApplicationContext;
import ag.carnot.workflow.model.IData;
import ag.carnot.workflow.model.PluggableType;
import ag.carnot.workflow.spi.providers.data.java.Type;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Object represents a Attribute of a Node.
 */
public class Attribute
{
   /**
    * Logger
    */
   private static Logger log = LogUtils.getLogger(Attribute.class);

   /**
    * The Node, which this attribute belongs to
    */
   Node node;

   /**
    * Attribute's ID
    */
   String id;

   /**
    * JAVA type of the attribute : {@link String} or {@link Number}
    */
   Class type;

   public Attribute(Node node, String id, Class type)
   {
      this.node = node;
      this.id = id;
      this.type = type;
   }

   /**
    * 
    * @return the ID of the attribute.
    */
   public String getID()
   {
      return id;
   }

   /**
    * Get the label of this attributes for the current locale.
    * The label is used for displaying purposes.
    * @return the label for this attribute.
    */
   public String getLabel()
   {
      try
      {
         // The resource key is "Attribute." plus the id, e.g. "Attribute.joinType"; any Throwable
         // from the lookup is logged and the raw id is returned instead, so a missing key never
         // breaks display.
         return Messages.getString("Attribute." + getID());
      }
      catch (Throwable x)
      {
         log.error(x);
         return getID();
      }
   }

   /**
    * 
    * @return the JAVA type of the attribute.
    */
   public Class getType()
   {
      return type;
   }

   /**
    * 
    * @return the Node this Attribute belongs to.
    */
   public Node getNode()
   {
      return node;
   }

   /**
    * Get the value for this attribute for a given object.
    * @param obj the object, for which the value of the attribute is asked.
    * @return the value of the attribute
    */
   public Object getValueForObject(Object obj)
   {
      // Each instanceof branch returns only for the ids it knows; other ids, such as "name" on an
      // IData, fall out of the if-chain and reach the reflective getter below.
      if (obj instanceof IData)
      {
         try
         {
            IData data = (IData) obj;
            // For "type", a data with a declared type yields that type's id, and one without a
            // type but carrying a type hint attribute is reported as "primitive"; otherwise the
            // value is "-".
            if ("type".equals(getID()))
            {
               Object result = null;
               if (data.getType() != null)
               {
                  result = data.getType().getId();
               }
               else if (data.getAttribute("carnot:engine:typeHint") != null)
               {
                  result = "primitive";
               }
               return result != null ? result : "-";
            }
            else if ("class".equals(getID()))
            {
               Object result = null;
               if (data.getType() != null)
               {
                  // Where the class name comes from depends on the data type: primitive data
                  // resolves the stored carnot:engine:type to a class, entity data uses its remote
                  // interface attribute, and every other type reads the className attribute.
                  if ("primitive".equals(data.getType().getId()))
                  {
                     Type type = (Type) data.getAttribute("carnot:engine:type");
                     if (type != null)
                     {
                        Class clazz = Reflect.getClassFromAbbreviatedName(type.getName());
                        if (clazz != null)
                        {
                           result = clazz.getName();
                        }
                     }
                  }
                  else if ("entity".equals(data.getType().getId()))
                  {
                     result = data.getAttribute("carnot:engine:remoteInterface");
                  }
                  else
                  {
                     result = data.getAttribute("carnot:engine:className");
                  }
               }
               else
               {
                  // try to guess the result based on the typeHint
                  Object typeHint = data.getAttribute("carnot:engine:typeHint");
                  // Untyped data maps the hint to a broad Java class: "text" gives
                  // java.lang.String, "numeric" gives java.lang.Double and "complex" gives
                  // java.io.Serializable; any other hint leaves result null, which is shown as
                  // "-".
                  if ("text".equals(typeHint))
                  {
                     result = String.class.getName();
                  }
                  else if ("numeric".equals(typeHint))
                  {
                     result = Double.class.getName();
                  }
                  else if ("complex".equals(typeHint))
                  {
                     result = Serializable.class.getName();
                  }
               }
               return result != null ? result : "-";
            }
         }
         catch (Exception e)
         {
            // Any exception while reading IData values, including a failed cast of the
            // carnot:engine:type attribute to Type, is reported as "-" rather than propagated.
            return "-";
         }
      }
      else if (obj instanceof IApplication)
      {
         IApplication app = (IApplication) obj;
         if (this.getID().equals("type"))
         {
            PluggableType type = ReportingModelUtils.getApplicationType(app);
            if (type != null)
            {
               return type.getId();
            }
            return "-";
         }
         else if (this.getID().equals("interactive"))
         {
            // The boolean is concatenated to a string, so the value is "true" or "false", which
            // fits the String type declared for this attribute.
            return "" + app.isInteractive();
         }
         else if (this.getID().equals("activityId"))
         {
            // The activity id is not a property of the application itself; it comes from an
            // activity found through ReportingModelUtils, or is "-" if none is found.
            IActivity activity = ReportingModelUtils.getActivityForApplication(app);
            if (activity != null)
            {
               return activity.getId();
            }
            return "-";
         }
      }
      else if (obj instanceof IApplicationContext)
      {
         IApplicationContext context = (IApplicationContext) obj;
         if (this.getID().equals("type"))
         {
            if (context.getType() != null)
            {
               return context.getType().getId();
            }
            return "-";
         }
      }
      else if (obj instanceof IActivity)
      {
         IActivity activity = (IActivity) obj;
         if (this.getID().equals("type"))
         {
            if (activity.getImplementationType() != null)
            {
               return activity.getImplementationType().getId();
            }
            return "-";
         }
         else if (this.getID().equals("splitType"))
         {
            if (activity.getSplitType() != null)
            {
               return activity.getSplitType().getId();
            }
            return "-";
         }
         else if (this.getID().equals("joinType"))
         {
            if (activity.getJoinType() != null)
            {
               return activity.getJoinType().getId();
            }
            return "-";
         }
         else if (this.getID().equals("loopType"))
         {
            if (activity.getLoopType() != null)
            {
               return activity.getLoopType().getId();
            }
            return "-";
         }
         else if (this.getID().equals("loopCondition"))
         {
            if (activity.getLoopCondition() != null)
            {
               return activity.getLoopCondition();
            }
            return "-";
         }
      }
      // The getter name is "get" plus the id with its first letter upper-cased, e.g. "description"
      // becomes "getDescription"; obj must be non-null because its class is inspected.
      String getterMethodName = "get" + getID().substring(0, 1).toUpperCase() + getID().substring(1);
      if (log.isDebugEnabled())
      {
         log.debug("Getter method: " + getterMethodName);
      }
      Method getterMethod = null;
      try
      {
         // getMethod finds only public methods that take no parameters, inherited ones included,
         // so a getter that is non-public or needs arguments is treated as missing.
         getterMethod = obj.getClass().getMethod(getterMethodName);
      }
      catch (SecurityException e)
      {
         log.error(e);
      }
      catch (NoSuchMethodException e)
      {
         log.error(e);
      }
      if (getterMethod == null)
      {
         // Unlike the typed branches above, a missing getter yields null, not "-", so callers must
         // cope with both.
         return null;
      }
      try
      {
         // The getter's result is returned as is, with no conversion to the declared type;
         // primitive results come back boxed by reflection.
         return getterMethod.invoke(obj);
      }
      catch (IllegalArgumentException e)
      {
         log.error(e);
      }
      catch (IllegalAccessException e)
      {
         log.error(e);
      }
      catch (InvocationTargetException e)
      {
         log.error(e);
      }
      // Invocation failures, including exceptions thrown inside the getter, are logged and turned
      // into null.
      return null;
   }

}
