/*
 * Contract for a named source that keeps a list of group columns, lets callers add or remove them,
 * and renders an XML specification.
 */
package ag.carnot.reporting;

import java.util.List;

public interface ColumnProvider
{
   public static final String TAG_NAME = "columnProvider";

   public String getName();
   public List getGroupColumns();
   public void addGroupColumn(GroupColumn grouping);
   public void removeGroupColumn(GroupColumn grouping);
   public String getXMLSpecification();
}
