// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model.xpdl;

import ag.carnot.error.InternalException;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.beans.ActivityBean;
import ag.carnot.workflow.model.beans.ApplicationBean;
import ag.carnot.workflow.model.beans.DataBean;
import ag.carnot.workflow.model.beans.ElementBean;
import ag.carnot.workflow.model.beans.ModelBean;
import ag.carnot.workflow.model.beans.ParticipantBean;
import ag.carnot.workflow.model.beans.ProcessDefinitionBean;
import ag.carnot.workflow.model.beans.TransitionBean;
import ag.carnot.workflow.spi.providers.data.java.Type;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XPDL 1.0 or 2.x package into the model beans DefaultXMLReader builds. Elements are
 * matched by local name, whatever their namespace. Data fields, participants and applications
 * become the model's, also where a workflow process declares them. Extended attributes become
 * attributes; basic data types become primitive data of a Java type.
 */
public class XpdlUtils
{
   public static IModel loadXpdlModel(File file) throws FileNotFoundException
   {
      Element root;
      try (InputStream in = new FileInputStream(file))
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         root = factory.newDocumentBuilder().parse(in).getDocumentElement();
      }
      catch (FileNotFoundException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new InternalException("Cannot read XPDL model " + file + ": " + e);
      }
      ModelBean model = new ModelBean(attr(root, "Id"), attr(root, "Name"),
            text(child(root, "PackageHeader"), "Description"));
      readAttributes(root, model);
      for (Element e : descendants(root, "DataField"))
      {
         Element basicType = first(e, "BasicType");
         Element reference = first(e, "ExternalReference");
         DataBean data = new DataBean(model, attr(e, "Id"), attr(e, "Name"),
               text(e, "Description"),
               basicType != null ? "primitive" : reference != null ? "serializable" : null);
         readAttributes(e, data);
         if (basicType != null)
         {
            data.setAttribute("carnot:engine:type", new Type(javaType(attr(basicType, "Type"))));
         }
         else if (reference != null)
         {
            data.setAttribute("carnot:engine:className", attr(reference, "location"));
         }
      }
      for (Element e : descendants(root, "Participant"))
      {
         Element type = child(e, "ParticipantType");
         new ParticipantBean(model, attr(e, "Id"), attr(e, "Name"), text(e, "Description"),
               type != null && "ORGANIZATIONAL_UNIT".equals(attr(type, "Type")));
      }
      for (Element e : descendants(root, "Application"))
      {
         readAttributes(e, new ApplicationBean(model, attr(e, "Id"), attr(e, "Name"),
               text(e, "Description"), null, false));
      }
      for (Element p : descendants(root, "WorkflowProcess"))
      {
         ProcessDefinitionBean process = new ProcessDefinitionBean(model, attr(p, "Id"),
               attr(p, "Name"), text(child(p, "ProcessHeader"), "Description"));
         readAttributes(p, process);
         for (Element e : descendants(p, "Activity"))
         {
            readActivity(process, e);
         }
         for (Element e : descendants(p, "Transition"))
         {
            new TransitionBean(process, attr(e, "Id"), attr(e, "Name"), attr(e, "From"),
                  attr(e, "To"));
         }
      }
      return model;
   }

   private static void readActivity(ProcessDefinitionBean process, Element e)
   {
      Element application = first(e, "Tool");
      if (application == null)
      {
         application = first(e, "TaskApplication");
      }
      String implementation;
      if (child(e, "Route") != null || child(e, "Event") != null)
      {
         implementation = "Route";
      }
      else if (first(e, "SubFlow") != null)
      {
         implementation = "Subprocess";
      }
      else
      {
         implementation = application != null ? "Application" : "Manual";
      }
      Element performer = first(e, "Performer");
      Element loopStandard = first(e, "LoopStandard");
      readAttributes(e, new ActivityBean(process, attr(e, "Id"), attr(e, "Name"),
            text(e, "Description"), implementation, gatewayType(first(e, "Split")),
            gatewayType(first(e, "Join")), attr(first(e, "Loop"), "LoopType"),
            attr(loopStandard, "LoopCondition"), attr(application, "Id"),
            performer != null ? performer.getTextContent().trim() : null));
   }

   /**
    * The XPDL 2 names of split and join types given as the XPDL 1 ones.
    */
   private static String gatewayType(Element gateway)
   {
      String type = attr(gateway, "Type");
      return "Parallel".equals(type) ? "AND" : "Exclusive".equals(type) ? "XOR" : type;
   }

   /**
    * The Java type of an XPDL basic type.
    */
   private static String javaType(String basicType)
   {
      if ("INTEGER".equals(basicType))
      {
         return "Long";
      }
      if ("FLOAT".equals(basicType))
      {
         return "Double";
      }
      if ("BOOLEAN".equals(basicType))
      {
         return "Boolean";
      }
      if ("DATETIME".equals(basicType) || "DATE".equals(basicType) || "TIME".equals(basicType))
      {
         return "java.util.Date";
      }
      return "String";
   }

   private static void readAttributes(Element element, ElementBean bean)
   {
      Element attributes = child(element, "ExtendedAttributes");
      if (attributes != null)
      {
         for (Element e : children(attributes, "ExtendedAttribute"))
         {
            bean.setAttribute(attr(e, "Name"), attr(e, "Value"));
         }
      }
   }

   private static String attr(Element element, String name)
   {
      return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   /**
    * The trimmed text of the named child element, or null.
    */
   private static String text(Element parent, String name)
   {
      Element child = parent == null ? null : child(parent, name);
      return child == null ? null : child.getTextContent().trim();
   }

   private static Element child(Element parent, String name)
   {
      List<Element> children = children(parent, name);
      return children.isEmpty() ? null : children.get(0);
   }

   private static List<Element> children(Element parent, String name)
   {
      List<Element> result = new ArrayList<Element>();
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         Node node = nodes.item(i);
         if (node instanceof Element && name.equals(node.getLocalName()))
         {
            result.add((Element) node);
         }
      }
      return result;
   }

   private static Element first(Element parent, String name)
   {
      List<Element> descendants = descendants(parent, name);
      return descendants.isEmpty() ? null : descendants.get(0);
   }

   private static List<Element> descendants(Element parent, String name)
   {
      List<Element> result = new ArrayList<Element>();
      NodeList nodes = parent.getElementsByTagNameNS("*", name);
      for (int i = 0; i < nodes.getLength(); i++)
      {
         result.add((Element) nodes.item(i));
      }
      return result;
   }
}
