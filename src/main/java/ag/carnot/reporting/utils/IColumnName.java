/*
 * Column name parts, read by DbUtils.getColumnList to build quoted, qualified column lists.
 */
package ag.carnot.reporting.utils;

public interface IColumnName
{
   String getName();
   
   String getQualifier();
   
   String getAlias();
   
   String getQualifiedName();
   
   String getQualifiedNameWithAlias();
}
