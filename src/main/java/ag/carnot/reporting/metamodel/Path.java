/*
 * Holds an ordered stack of Step objects, each wrapping a Link, and uses it as a navigation path
 * through the node graph. The query constructors split a slash-separated string and follow
 * outgoing links by name from a root node, pushing one Step per segment. getPathString turns the
 * stack back into such a string. Evaluation starts from one object and passes the current object
 * list through each Step's traverse, in stack order, with the matching entry of params. It then
 * reads attribute values from the objects reached at the target node of the top Step's link.
 */
package ag.carnot.reporting.metamodel;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.workflow.model.IModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Path
{
   private static Logger log = LogUtils.getLogger(Path.class);

   Stack stack;

   public Path()
   {
      this.stack = new Stack();
   }

   /**
    * Uses the root node of the Metamodel singleton; a null query leaves the path empty.
    */
   public Path(String query)
   {
      if (log.isDebugEnabled())
      {
         log.debug("Bootstrapping path from query " + query); //$NON-NLS-1$
      }
      this.stack = new Stack();

      /*
       * query == null - this is a root query
       */
      if (query == null)
      {
         return;
      }
      // For "/a/b" the split gives ["", "a", "b"], so the loop starts at index 1 to skip the empty
      // leading element. Every segment must name an outgoing link of the current node, because a
      // missing link yields null and l.getToNode() then throws NullPointerException.
      String[] queryStrings = query.split("/"); //$NON-NLS-1$
      Node currentNode = Metamodel.getInstance().getRootNode();
      for (int i = 1; i < queryStrings.length; i++)
      {
         if (log.isDebugEnabled())
         {
            log.debug("Pushing " + queryStrings[i]); //$NON-NLS-1$
         }
         Link l = currentNode.getOutgoingLinkByName(queryStrings[i]);
         this.stack.push(new Step(l));
         currentNode = l.getToNode();
      }
   }

   public Path(Node rootNode, String query)
   {
      if (log.isDebugEnabled())
      {
         log.debug("Bootstrapping path from query " + query); //$NON-NLS-1$
      }
      this.stack = new Stack();

      /*
       * query == null - this is a root query
       */
      if (query == null)
      {
         return;
      }
      String[] queryStrings = query.split("/"); //$NON-NLS-1$
      Node currentNode = rootNode;
      for (int i = 1; i < queryStrings.length; i++)
      {
         if (log.isDebugEnabled())
         {
            log.debug("Pushing " + queryStrings[i]); //$NON-NLS-1$
         }
         Link l = currentNode.getOutgoingLinkByName(queryStrings[i]);
         this.stack.push(new Step(l));
         currentNode = l.getToNode();
      }
   }

   public int getSize()
   {
      return stack.size();
   }
   
   public Step getTop()
   {
      if (stack.size() == 0)
      {
         return null;
      }
      return (Step) stack.lastElement();
   }
   
   public Step get(int i){
      return (Step)stack.get(i);
   }
   
   public Iterator iterator(){
      return stack.iterator();
   }
   
   public void push(Step s){
      stack.push(s);
   }
   
   public Step pop(){
      return (Step)stack.pop();
   }
   
   public void clear(){
      stack.clear();
   }
   
   /**
    * Joins the link names with slashes after a leading slash: steps a and b give "/a/b", and an
    * empty path gives "/". This matches the query format the constructors read.
    */
   public String getPathString(){
      StringBuffer result = new StringBuffer("/");    //$NON-NLS-1$
      for (Iterator iter = stack.iterator(); iter.hasNext();)
      {
         Step step = (Step) iter.next();
         result.append(step.getLink().getName());
         if (iter.hasNext()){
            result.append('/');
         }
      }
      return result.toString();
   }

   /**
    * Returns one row per object reached by the last step and one column per attribute of the top
    * link's target node, in attribute-list order; for 3 objects and 2 attributes the result is 3
    * by 2. params needs at least getSize() entries, one per step, and an empty path returns a 0 by
    * 0 array.
    */
   public Object[][] evaluateAgainstModel(IModel m, Object[] params){
      if(log.isDebugEnabled()) log.debug("=> evaluateAganistModel(" + m);    //$NON-NLS-1$
      if(getTop() == null){
         return new Object[0][0];
      }
      List startObjects = new ArrayList();
      // Evaluation starts from a RootHelper wrapping the model rather than from the model itself.
      startObjects.add(new RootHelper(m));      
      for (int i = 0; i < getSize() ; i++)
      {
         Step currentStep = (Step)stack.get(i);
         startObjects = currentStep.traverse(startObjects, params[i]);
      }
      /*
       * Rootnode is not in path. So traverse the path until the parent of the 
       * query head. The node's result is the startObjects list. 
       */            
      List attr =  getTop().getLink().getToNode().getAttributes();
      Object[][] result = new Object[startObjects.size()][attr.size()];
      for (int i = 0; i < startObjects.size(); i++)
      {
         result[i] = new Object[attr.size()]; 
         for (int k = 0; k < attr.size();k++){            
            result[i][k] = ((Attribute)attr.get(k)).getValueForObject(startObjects.get(i));
         }
         
      }      
      return result;         
   }

   /**
    * Runs the same traversal but starts from the given element, and returns only the value of the
    * attribute with ID columnID for the first object reached. It returns null for an empty path or
    * when nothing is reached. columnID must exist on the top link's target node.
    */
   public Object evaluateAgainstModelElement(Object modelElement, Object[] params, String columnID){
      LogUtils.enterInternal(log, "evaluateAgainstModelElement(" + modelElement + ")");    //$NON-NLS-1$
      if(getTop() == null){
         return null;
      }
      List startObjects = new ArrayList();
      startObjects.add(modelElement);
      for (int i = 0; i < getSize(); i++)
      {
         Step currentStep = (Step)stack.get(i);
         startObjects = currentStep.traverse(startObjects, params[i]);
      }
      
      if (startObjects.size() == 0){
         return null;
      }                     
      Attribute orderAttr = getTop().getLink().getToNode().getAttributeByID(columnID);
      Object orderObj = orderAttr.getValueForObject(startObjects.get(0));
      LogUtils.exitInternal(log, "evaluateAgainstModelElement(" + modelElement + ")");
      return orderObj;
   }                  
      
}
