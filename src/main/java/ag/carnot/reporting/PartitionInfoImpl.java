/*
 * Resolves a partition ID to its numeric oid on demand. The first getPartitionOid call reads every
 * oid and id from the partition table over the supplied connection, stores the oid and drops the
 * connection, so later calls return the stored value without a query. When no ID was given, the ID
 * comes from the CARNOT_REPORTING_PARTITION configuration parameter, or from the only partition
 * when exactly one exists; getPartitionId then returns the resolved ID.
 */
package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.config.Parameters;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.i18n.Messages;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class PartitionInfoImpl implements PartitionInfo
{
   private static final String CARNOT_REPORTING_PARTITION = "CARNOT_REPORTING_PARTITION";
   private static final Logger log = LogUtils.getLogger(PartitionInfoImpl.class);
   
   /**
    * A non-null connection means the oid is still unresolved; it stays set when the lookup throws,
    * so a later call queries again.
    */
   private Connection connection;
   private String partitionId;
   private int partitionOid;
   private View.TableQualifier tableQualifier;
   private DBDescriptor dbDescriptor;
   
   public PartitionInfoImpl(String partitionId, Connection connection,
         View.TableQualifier tableQualifier, DBDescriptor dbDescriptor)
   {
      this.partitionId = partitionId;
      this.connection = connection;
      this.tableQualifier = tableQualifier;
      this.dbDescriptor = dbDescriptor;
   }   
   
   /**
    * Leaves the descriptor null; it is then taken from DbUtils.getCurrentDbDescriptor at lookup
    * time.
    */
   public PartitionInfoImpl(String partitionId, Connection connection,
         View.TableQualifier tableQualifier)
   {
      this(partitionId, connection, tableQualifier, null);
   }

   /* (non-Javadoc)
    * @see ag.carnot.reporting.PartitionInfo#getPartitionId()
    */
   public String getPartitionId()
   {
      return this.partitionId;
   }

   /* (non-Javadoc)
    * @see ag.carnot.reporting.PartitionInfo#getPartitionOid()
    */
   public synchronized int getPartitionOid()
   {
      if (null != this.connection)
      {
         evaluatePartitionOid();
         // discard connection as the oid was evaluated
         this.connection = null;
      }
      return partitionOid;
   }

   private void evaluatePartitionOid()
   {
      if (null == dbDescriptor)
      {
         dbDescriptor = DbUtils.getCurrentDbDescriptor();
      }
      PreparedStatement statement = null;
      try
      {
         StringBuffer buffer = new StringBuffer();
         // The table name is quoted by the descriptor and then qualified by the table qualifier.
         String partitionTable = tableQualifier.getQualifiedTableName(
               dbDescriptor.quoteIdentifier("partition"));
         String selectList = DbUtils.getColumnList(dbDescriptor, 
               new IColumnName[]{new ColumnName("oid"), new ColumnName("id")});
         buffer.append("SELECT ").append(selectList).append(" FROM ").append(partitionTable);
         
         statement = connection.prepareStatement(buffer.toString());
         statement.execute();
         ResultSet resultSet = statement.getResultSet();
   
         // Maps each partition ID to its oid; if an ID appears twice, the later row's oid is kept.
         Map partitions = new HashMap();
         while (resultSet.next())
         {
            partitions.put(resultSet.getString(2), new Integer(resultSet.getInt(1)));
         }
         // An empty partition table is an error whatever ID was requested.
         if (partitions.isEmpty())
         {
            throw new RuntimeException(Messages.getString("error.noPartitionInAuditTrail"));
         }
         if (StringUtils.isEmpty(partitionId))
         {
            partitionId = Parameters.instance().getString(CARNOT_REPORTING_PARTITION);
            if (StringUtils.isEmpty(partitionId))
            {
               // For example, with partitions A and B and no ID an error is raised; with only A, A
               // is chosen.
               if (1 != partitions.size())
               {
                  throw new RuntimeException(Messages.getString("error.partitionNeedsToBeSpecified"));
               }
               else
               {
                  // if partition is unspecified and there is only one take it
                  partitionId = (String) partitions.keySet().iterator().next();
               }
            }
         }
         // This also rejects an ID taken from the configuration that does not name an existing
         // partition.
         if (!partitions.containsKey(partitionId))
         {
            throw new RuntimeException(MessageFormat.format(
                  Messages.getString("error.specifiedPartitionDoesNotExist"), partitionId));
         }
         else
         {
            partitionOid = ((Integer) partitions.get(partitionId)).intValue();
         }
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      finally
      {
         // The statement is closed on every path; a failure while closing is rethrown and, by
         // Java's finally rules, replaces any exception already leaving the try block.
         if (null != statement)
         {
            try
            {
               statement.close();
            }
            catch (SQLException x)
            {
               log.error(x);
               throw new RuntimeException(x);
            }
         }
      }
   }
}
