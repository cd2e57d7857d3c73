package ag.carnot.reporting.metamodel;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.metamodel.i18n.Messages;

/**
 * Object represents a Link between two Nodes in metamodel.
 */
public class Link
{
   /**
    * Cardinality of this Link: TO_ONE instead of one Node, TO_MANY instead of List of Nodes.
    */
   public static final int TO_ONE_CARDINALITY = 0;
   /**
    * Cardinality counts how many toNodes one fromNode reaches. For example, model to
    * ProcessDefinition is TO_MANY, and the reverse link is TO_ONE.
    */
   public static final int TO_MANY_CARDINALITY = 1;
   /**
    * Logger
    */
   private static Logger log = LogUtils.getLogger(Link.class);
  
   /**
    * Linkpair, which this link belongs to: the symmetric part of this link
    */
   LinkPair linkPair;
   
   /**
    * The name of this link
    */
   String name;
   
   /**
    * The Node, this Link starts from
    */
   Node fromNode;
   
   /**
    * The Node, this Link points to
    */
   Node toNode;
   
   /**
    * The Cardinality of this link
    */
   int cardinality;
   
   /**
    * Constructing a link registers it on both nodes as a side effect, so create each link exactly
    * once. Both nodes must be non-null.
    */
   public Link(LinkPair linkPair, Node fromNode, Node toNode, String name, int cardinality)
   {
      this.linkPair= linkPair;
      this.name = name;
      this.fromNode = fromNode;
      this.toNode = toNode;
      this.cardinality = cardinality;
      fromNode.addToOutgoingLinks(this);
      toNode.addToIncomingLinks(this);
   }

   /**
    * @return the part of the property key for this link.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Get the label of this link for the current locale.
    * The label is used for displaying purposes.
    * @return the label for this link.
    */
   public String getLabel()
   {
      try
      {
         // The label key is "Link." plus the name. Names repeat across nodes (for example
         // "properties"), so those links share one label. Any Throwable falls back to the raw
         // name.
         return Messages.getString("Link." + getName());
      }
      catch (Throwable x)
      {
         log.error(x);
         return getName();
      }
   }

   /**
    * 
    * @return the Cardinality of this Link.
    */
   public int getCardinality()
   {
      return cardinality;
   }
   
   /**
    * 
    * @return the LinkPair, which this link belongs to.
    */
   public LinkPair getLinkPair()
   {
      return linkPair;
   }

   public Node getFromNode()
   {
      return fromNode;
   }

   public Node getToNode()
   {
      return toNode;
   }
   
}
