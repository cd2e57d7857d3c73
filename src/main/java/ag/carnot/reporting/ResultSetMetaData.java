/*
 * Holds a view's name together with arrays of column names, type names and labels, set once in the
 * constructor and read through getters.
 */
package ag.carnot.reporting;

public class ResultSetMetaData
{
   private String viewName = null;
   private String[] columnNames = null;
   private String[] columnTypeNames = null;
   private String[] columnLabels = null;
   
   
   public ResultSetMetaData(String viewName,
                            String[] columnNames,
                            String[] columnTypeNames,
                            String[] columnLabels)
   {
      this.viewName = viewName;
      // The arrays are stored as passed, so later changes made by the caller show through the
      // getters.
      this.columnNames = columnNames;
      this.columnTypeNames = columnTypeNames;
      this.columnLabels = columnLabels;
   }

   public String[] getColumnLabels()
   {
      return columnLabels;
   }
   
   public String[] getColumnNames()
   {
      return this.columnNames;
   }
   
   public String[] getColumnTypeNames()
   {
      return this.columnTypeNames;
   }
   public String getViewName()
   {
      return viewName;
   }
}
