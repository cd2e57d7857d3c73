/*
 * A data column that selects only type_key and string_value, adds no value filter, and always
 * joins with a left outer join, so rows without this data are kept. Because it is an
 * IDataPrefetchColumn, DataColumn's constructor accepts it regardless of the view's allowed column
 * classes.
 */
package ag.carnot.reporting;

import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;

import java.util.List;

public class DataPrefetchColumn extends DataColumn implements IDataPrefetchColumn
{
   public DataPrefetchColumn(View view, String name, Class type, String dataID)
   {
      super(view, name, type, dataID);
   }

   @Override
   public String getSelectFragment()
   {
      String dvAlias = getAlias();
      DBDescriptor dbDesc = DbUtils.getCurrentDbDescriptor();

      return DbUtils.getColumnList(dbDesc, new IColumnName[] {
            new ColumnName("type_key", dvAlias),
            new ColumnName("string_value", dvAlias)
      });
   }

   @Override
   public String getDataValueFilter(Object[] filterCriteria)
   {
      return "";
   }

   @Override
   public String getANSIJoin(List dataOIDList, boolean isOuterJoin)
   {
      return super.getANSIJoin(dataOIDList, true);
   }

}
