package ag.carnot.reporting.metamodel;

/**
 * Object represents a Symmetric Link between two Nodes in metamodel.
 */
public class LinkPair
{
   /**
    * The One Non-Symmetric part of this SYmmetric Link that points from the first - outgoing link from first Node.
    */
   Link firstLink;
   
   /**
    * The One Non-Symmetric part of this SYmmetric Link that points to the second - incoming link into second Node.
    */
   Link secondLink;
   

   /**
    * Builds both directions: firstLink goes from firstNode to secondNode with the first name and
    * cardinality, and secondLink goes back with the second ones. With the same node twice, that
    * node gets two outgoing and two incoming links.
    */
   public LinkPair(Node firstNode, Node secondNode, String firstLinkName, String secondLinkName , int firstCardinality, int secondCardinality)
   {
      firstLink = new Link(this, firstNode, secondNode, firstLinkName, firstCardinality);
      secondLink = new Link(this, secondNode, firstNode, secondLinkName, secondCardinality);
   }
   
   /**
    * 
    * @return  the One Non-Symmetric part of this SYmmetric Link that points from the first - outgoing link from first Node.
    */
   public Link getFirstLink()
   {
      return firstLink;
   }
   
   /**
    * 
    * @return the One Non-Symmetric part of this SYmmetric Link that points to the second - incoming link into second Node. 
    */
   public Link getSecondLink()
   {
      return secondLink;
   }
}
