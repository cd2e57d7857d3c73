// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model.carnot.util;

import ag.carnot.workflow.model.beans.DefaultXMLReader;
import ag.carnot.workflow.model.carnot.ModelType;

import java.io.StringReader;

public class ModelUtils
{
   /**
    * Parses a model in the format DefaultXMLReader reads.
    */
   public static ModelType parseModelType(String xml)
   {
      return (ModelType) new DefaultXMLReader(false).importFromXML(new StringReader(xml));
   }
}
