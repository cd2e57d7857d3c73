/*
 * Represents one named node with an icon path, lists of incoming and outgoing Link objects, and a
 * list of Attribute objects created for it. Links are added through the protected add methods.
 * Links are looked up by name with a linear scan, and attributes by ID in the same way; each
 * lookup returns the first match or null. Path resolves each query segment by calling
 * getOutgoingLinkByName on the node reached so far.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.metamodel.i18n.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Node
{
   private static Logger log = LogUtils.getLogger(Node.class);
   
   private String name;
   private String iconPath;
   
   private List outgoingLinks;
   private List incomingLinks;
   
   private List attributes; 
   
   public Node(String name, String iconPath)
   {
      this.name = name;
      this.iconPath = iconPath;      
      this.outgoingLinks = new ArrayList();
      this.incomingLinks = new ArrayList();
      this.attributes = new ArrayList();
   }

   /**
    * Two nodes are equal when their names are equal; icon path, links and attributes are ignored,
    * and a null name on this node throws NullPointerException.
    */
   public boolean equals(Object obj) {
      if (obj == null) return false;
      if (obj instanceof Node) {
         return (this.getName().equals(((Node)obj).getName()));                           
      }
      return false;
   }

   public String getName()
   {
      return name;
   }
   
   /**
    * Looks up display text under the key "Node." plus the name, so a node named X uses key Node.X.
    * Any Throwable from the lookup is logged and the raw name is returned instead.
    */
   public String getLabel()
   {
      try
      {
         return Messages.getString("Node." + getName()); //$NON-NLS-1$
      }
      catch (Throwable x)
      {
         log.error(x);
         return getName();
      }
   }
   
   public String getIconPath()
   {
      return iconPath;
   }
   
   protected void addToIncomingLinks(Link l){
      incomingLinks.add(l);
   }
   
   protected void addToOutgoingLinks(Link l){
      outgoingLinks.add(l);
   }
   
   /**
    * Returns the live list, so changes made by the caller alter this node's links.
    */
   public List getIncomingLinks()
   {
      return incomingLinks;
   }
   
   public Link getIncomingLinkByName(String name){
      for (Iterator iter = incomingLinks.iterator(); iter.hasNext();)
      {
         Link link = (Link) iter.next();
         if (link.getName().equals(name)){
            return link;
         }
      }
      return null;
   }
   
   public Link getOutgoingLinkByName(String name){
      for (Iterator iter = outgoingLinks.iterator(); iter.hasNext();)
      {
         Link link = (Link) iter.next();
         if (link.getName().equals(name)){
            return link;
         }
      }
      return null;
   }
   
   public List getOutgoingLinks(){
      return outgoingLinks;
   }
   
   public void addAttribute(String id, Class type){
      attributes.add(new Attribute(this, id, type));
   }
   
   public List getAttributes(){
      return attributes;
   }
   
   /**
    * Matches the attribute's ID with the id string. The first match wins, and null is returned
    * when none matches.
    */
   public Attribute getAttributeByID(String id){
      for (int i = 0; i < attributes.size(); i++)
      {
         if (((Attribute)attributes.get(i)).getID().equals(id)){
            return (Attribute)attributes.get(i);
         }         
      }
      return null;
   }         
}
