package ag.carnot.reporting.cluster;

import ag.carnot.reporting.IDataColumn;

/**
 * Interface to allow interaction with the clustering part.
 */
public interface IData2ClusterMapper
{
   /**
    * Returns whether this mapper found a cluster configuration.
    */
   public boolean foundClusterConfig();
   
   /**
    * Mark the cluster associated with the given column as joined. After this method is called
    * for one column, all other columns which reside in the same cluster will generate NULL
    * expressions for select fragments and not produce join fragments.
    */
   public void markClusterAsJoined(IDataColumn column);
   
   /**
    * Returns whether the cluster associated with the given column was already marked joined.
    */
   public boolean isClusterMarkedAsJoined(IDataColumn column);

   /**
    * Returns a valid ANSI join fragment to join the cluster which contains the given column.
    * If the given column does not belong to any cluster, it must be joined like a normal column. <br>
    * <br>
    * On the first invocation for a column of a certain cluster, a full join fragment is returned
    * (e.g. LEFT JOIN "process_data_table" s0 ON ...). When called for an alias from the same
    * cluster, only a minus sign will be returned.<br>
    * Not a dash ('-'), but a 'minus sign' (to be found in JavaDoc comment ;-).
    */
   public String getAnsiJoinFragment(IDataColumn column);
   
   /**
    * Returns the select fragment for the given data column.
    * For example: "process_data_table" .double_value AS DataA. If the column does not belong to
    * a cluster, it must be treated as a normal column.
    */
   public String getSelectFragment(IDataColumn column);
   
   /**
    * Returns an aliased column name for the given data column and for the table that is cluster
    * aware:
    * 
    * "s0"."double_value"
    * 
    * If the column does not belong to a cluster, it must be treated as a normal column.
    */
   public String getAliasedColumn(IDataColumn column);
   
   /**
    * Returns a filter expression for the data column value. If the column does not belong to a 
    * cluster, it must be treated like a normal column. <br>
    * <br>
    * If this column belongs to a cluster, the resulting expression will tell the database to
    * filter for the ID of this clusters column. For example:<br>
    * <br>
    * ".process_extended_table". string_value_7 = 'id123' <br>
    * <br>
    * For instance a mapper was asked four times to produce filter expressions for a data column
    * which resides in the same cluster. Then the following list of filters would be produced for
    * the column DataB.Whatever <br>
    * <br>
    *    AND ("process_data_table".string_value_15 = 'id_DataA' <br>
    *    AND ("process_data_table".double_value = 2)<br>
    * OR ("process_data_table".string_value_15 = 'id_DataA' <br>
    *    AND ("process_data_table".double_value = 4)<br>
    * OR ("process_data_table".string_value_15 = 'id_DataC' <br>
    *    AND ("process_data_table".boolean_value = TRUE)<br>
    * OR ("process_data_table".string_value_15 = 'id_DataC' <br>
    *    AND ("process_data_table".string_value_5 = 'Aarhus')<br>
    */
   public String getDataValueFilter(IDataColumn column);
   
   /**
    * Must be implemented generally by mappers, may return
    * NULL if called for columns not belonging to a cluster.
    */
   public ClusterInfo getClusterInfo(IDataColumn column);
}
