package ag.carnot.reporting.utils;

import ag.carnot.base.Functor;
import ag.carnot.base.StringUtils;
import ag.carnot.base.TransformingIterator;
import ag.carnot.config.Parameters;
import ag.carnot.db.jdbc.DB2DbDescriptor;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.db.jdbc.DBMSKey;
import ag.carnot.db.jdbc.DerbyDbDescriptor;
import ag.carnot.db.jdbc.MySqlDbDescriptor;
import ag.carnot.db.jdbc.OracleDbDescriptor;
import ag.carnot.db.jdbc.SybaseDbDescriptor;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;

public class DbUtils
{
   private static final String AND_DELIMITER = " AND "; //$NON-NLS-1$

   private static final String OR_DELIMITER = " OR "; //$NON-NLS-1$

   private static final Logger log = LogUtils.getLogger(DbUtils.class);

   /**
    * Prefix of the keys under which DBDescriptors are cached in Parameters.
    */
   public static final String DBDESCRIPTOR_PREFIX = "ag.carnot.db.jdbc.dbdescriptor."; //$NON-NLS-1$

   /**
    * Property for the cached DBDescriptor in Parameters.    
    */
   public static final String DBDESCRIPTOR_PROP = DBDESCRIPTOR_PREFIX + "AuditTrail"; //$NON-NLS-1$

   /**
    * Gets DBDescriptor stored in parameters - DBDescriptor was extracted from JDBC DatabaseMetaData 
    * of configured AuditTrail database
    * 
    * @return DBDescriptor instance
    */
   public static DBDescriptor getCurrentDbDescriptor()
   {
      return (DBDescriptor) Parameters.instance().get(DBDESCRIPTOR_PROP);
   }

   /**
    * Gets a DBDescriptor for the data source the given connection belongs to.
    * 
    * @param connection A connection to a database.
    * @return A corresponding DBDescriptor instance.
    */
   public static DBDescriptor getDbDescriptor(Connection connection)
   {
      DBDescriptor descriptor = null;
      try
      {
         DatabaseMetaData metadata = connection.getMetaData();
         DBMSKey dbType = getDbType(metadata);
         if (DBMSKey.ORACLE.equals(dbType))
         {
            descriptor = new OracleDbDescriptor();
         }
         else if (DBMSKey.DB2_UDB.equals(dbType))
         {
            descriptor = new DB2DbDescriptor();
         }
         else if (DBMSKey.DERBY.equals(dbType))
         {
            descriptor = new DerbyDbDescriptor();
         }
         else if (DBMSKey.SYBASE.equals(dbType))
         {
            descriptor = new SybaseDbDescriptor();
         }
         else if (DBMSKey.MYSQL.equals(dbType))
         {
            descriptor = new MySqlDbDescriptor();
         }
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
      return descriptor;
   }

   /**
    * Identifies the database type from which the given meta data originated.
    * 
    * @param metaData The JDBC database meta data to analyse.
    * @return The database type.
    */
   public static DBMSKey getDbType(DatabaseMetaData metaData)
   {
      try
      {
         String databaseName = metaData.getDatabaseProductName().toUpperCase();
         if (databaseName.startsWith(DBMSKey.ORACLE.getId().toUpperCase()))
         {
            return DBMSKey.ORACLE;
         }
         if (databaseName.startsWith(DBMSKey.DB2_UDB.getId().toUpperCase()))
         {
            return DBMSKey.DB2_UDB;
         }
         if (databaseName.endsWith(DBMSKey.DERBY.getId().toUpperCase()))
         {
            return DBMSKey.DERBY;
         }
         if (databaseName.endsWith("ADAPTIVE SERVER ENTERPRISE")) //$NON-NLS-1$
         {
            return DBMSKey.SYBASE;
         }
         if (databaseName.startsWith(DBMSKey.MYSQL.getId().toUpperCase()))
         {
            return DBMSKey.MYSQL;
         }

         // fall back to Oracle, if database name cannot be recognized
         log.warn(MessageFormat.format(
               "Unknown database: {0}. Falling back to {1}.", new Object[] { //$NON-NLS-1$
                     databaseName, DBMSKey.ORACLE.getId().toUpperCase()}));
         return DBMSKey.ORACLE;
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates a comma separated list from the the qualified name of the column.
    * 
    * @param dbDescriptor The dbDescriptor used to quote the identifier strings.
    * @param columnName The column name.
    * @return The comma separated column list.
    */
   public static String getColumnList(DBDescriptor dbDescriptor,
         IColumnName columnName)
   {
      return getColumnList(dbDescriptor, new IColumnName[] {columnName}, ", "); //$NON-NLS-1$
   }

   /**
    * Creates a comma separated list from given qualified column names using the
    * appropriate database quote characters.
    * 
    * @param columnNames The array of column names.
    * @return The comma separated column list.
    */
   public static String getColumnList(DBDescriptor dbDescriptor,
         IColumnName[] columnNames)
   {
      return getColumnList(dbDescriptor,  columnNames, ", "); //$NON-NLS-1$
   }

   /**
    * Creates a comma separated list from given qualified column names using the
    * appropriate database quote characters.
    * 
    * @param columnNames The array of column names.
    * @param delimiter The list delimiter. 
    * @return The comma separated column list.
    */
   public static String getColumnList(DBDescriptor dbDescriptor,
         IColumnName[] columnNames, String delimiter)
   {
      return getColumnList(dbDescriptor, columnNames, delimiter, null);
   }

   /**
    * Creates a comma separated list from given qualified column names using the
    * appropriate database quote characters.
    * 
    * @param functor A functor applied to each column. 
    * @param columnNames The array of column names.
    * @param delimiter The list delimiter. 
    * @return The comma separated column list.
    */      
   public static String getColumnList(final DBDescriptor dbDescriptor,
         IColumnName[] columnNames, String delimiter, final Functor functor)
   {
      ArrayIterator arrayIter = new ArrayIterator(columnNames);
      TransformingIterator tranformingIter = new TransformingIterator(arrayIter, new Functor()
      {
         public Object execute(Object source)
         {
            IColumnName columnName = (IColumnName) source;
            String identifier = dbDescriptor.quoteIdentifier(columnName.getName());
            // TODO: Need to pass on the (un)quoted alias for getQualifiedNameWithAlias
            // to work correctly
            IColumnName tmp = new ColumnName(identifier, columnName.getQualifier(),
               columnName.getAlias()); 
            if (null == functor)
            {
               return tmp.getQualifiedName();
            }
            else
            {     
               return functor.execute(tmp);
            }
         }         
      });
      return StringUtils.join(tranformingIter, delimiter);
   }

   /**
    * Creates a proper on fragment for use in an SQL query.
    * 
    * @param predicate The actual predicate string of the on fragment - without
    * surrounding parenthesis.
    * @return The generated on fragment.
    */
   public static String getOnFragment(String predicate)
   {
      StringBuffer buffer = new StringBuffer(" on("); //$NON-NLS-1$
      buffer.append(predicate).append(")"); //$NON-NLS-1$
      return buffer.toString();
   }
   
   /**
    * Creates a proper on fragment for use in an SQL query using an AND condition.
    * 
    * @param predicate1 The first predicate string of the on fragment.
    * @param predicate2 The second predicate string of the on fragment.
    * @return The generated on fragment.
    */
   public static String getAndOnFragment(String predicate1, String predicate2)
   {
      String[] predicates = {predicate1, predicate2};
      return getOnFragment(StringUtils.join(new ArrayIterator(predicates),
            AND_DELIMITER));      
   }

   /**
    * Creates a proper on fragment for use in an SQL query using an AND condition.
    * 
    * @param predicate1 The first predicate string of the on fragment.
    * @param predicate2 The second predicate string of the on fragment.
    * @param predicate3 The third predicate string of the on fragment.
    * @return The generated on fragment.
    */
   public static String getAndOnFragment(String predicate1, String predicate2, 
         String predicate3)
   {
      String[] predicates = {predicate1, predicate2, predicate3};
      return getOnFragment(StringUtils.join(new ArrayIterator(predicates),
            AND_DELIMITER));      
   }

   /**
    * Creates a proper on fragment for use in an SQL query using an OR condition.
    * 
    * @param predicate1 The first predicate string of the on fragment.
    * @param predicate2 The second predicate string of the on fragment.
    * @return The generated on fragment.
    */
   public static String getOrOnFragment(String predicate1, String predicate2)
   {
      String[] predicates = {predicate1, predicate2};
      return getOnFragment(StringUtils.join(new ArrayIterator(predicates),
            OR_DELIMITER));      
   }

   /**
    * Creates a proper on fragment for use in an SQL query using an OR condition.
    * 
    * @param predicate1 The first predicate string of the on fragment.
    * @param predicate2 The second predicate string of the on fragment.
    * @param predicate3 The third predicate string of the on fragment.
    * @return The generated on fragment.
    */
   public static String getOrOnFragment(String predicate1, String predicate2, 
         String predicate3)
   {
      String[] predicates = {predicate1, predicate2, predicate3};
      return getOnFragment(StringUtils.join(new ArrayIterator(predicates),
            OR_DELIMITER));      
   }
}
