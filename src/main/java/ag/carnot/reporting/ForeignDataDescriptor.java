/*
 * Describes one joined table for a report view: the qualified column it joins on, a join column
 * name, and whether the join is outer, alongside the columns held by the superclass. The
 * Properties constructor reads the same three properties that getXMLSpecification writes. The XML
 * also nests each group column's own specification, so a descriptor and its ForeignDataColumns
 * serialize together.
 */
package ag.carnot.reporting;

import java.util.Iterator;
import java.util.Properties;

/**
 * Holds and provides information (including set of dynamic and static fields) on 1 joined table
 * 
 */
public class ForeignDataDescriptor extends AbstractColumnProvider
{
   private static Logger log = LogUtils.getLogger(ForeignDataDescriptor.class);

   /**
    * Dotted schema.table.column name; getQualifiedTableName derives the table from it.
    */
   private String qualifiedForeignJoinColumnName;

   private String joinColumnName;

   private boolean useOuterJoin;

   public ForeignDataDescriptor(View view, String name, String qualifiedForeignJoinColumnName, String joinColumnName,
         boolean useOuterJoins)
   {
      super(view, name);
      LogUtils.enterInternal(log, "ForeignDataDescriptor(,," + qualifiedForeignJoinColumnName + ", " + joinColumnName + ", " + useOuterJoins + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      this.qualifiedForeignJoinColumnName = qualifiedForeignJoinColumnName;
      this.joinColumnName = joinColumnName;
      this.useOuterJoin = useOuterJoins;
      LogUtils.exitInternal(log, "ForeignDataDescriptor()"); //$NON-NLS-1$
      
   }

   public ForeignDataDescriptor(View view, String name, Properties properties)
   {
      // Empty join names become null. useOuterJoin is false when present but empty, and otherwise
      // follows Boolean.valueOf, so a missing property or any text other than true (in any case)
      // also gives false.
      this(view, name, (properties.getProperty("qualifiedForeignJoinColumnName") //$NON-NLS-1$
            .length() > 0)
            ? properties.getProperty("qualifiedForeignJoinColumnName") //$NON-NLS-1$
            : null, (properties.getProperty("joinColumnName").length() > 0) //$NON-NLS-1$
            ? properties.getProperty("joinColumnName") //$NON-NLS-1$
            : null, (properties.getProperty("useOuterJoin") != null && properties //$NON-NLS-1$
            .getProperty("useOuterJoin").length() <= 0) //$NON-NLS-1$
            ? false
            : Boolean.valueOf(properties.getProperty("useOuterJoin")).booleanValue() //$NON-NLS-1$
            );
   }

   public String getJoinColumnName()
   {
      return joinColumnName;
   }

   public void setJoinColumnName(String joinColumnName)
   {
      this.joinColumnName = joinColumnName;
   }

   public String getQualifiedForeignJoinColumnName()
   {
      return qualifiedForeignJoinColumnName;
   }

   public void setQualifiedForeignJoinColumnName(String qualifiedForeignJoinColumnName)
   {
      this.qualifiedForeignJoinColumnName = qualifiedForeignJoinColumnName;
   }

   public boolean isUseOuterJoin()
   {
      return useOuterJoin;
   }

   public void setUseOuterJoin(boolean useOuterJoins)
   {
      this.useOuterJoin = useOuterJoins;
   }
   
   public void setName(String name)
   {
      // Writes the inherited name field directly; DbColumnRefs that ForeignDataColumn built
      // earlier from the old name are not updated here.
      this.name = name;
   }

   public String getQualifiedTableName() {
      // Same split as in ForeignDataColumn: a.b.c gives a.b, and a name without dots gives an
      // empty string; a null join name throws NullPointerException.
      String[] parts = getQualifiedForeignJoinColumnName().split("\\."); //$NON-NLS-1$
      StringBuffer tableName = new StringBuffer();
      for (int i = 0; i < parts.length - 1; i++) {
         if (i > 0) {
            tableName.append('.'); //$NON-NLS-1$
         }
         tableName.append(parts[i]);
      }
      return tableName.toString();
   }
   
   public String getXMLSpecification()
   {
      StringBuffer spec = new StringBuffer();

      spec.append("<").append(TAG_NAME); //$NON-NLS-1$
      spec.append(" type='"); //$NON-NLS-1$
      spec.append(this.getClass().getName());
      spec.append("' name='"); //$NON-NLS-1$
      spec.append(getName());
      spec.append("'>\n"); //$NON-NLS-1$
      spec.append("<property name='qualifiedForeignJoinColumnName'>" //$NON-NLS-1$
            + ((getQualifiedForeignJoinColumnName() != null) //$NON-NLS-1$
                  ? getQualifiedForeignJoinColumnName()
                  : "") //$NON-NLS-1$
            + "</property>\n"); //$NON-NLS-1$
      spec.append("<property name='joinColumnName'>" //$NON-NLS-1$
            + ((getJoinColumnName() != null) ? getJoinColumnName() : "") //$NON-NLS-1$
            + "</property>\n"); //$NON-NLS-1$
      // Always written as true or false, unlike the name properties, which may be empty.
      spec.append("<property name='useOuterJoin'>" //$NON-NLS-1$
            + isUseOuterJoin() + "</property>\n"); //$NON-NLS-1$
      // Each group column appends its own element; for a ForeignDataColumn that is a column
      // element carrying its qualified name.
      Iterator iter = getGroupColumns().iterator();
      while (iter.hasNext())
      {
         GroupColumn filed = (GroupColumn) iter.next();
         spec.append(filed.getXMLSpecification());
      }

      spec.append("</").append(TAG_NAME).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
      
      return spec.toString();
   }
}
