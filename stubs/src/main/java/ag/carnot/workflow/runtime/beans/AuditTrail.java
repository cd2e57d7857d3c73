// Support of the stand-ins for the process engine's finders in this package (the engine is not
// part of this repository).
package ag.carnot.workflow.runtime.beans;

import ag.carnot.config.Parameters;
import ag.carnot.db.jdbc.Session;
import ag.carnot.error.InternalException;
import ag.carnot.error.PublicException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the audit trail through the connection of the session in setting "AuditTrail.Session".
 */
class AuditTrail
{
   /**
    * Runs the query with the values (String or Number) as its parameters and returns its rows.
    */
   static List<Object[]> query(String sql, Object... values)
   {
      Session session = (Session) Parameters.instance().get("AuditTrail.Session");
      Connection connection = session == null ? null : session.getConnection();
      if (connection == null)
      {
         throw new PublicException("No audit trail connection (setting 'AuditTrail.Session').");
      }
      try (PreparedStatement statement = connection.prepareStatement(sql))
      {
         for (int i = 0; i < values.length; i++)
         {
            if (values[i] instanceof Number)
            {
               statement.setLong(i + 1, ((Number) values[i]).longValue());
            }
            else
            {
               statement.setString(i + 1, (String) values[i]);
            }
         }
         List<Object[]> rows = new ArrayList<Object[]>();
         try (ResultSet resultSet = statement.executeQuery())
         {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next())
            {
               Object[] row = new Object[columns];
               for (int i = 0; i < columns; i++)
               {
                  row[i] = resultSet.getObject(i + 1);
               }
               rows.add(row);
            }
         }
         return rows;
      }
      catch (SQLException e)
      {
         InternalException exception = new InternalException(e.getMessage());
         exception.initCause(e);
         throw exception;
      }
   }

   /**
    * Returns the oid (first column) of the first row the query finds.
    * 
    * @throws PublicException with the given message when it finds none.
    */
   static long findOid(String unknownMessage, String sql, Object... values)
   {
      List<Object[]> rows = query(sql, values);
      if (rows.isEmpty())
      {
         throw new PublicException(unknownMessage);
      }
      return ((Number) rows.get(0)[0]).longValue();
   }
}
