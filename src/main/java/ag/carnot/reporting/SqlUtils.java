package ag.carnot.reporting;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlUtils
{
   private static Logger log = LogUtils.getLogger(SqlUtils.class);

   /**
    * Matches by case-insensitive prefix: "VARCHAR(40)" gives String and "DECIMAL(10,2)" gives
    * BigDecimal. Null and any other type give Long.
    */
   public static Class getJavaTypeFromSQLType(String sqlType, int scale, int precision)
   {
      if (sqlType == null)
      {
         // TODO: replace to support other types than long like e.g because a result of a
         // sum from a column typed integer will result in a type long for the sum.
         return Long.class;
      }
      else if (sqlType.toLowerCase().startsWith("varchar")) //$NON-NLS-1$
      {
         return String.class;
      }
      else if (sqlType.toLowerCase().startsWith("timestamp")) //$NON-NLS-1$
      {
         return Timestamp.class;
      }
      else if (sqlType.toLowerCase().startsWith("decimal")) //$NON-NLS-1$
      {
         return BigDecimal.class;
      }
      else
      {
         // TODO: better not default since the mapping is incomplete
         return Long.class;
      }
   }

   /**
    * position is the 1-based JDBC column index. For Long and Integer an SQL NULL reads as 0, while
    * BigDecimal and String return null.
    */
   public static Object getColumnValue(Column column, ResultSet resultSet, int position)
   {
      Object value = null;

      try
      {
         if (column.getType() == Date.class)
         {
            // Date and Timestamp columns are read as long milliseconds since the epoch, not as SQL
            // date values.
            value = new Date(resultSet.getLong(position));
         }
         else if (column.getType() == Long.class)
         {
            value = new Long(resultSet.getLong(position));
         }
         else if (column.getType() == Integer.class)
         {
            value = new Integer(resultSet.getInt(position));
         }
         else if (column.getType() == BigDecimal.class)
         {
            value = resultSet.getBigDecimal(position);
         }
         else if (column.getType() == String.class)
         {
            value = resultSet.getString(position);
         }
         else if (column.getType() == Timestamp.class)
         {
            value = new Timestamp(resultSet.getLong(position));
         }
         else
         {
            // TODO: better not default since the mapping is incomplete
            value = resultSet.getObject(position);
         }
      }
      catch (SQLException e)
      {
         // The SQLException is logged at debug level and rethrown unchecked.
         log.debug(e);
         throw new RuntimeException(e);
      }
      return value;
   }
}
