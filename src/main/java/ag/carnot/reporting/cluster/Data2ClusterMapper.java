/*
 * Maps a view's data columns onto data cluster tables and precomputes the SQL pieces each column
 * contributes: select list, ANSI join, aliased value column and value filter. The constructor
 * reads the cluster setup, names each cluster PR_DVCL1, PR_DVCL2 and so on, then assigns columns
 * greedily: the cluster covering the most still-unassigned (data id, attribute) pairs wins, its
 * slots are bound to those columns, and the search repeats on the rest. initLookUpMaps then fills
 * the fragment maps, building cluster SQL for mapped columns and taking each column's own
 * fragments otherwise. After construction the getters are plain lookups, and only the
 * joined-cluster set changes.
 */
package ag.carnot.reporting.cluster;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;
import ag.carnot.config.Parameters;
import ag.carnot.db.Operator;
import ag.carnot.reporting.DataColumn;
import ag.carnot.reporting.GroupColumn;
import ag.carnot.reporting.IDataColumn;
import ag.carnot.reporting.IDataPrefetchColumn;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.View;
import ag.carnot.workflow.runtime.setup.DataCluster;
import ag.carnot.workflow.runtime.setup.DataSlot;
import ag.carnot.workflow.runtime.setup.RuntimeSetup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data2ClusterMapper implements IData2ClusterMapper
{
   private static Logger log = LogUtils.getLogger(Data2ClusterMapper.class);
   
   /**
    * Aliases are this prefix plus the 1-based position in the setup array; fragments use them
    * lower-cased, e.g. pr_dvcl2.
    */
   private static final String CLUSTER_TAB_ALIAS_PREFIX = "PR_DVCL";
   
   private final View view;
   private final Object[] parameters;
   private final boolean useOuterJoins;
   /**
    * Keyed by Pair(dataId, attributeName); the lists it holds are passed to getANSIJoin for
    * columns without a cluster slot.
    */
   private final Map dataOIDListsMap;
   private final List dataColumns;
   
   private final DataCluster[] dataClusterSetup;

   /**
    * Column to Pair(cluster, slot); only columns bound to a cluster appear here, and every
    * clustered branch below depends on that.
    */
   private final Map dataColumn2ClusterSlot = new HashMap();
   /**
    * Select and where fragments are keyed by Pair(column, isPrefetchColumn); the getters rebuild
    * the same key from the column to look them up.
    */
   private final Map<Pair<DataColumn, Boolean>, String> dataColumn2SelectFragment = new HashMap<>();
   private final Map dataColumn2JoinFragment = new HashMap();
   private final Map<Pair<DataColumn, Boolean>, String> dataColumn2WhereFragment = new HashMap<>();
   private final Map dataColumn2AliasedColumn = new HashMap();
   private final Map dataCluster2TableAlias = new HashMap();
   /**
    * Holds clusters rather than columns, so marking one column as joined also marks every other
    * column mapped to the same cluster.
    */
   private final Set markedAsUsed = new HashSet();

   public Data2ClusterMapper(View view, List dataColumns,
         Object[] parameters, boolean useOuterJoins, Map dataOIDListsMap)
   {
      this.view = view;
      this.parameters = parameters;
      this.useOuterJoins = useOuterJoins;
      // Copies are wrapped as unmodifiable, so later changes to the caller's map or list do not
      // reach the mapper.
      this.dataOIDListsMap = Collections.unmodifiableMap(new HashMap(dataOIDListsMap));
      this.dataColumns = Collections.unmodifiableList(new ArrayList(dataColumns));
      
      this.dataClusterSetup = RuntimeSetup.instance().getDataClusterSetup();
      
      // reset the runtime setup parameter
      Parameters.instance().set("ag.carnot.workflow.runtime.setup", null);
      
      // initLookUpMaps must run last because it reads both the alias map and the column-to-slot
      // map filled by the two calls before it.
      initDataClusterTableAliases();
      initDataColumnClusterSlotMapping();
      initLookUpMaps();
   }
   
   /**
    * True only for a non-null, non-empty setup; when false both init steps do nothing and every
    * column keeps its own fragments.
    */
   public boolean foundClusterConfig()
   {
      if ( !(dataClusterSetup == null)) 
      {
         if (dataClusterSetup.length != 0)
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Mark the cluster table that matches the data column as joined in the query.
    */
   public void markClusterAsJoined(IDataColumn dataColumn)
   {
      // Columns without a cluster slot are ignored, and isClusterMarkedAsJoined reports false for
      // them.
      Pair clusterSlot = (Pair) dataColumn2ClusterSlot.get(dataColumn);
      if (clusterSlot != null)
      {                  
         markedAsUsed.add(clusterSlot.getFirst());
      }
   }
   
   /** 
    * Check if the cluster table that matches the data column has been joined in the query.
    */
   public boolean isClusterMarkedAsJoined(IDataColumn dataColumn)
   {
      Pair clusterSlot = (Pair) dataColumn2ClusterSlot.get(dataColumn);
      if (clusterSlot != null)
      {
         return markedAsUsed.contains(clusterSlot.getFirst());
      }
      return false;
   }
   
   /**
    * For clustered columns this is always an inner join, whatever useOuterJoins says; only
    * unclustered columns pass useOuterJoins on.
    */
   public String getAnsiJoinFragment(IDataColumn dataColumn)
   {
      return (String) dataColumn2JoinFragment.get(dataColumn);
   }

   public String getSelectFragment(IDataColumn dataColumn)
   {
      return dataColumn2SelectFragment
            .get(new Pair(dataColumn, dataColumn instanceof IDataPrefetchColumn));
   }
   
   public String getAliasedColumn(IDataColumn dataColumn)
   {
      return (String) dataColumn2AliasedColumn.get(dataColumn);
   }

   public String getDataValueFilter(IDataColumn dataColumn)
   {
      return dataColumn2WhereFragment
            .get(new Pair(dataColumn, dataColumn instanceof IDataPrefetchColumn));
   }
   
   /**
    * Returns null for columns without a cluster slot, otherwise a new ClusterInfo on each call.
    */
   public ClusterInfo getClusterInfo(IDataColumn dataColumn)
   {
      ClusterInfo info = null;
      Pair clusterSlot = (Pair) dataColumn2ClusterSlot.get(dataColumn);
      if (clusterSlot != null)
      {
         DataCluster cluster = (DataCluster) clusterSlot.getFirst();
         DataSlot slot = (DataSlot) clusterSlot.getSecond();
         String alias = (String) dataCluster2TableAlias.get(cluster);         
         info = new ClusterInfo(cluster, slot, alias);
      }
      return info;
   }

   private void initDataClusterTableAliases()
   {
      if (foundClusterConfig())
      {
                     
         for (int idx = 0; idx < dataClusterSetup.length; ++idx)
         {
            // E.g. a setup of three clusters yields PR_DVCL1, PR_DVCL2 and PR_DVCL3, keyed by the
            // cluster objects.
            dataCluster2TableAlias.put(dataClusterSetup[idx],
                  CLUSTER_TAB_ALIAS_PREFIX + (idx + 1));
         }
      }
     
   }
   
   private void initDataColumnClusterSlotMapping()
   {
      if (foundClusterConfig())
      {
         // clusters to work on
         Set availableClusters = new HashSet();
         // desired datas (no need to support duplicates)
         Set availableDatas = new HashSet();
   
         // initial sets of clusters and desired datas
         
         for (int idx = 0; idx < dataClusterSetup.length; ++idx)
         {
            availableClusters.add(dataClusterSetup[idx]);
         }
   
         for (Iterator iterator = dataColumns.iterator(); iterator.hasNext();)
         {
            IDataColumn dataColumn = (IDataColumn) iterator.next();
            // DataInfo compares by data id and attribute, so columns sharing both collapse into
            // one wanted entry.
            availableDatas.add(new DataInfo(dataColumn.getDataId(), dataColumn
                  .getAttributeName()));
         }
   
         // iteratively discover clusters
         for (DataCluster bestMatch = findBestClusterMatch(availableClusters, availableDatas); 
              null != bestMatch;
              bestMatch = findBestClusterMatch(availableClusters, availableDatas))
         {
            // The intersection of the pairs still wanted and the pairs the winning cluster has
            // slots for.
            Set coveredDatas = new HashSet(availableDatas);
            coveredDatas.retainAll(getCoveredDatas(bestMatch));
   
            for (Iterator iterator = coveredDatas.iterator(); iterator.hasNext();)
            {
               DataInfo dataInfo = (DataInfo) iterator.next();
               DataSlot slot = bestMatch.getSlot(dataInfo.dataId, dataInfo.attributeName);
               if (null == slot)
               {
                  log.error(MessageFormat.format(
                        "Cluster table {0} is found as best match for data {1} but "
                              + "there could not be found a matching dataSlot. Cluster "
                              + "will not be used for this data.",
                        new Object [] {bestMatch.getTableName(), dataInfo}));
                  // break stops binding this cluster's remaining pairs, and those pairs are still
                  // removed from availableDatas below, so their columns fall back to their own
                  // fragments.
                  break;
               }
   
               // Searches the view's group columns, not the constructor's column list, and takes
               // the first column whose id and attribute match.
               IDataColumn dataColumn = findDataColumn(dataInfo);
               if (null == dataColumn)
               {
                  log.error(MessageFormat.format(
                        "No DataColumn found for data {0}. Cluster will not be "
                              + "used for this data.",
                        new Object[] {dataInfo}));
                  break;
               }
               
               dataColumn2ClusterSlot.put(dataColumn, new Pair(bestMatch,
                     slot));
            }
   
            availableClusters.remove(bestMatch);
            availableDatas.removeAll(coveredDatas);
         }
      }
   }
   
   private void initLookUpMaps()
   {
      // Every column gets an entry in all four fragment maps, whether clustered or not.
      for (Iterator iterator = dataColumns.iterator(); iterator.hasNext();)
      {
         IDataColumn dataColumn = (IDataColumn) iterator.next();
         Pair clusterSlot = (Pair) dataColumn2ClusterSlot.get(dataColumn);
         if (clusterSlot != null)
         {
            dataColumn2SelectFragment.put(new Pair(dataColumn,
                  dataColumn instanceof IDataPrefetchColumn), buildSelectFragment(
                  dataColumn, clusterSlot));
            dataColumn2JoinFragment.put(dataColumn, buildAnsiJoinFragment(dataColumn,
                  clusterSlot));
            // The aliased column must be stored before the where fragment is built, because
            // buildDataValueFilter reads it back from this map.
            dataColumn2AliasedColumn.put(dataColumn, buildAliasedColumn(dataColumn,
                  clusterSlot));            
            dataColumn2WhereFragment.put(new Pair(dataColumn,
                  dataColumn instanceof IDataPrefetchColumn), buildDataValueFilter(dataColumn, clusterSlot));
         }
         else
         {
            dataColumn2SelectFragment.put(new Pair(dataColumn,
                  dataColumn instanceof IDataPrefetchColumn), dataColumn.getSelectFragment());
            // If dataOIDListsMap has no entry for the column's pair, null is passed as the OID
            // list.
            dataColumn2JoinFragment.put(dataColumn, dataColumn.getANSIJoin(
                  (List) dataOIDListsMap.get(new Pair(dataColumn.getDataId(),
                        dataColumn.getAttributeName())), useOuterJoins));
            dataColumn2AliasedColumn.put(dataColumn, dataColumn.getAliasedColumn());            
            dataColumn2WhereFragment.put(new Pair(dataColumn,
                  dataColumn instanceof IDataPrefetchColumn), dataColumn.getDataValueFilter(parameters));
         }
      }
   }
   
   /**
    * Yields "alias.type, alias.svalue, alias.nvalue". With slot columns t, s and n on pr_dvcl1
    * that is "pr_dvcl1.t, pr_dvcl1.s, pr_dvcl1.n". An empty s becomes '' and an empty n becomes 0,
    * keeping the column count fixed. Prefetch columns get only the first two items.
    */
   private String buildSelectFragment(IDataColumn dataColumn, Pair clusterSlot)
   {
      if (null == clusterSlot) { return null; }

      DataCluster cluster = (DataCluster) clusterSlot.getFirst();
      DataSlot slot = (DataSlot) clusterSlot.getSecond();
      String clusterAlias = (String) dataCluster2TableAlias.get(cluster);
      String alias = clusterAlias.toLowerCase();

      StringBuffer buffer = new StringBuffer();
      buffer.append(alias).append('.');
      buffer.append(slot.getTypeColumn());
      
      buffer.append(", "); 

      String sValueColumn = slot.getSValueColumn();
      if (StringUtils.isEmpty(sValueColumn))
      {
         // Handle Cluster empty value
         buffer.append("''");
      }
      else
      {
         buffer.append(alias).append('.');
         buffer.append(sValueColumn);
      }

      // prefetch columns select no numeric value
      if ( !(dataColumn instanceof IDataPrefetchColumn))
      {
         
         buffer.append(", "); 
         
         String nValueColumn = slot.getNValueColumn();
         if (StringUtils.isEmpty(nValueColumn))
         {
            // Handle Cluster empty value
            buffer.append("0");
         }
         else
         {
            buffer.append(alias).append('.');
            buffer.append(nValueColumn);
         }
      }
      return buffer.toString();
   }
   
   /**
    * string like " inner join {0} {1} on (pi.scopeprocessinstance = {1}.{2})"
    * {0} table Name
    * {1} table Alias
    * {2} processInstance column
    */
   private String buildAnsiJoinFragment(IDataColumn dataColumn, Pair clusterSlot)
   {      
      DataCluster cluster = (DataCluster) clusterSlot.getFirst();      
      String clusterAlias = (String) dataCluster2TableAlias.get(cluster);
      clusterAlias = clusterAlias.toLowerCase();
      
      StringBuffer buffer = new StringBuffer();
       
      buffer.append(" inner join ").append(view.getQualifiedTableName(cluster.getTableName()))
            .append(' ').append(clusterAlias);
      // The condition refers to pi.scopeprocessinstance, so the enclosing query must alias the
      // process instance table as pi.
      buffer.append(" on (pi.scopeprocessinstance = ")
            .append(clusterAlias).append('.').append(cluster.getProcessInstanceColumn())
            .append(")");
      
      return buffer.toString();
   }
   
   /**
    * string like "<attribute comparison expression> OR <attribute comparison expression> ...."
    * <attribute comparison expression> look like pr_dvcl1.s_value like 'abc%' 
    * numeric values are not compared with like
    */
   private String buildDataValueFilter(IDataColumn dataColumn, Pair joinSlot)
   {
      // Stays empty when the column has no filter parameter, or when outer joins are used and no
      // usable value remains.
      StringBuffer buffer = new StringBuffer();
      
      if (dataColumn.getValueFilterParameter() != null)
      {
         // split the parameter on ',' into equality/IN candidates and LIKE candidates
         String stringifiedParameterValue = parameters[dataColumn.getValueFilterParameter().getIndex() - 1]
               .toString();
         // Trace for a string column with "abc, x%y, ,%": the parts are "abc", "x%y", "" and "%".
         // Blanks and a lone "%" are dropped, "abc" becomes an equality candidate and "x%y" a LIKE
         // candidate. The result is the two terms joined by OR and wrapped in parentheses.
         String[] parameterParts = stringifiedParameterValue.split(",");
         
         List inFilterCandidates = new ArrayList(parameterParts.length);
         List likeFilterCandidates = new ArrayList(parameterParts.length);
         
         for (int n = 0; n < parameterParts.length; ++n )
         {
            stringifiedParameterValue = parameterParts[n].trim();
            if (dataColumn.isNumeric())
            {
               if (stringifiedParameterValue.length() != 0)
               {
                  // Numeric parts are parsed as long, so a part like "12a" throws
                  // NumberFormatException; '%' has no special meaning here.
                  inFilterCandidates.add(Long.valueOf(stringifiedParameterValue));
               }
            }
            else
            {
               if (stringifiedParameterValue.length() != 0
                     && !stringifiedParameterValue.equals("%"))
               {
                  if (stringifiedParameterValue.indexOf("%") == -1)
                  {
                     inFilterCandidates.add(stringifiedParameterValue);
                  }
                  else
                  {
                     likeFilterCandidates.add(stringifiedParameterValue);
                  }
               }
            }
         }
         
         String aliasedColumn = (String) dataColumn2AliasedColumn.get(dataColumn);
         
         List filterTerms = new ArrayList();
         
         // build IN Filter
         if ( !inFilterCandidates.isEmpty())
         {
            // One candidate gives an equality term; several give one IN term, e.g. numbers 1 and 2
            // give the column with IN (1,2).
            if (inFilterCandidates.size() == 1)
            {
               filterTerms.add(concatDataFilter(aliasedColumn, Operator.IS_EQUAL,
                     inFilterCandidates.get(0))); 
               
            }
            else
            {
               filterTerms.add(concatDataFilter(aliasedColumn, Operator.IN,
                     inFilterCandidates));
            }
         }
         
         // build multiple LIKE Filter
         for (Iterator iter = likeFilterCandidates.iterator(); iter.hasNext();)
         {
            filterTerms.add(concatDataFilter(aliasedColumn, Operator.LIKE, iter.next()));
         }
         
         // build IS NOT NULL Filter if View asks for inner join and no filter is given
         if (!useOuterJoins  && filterTerms.isEmpty())
         {
            filterTerms.add(concatDataFilter(aliasedColumn, Operator.IS_NOT_NULL, null));
         }
         
         if ( !filterTerms.isEmpty())
         {
            buffer.append(StringUtils.join(filterTerms.iterator(), " OR "));
            // Parentheses are added only for two or more terms, so the OR group stays one
            // expression when combined with other conditions.
            if (filterTerms.size() > 1)
            {
               buffer.insert(0, '(');
               buffer.append(')');
            }
         }
      }
            
      return buffer.toString();
   }
   
   /**
    * convention is that we get only the cast version from the DVCL table
    */
   private String buildAliasedColumn(IDataColumn dataColumn, Pair clusterSlot)
   {
      StringBuffer buffer = new StringBuffer();
      
      DataCluster cluster = (DataCluster) clusterSlot.getFirst();
      DataSlot slot = (DataSlot) clusterSlot.getSecond();
      String clusterAlias = (String) dataCluster2TableAlias.get(cluster);
      clusterAlias = clusterAlias.toLowerCase();
      buffer.append(clusterAlias).append('.');
            
      // Numeric columns read the slot's numeric value column and others its string column, e.g.
      // "pr_dvcl1.n" versus "pr_dvcl1.s".
      if (dataColumn.isNumeric())
      { 
         buffer.append(slot.getNValueColumn());
      }
      else
      {
         buffer.append(slot.getSValueColumn());
      }
      
      return buffer.toString();
   }
   
   /**
    * Strings become quoted literals with embedded quotes doubled, so O'Brien gives 'O''Brien'.
    * Numbers are appended as they are, and lists are joined with commas, formatting each element
    * recursively. Any other value, including null, yields an empty string.
    */
   private static String formatedValues(Object values)
   {
      StringBuffer buffer = new StringBuffer();
      if (values instanceof String)
      {
         // escape single quotes for the SQL string literal
         buffer.append("'").append(((String) values).replace("'", "''")).append("'");
      }
      else if (values instanceof Number)
      {
         buffer.append(values);
      }
      else if (values instanceof List)
      {
         String delimiter = "";
         List valuesList = (List) values;
         for (Iterator iter = valuesList.iterator(); iter
               .hasNext();)
         {
            Object value = iter.next();
            buffer.append(delimiter);
            buffer.append(formatedValues(value));
            delimiter = ",";
         }
      }
      return buffer.toString();
   }
   
   private static String concatDataFilter(String aliasedColumn, Operator operator, Object values)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(aliasedColumn);
      // Produces "column op value"; IS_NOT_NULL adds no value, and any operator not handled below
      // throws a RuntimeException.
      buffer.append(' ').append(operator.getId()).append(' ');
      if (Operator.IN == operator)
      {
         buffer.append('(');
         buffer.append(formatedValues(values));
         buffer.append(')');
      }
      else if (Operator.IS_EQUAL == operator)
      {
         buffer.append(formatedValues(values));
      }
      else if (Operator.LIKE == operator)
      {
         buffer.append(formatedValues(values));
      }
      else if (Operator.IS_NOT_NULL == operator)
      {
         // no value needed
      }
      else
      {
         throw new RuntimeException(MessageFormat.format("Operator {0} not supported.", operator.getName()));
      }
      return buffer.toString();
   }
   
   private static DataCluster findBestClusterMatch(Set clusters, Set datas)
   {
      // current best match
      DataCluster bestMatchingCluster = null;
      // Only a strictly larger count replaces the current best. Ties therefore keep the first
      // cluster met in iteration, and a cluster covering nothing never wins, so null means no
      // cluster covers any wanted pair.
      int bestMatchingSize = 0;

      for (Iterator iterator = clusters.iterator(); iterator.hasNext();)
      {
         DataCluster cluster = (DataCluster) iterator.next();

         // getCoveredDatas returns a fresh set, so retainAll does not alter the cluster.
         Set matchingDatas = getCoveredDatas(cluster);
         matchingDatas.retainAll(datas);

         int matchingSize = matchingDatas.size();
         if (matchingSize > bestMatchingSize)
         {
            bestMatchingSize = matchingSize;
            bestMatchingCluster = cluster;
         }
      }

      return bestMatchingCluster;
   }
   
   private static Set getCoveredDatas(DataCluster cluster)
   {
      Set dataIds = new HashSet();

      // Collects one (data id, attribute) pair per slot of the cluster.
      for (Iterator iterator = cluster.getAllSlots().iterator(); iterator.hasNext();)
      {
         DataSlot slot = (DataSlot) iterator.next();
         dataIds.add(new DataInfo(slot.getDataId(), slot.getAttributeName()));
      }

      return dataIds;
   }
   
   private IDataColumn findDataColumn(DataInfo dataInfo)
   {
      for (Iterator iter = view.getGroupColumns().iterator(); iter.hasNext();)
      {
         GroupColumn rawColumn = (GroupColumn) iter.next();

         if (rawColumn instanceof IDataColumn)
         {
            IDataColumn dataColumn = (IDataColumn) rawColumn;

            if (new DataInfo(dataColumn.getDataId(), dataColumn.getAttributeName())
                  .equals(dataInfo))
            {
               return dataColumn;
            }
         }
      }
      return null;
   }
   
   /**
    * Value key for (data id, attribute). equals and hashCode both treat null fields as equal to
    * null, so equal keys hash alike and work in the HashSets above.
    */
   private static class DataInfo
   {
      public String dataId;
      public String attributeName;

      public DataInfo(String dataId, String attributeName)
      {
         this.dataId = dataId;
         this.attributeName = attributeName;
      }

      public boolean equals(Object other)
      {
         boolean isEqual = false;

         if (this == other) { return true; }

         if (other instanceof DataInfo)
         {
            DataInfo dataInfo = (DataInfo) other;
            isEqual = (dataId == null ? dataInfo.dataId == null : dataId.equals(dataInfo.dataId))
                  && (attributeName == null ? dataInfo.attributeName == null
                        : attributeName.equals(dataInfo.attributeName));
         }

         return isEqual;
      }

      public int hashCode()
      {
         final int PRIME = 31;
         int result = 1;
         result = PRIME * result + ((dataId == null) ? 0 : dataId.hashCode());
         result = PRIME * result + ((attributeName == null) ? 0 : attributeName.hashCode());
         return result;
      }

      public String toString()
      {
         // Used in the error log messages, e.g. "(d1,a)".
         return "(" + dataId + "," + attributeName
               + ")";
      }
   }
}
