// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.error.InternalException;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.spi.providers.data.java.Type;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a process model from a plain XML file of this format. An XML attribute left out reads as
 * null; child elements may come in any order and number.
 *
 * <pre>
 * &lt;model id="..." name="..." description="..."&gt;
 *    &lt;attribute name="..." value="..."/&gt;
 *    &lt;data id="..." name="..." description="..." type="primitive|serializable|entity|..."&gt;
 *       &lt;attribute name="carnot:engine:type" value="Long"/&gt;
 *    &lt;/data&gt;
 *    &lt;application id="..." name="..." description="..." type="..." interactive="true|false"&gt;
 *       &lt;attribute name="..." value="..."/&gt;
 *       &lt;context type="..."/&gt;
 *    &lt;/application&gt;
 *    &lt;role id="..." name="..." description="..."/&gt;
 *    &lt;organization id="..." name="..." description="..."/&gt;
 *    &lt;processDefinition id="..." name="..." description="..."&gt;
 *       &lt;attribute name="..." value="..."/&gt;
 *       &lt;activity id="..." name="..." description="..."
 *             implementation="Manual|Application|Subprocess|Route" split="None|AND|XOR"
 *             join="None|AND|XOR" loop="None|While|Repeat" loopCondition="..."
 *             application="application id" performer="role or organization id"&gt;
 *          &lt;attribute name="..." value="..."/&gt;
 *       &lt;/activity&gt;
 *       &lt;transition id="..." name="..." from="activity id" to="activity id"/&gt;
 *    &lt;/processDefinition&gt;
 * &lt;/model&gt;
 * </pre>
 *
 * Attribute values are strings, except the value of "carnot:engine:type", which names a Java type
 * (e.g. "String", "Long", "java.util.Date") and is read as a {@link Type}. The attributes
 * "carnot:engine:typeHint" ("text", "numeric" or "complex"), "carnot:engine:remoteInterface" and
 * "carnot:engine:className" describe data further.
 */
public class DefaultXMLReader
{
   /**
    * The flag is taken for the callers' sake; this reader does not validate.
    */
   public DefaultXMLReader(boolean validating)
   {
   }

   public IModel importFromXML(Reader reader)
   {
      return importFromXML(new InputSource(reader));
   }

   public IModel importFromXML(InputStream stream)
   {
      return importFromXML(new InputSource(stream));
   }

   private IModel importFromXML(InputSource source)
   {
      Element root;
      try
      {
         root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
               .getDocumentElement();
      }
      catch (Exception e)
      {
         throw new InternalException("Cannot read model: " + e);
      }
      ModelBean model = new ModelBean(attr(root, "id"), attr(root, "name"),
            attr(root, "description"));
      readAttributes(root, model);
      for (Element e : children(root, "data"))
      {
         readAttributes(e, new DataBean(model, attr(e, "id"), attr(e, "name"),
               attr(e, "description"), attr(e, "type")));
      }
      for (Element e : children(root, "application"))
      {
         ApplicationBean application = new ApplicationBean(model, attr(e, "id"),
               attr(e, "name"), attr(e, "description"), attr(e, "type"),
               "true".equals(attr(e, "interactive")));
         readAttributes(e, application);
         for (Element context : children(e, "context"))
         {
            application.addContext(attr(context, "type"));
         }
      }
      for (Element e : children(root, "role"))
      {
         new ParticipantBean(model, attr(e, "id"), attr(e, "name"), attr(e, "description"), false);
      }
      for (Element e : children(root, "organization"))
      {
         new ParticipantBean(model, attr(e, "id"), attr(e, "name"), attr(e, "description"), true);
      }
      for (Element p : children(root, "processDefinition"))
      {
         ProcessDefinitionBean process = new ProcessDefinitionBean(model, attr(p, "id"),
               attr(p, "name"), attr(p, "description"));
         readAttributes(p, process);
         for (Element e : children(p, "activity"))
         {
            readAttributes(e, new ActivityBean(process, attr(e, "id"), attr(e, "name"),
                  attr(e, "description"), attr(e, "implementation"), attr(e, "split"),
                  attr(e, "join"), attr(e, "loop"), attr(e, "loopCondition"),
                  attr(e, "application"), attr(e, "performer")));
         }
         for (Element e : children(p, "transition"))
         {
            new TransitionBean(process, attr(e, "id"), attr(e, "name"), attr(e, "from"),
                  attr(e, "to"));
         }
      }
      return model;
   }

   private static void readAttributes(Element element, ElementBean bean)
   {
      for (Element e : children(element, "attribute"))
      {
         String name = attr(e, "name");
         String value = attr(e, "value");
         bean.setAttribute(name, "carnot:engine:type".equals(name) && value != null
               ? new Type(value) : value);
      }
   }

   private static String attr(Element element, String name)
   {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   private static List<Element> children(Element parent, String name)
   {
      List<Element> result = new ArrayList<Element>();
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         Node node = nodes.item(i);
         if (node instanceof Element && name.equals(node.getNodeName()))
         {
            result.add((Element) node);
         }
      }
      return result;
   }
}
