/*
 * Contract for columns backed by data values: identifiers and aliases, a numeric check, SQL
 * fragments for select, joins and value filters, and the filter parameter.
 */
package ag.carnot.reporting;

import java.util.List;

/**
 * Common interface for all columns that represent data.
 * 
 */
public interface IDataColumn
{
   String getDataId();
   String getAttributeName();
   String getAlias();
   boolean isNumeric();
   String getDataValueFilter(Object[] values);
   String getSelectFragment();
   String getAliasedColumn();
   String getANSIJoin(List dataOIDList, boolean outerJoin);   
   public Parameter getValueFilterParameter();
}
