package ag.carnot.reporting;

import java.util.Iterator;
import java.util.Properties;

/**
 * \class StructDataDescriptor
 * 
 * Provides a link between SML data and its purpose is to provide data from some generic
 * application via columns.
 *  
 */
public class StructDataDescriptor extends AbstractColumnProvider
{
   private String dataId;

   public StructDataDescriptor(View view, String name, String dataId)
   {
      super(view, name);
      this.dataId = dataId;
   }

   public StructDataDescriptor(View view, String name, Properties properties)
   {
      // The "dataId" property must be present; an empty value is stored as null.
      this(view, name, 
            (properties.getProperty("dataId").length() > 0 ? properties //$NON-NLS-1$
                  .getProperty("dataId") : null)); //$NON-NLS-1$
   }

   public String getXMLSpecification()
   {
      StringBuffer xmlBuffer = new StringBuffer();
      xmlBuffer.append("<").append(TAG_NAME); //$NON-NLS-1$
      xmlBuffer.append(" type='"); //$NON-NLS-1$
      xmlBuffer.append(this.getClass().getName());
      xmlBuffer.append("' name='"); //$NON-NLS-1$
      xmlBuffer.append(getName());
      xmlBuffer.append("'>\n"); //$NON-NLS-1$
      xmlBuffer.append("<property name='dataId'>" + getDataId()); //$NON-NLS-1$
      xmlBuffer.append("</property>\n"); //$NON-NLS-1$

      // Group columns are written inside the columnProvider element, so each descriptor yields one
      // element with its columns nested.
      for (Iterator iter = getGroupColumns().iterator(); iter.hasNext();)
      {
         GroupColumn column = (GroupColumn) iter.next();
         xmlBuffer.append(column.getXMLSpecification());
      }
      xmlBuffer.append("</").append(TAG_NAME).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
      return xmlBuffer.toString();
   }

   /**
    * id from a existing data element within the process model
    */
   public String getDataId()
   {
      return dataId;
   }

}
