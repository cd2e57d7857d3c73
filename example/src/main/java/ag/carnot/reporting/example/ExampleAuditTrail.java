package ag.carnot.reporting.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the example audit trail: an in-memory Derby database made from the schema script, the
 * example rows and the example model, all read from the classpath.
 */
public class ExampleAuditTrail
{
   public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

   public static final String PARTITION_ID = "default";

   public static final long MODEL_OID = 1;

   /**
    * Length of the pieces the model XML is stored in, the size of STRING_DATA.data.
    */
   public static final int CHUNK_SIZE = 1000;

   /**
    * Creates the database jdbc:derby:memory:<dbName> and fills it.
    * 
    * @return the JDBC URL of the database.
    */
   public static String create(String dbName) throws SQLException, IOException
   {
      String url = "jdbc:derby:memory:" + dbName;
      try (Connection connection = DriverManager.getConnection(url + ";create=true"))
      {
         runScript(connection, readResource("/audittrail-schema.sql"));
         runScript(connection, readResource("/audittrail-rows.sql"));
         storeModel(connection, readResource("/model.xml"));
      }
      return url;
   }

   /**
    * Runs the statements of a script; each ends with ';' at the end of a line, and lines starting
    * with "--" are comments.
    */
   static void runScript(Connection connection, String script) throws SQLException
   {
      StringBuilder sql = new StringBuilder();
      try (Statement statement = connection.createStatement())
      {
         for (String line : script.split("\r?\n"))
         {
            if (line.trim().startsWith("--"))
            {
               continue;
            }
            sql.append(line).append('\n');
            if (line.trim().endsWith(";"))
            {
               String text = sql.toString().trim();
               statement.execute(text.substring(0, text.length() - 1));
               sql.setLength(0);
            }
         }
      }
   }

   /**
    * Stores the model XML into STRING_DATA in pieces of CHUNK_SIZE characters, with oids following
    * the highest one already there.
    */
   static void storeModel(Connection connection, String xml) throws SQLException
   {
      long oid = 0;
      try (Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT MAX(oid) FROM string_data"))
      {
         if (rs.next())
         {
            oid = rs.getLong(1);
         }
      }
      try (PreparedStatement ps = connection.prepareStatement(
            "INSERT INTO string_data (oid, objectid, data_type, data) VALUES (?, ?, ?, ?)"))
      {
         for (int start = 0; start < xml.length(); start += CHUNK_SIZE)
         {
            ps.setLong(1, ++oid);
            ps.setLong(2, MODEL_OID);
            ps.setString(3, "model");
            ps.setString(4, xml.substring(start, Math.min(xml.length(), start + CHUNK_SIZE)));
            ps.executeUpdate();
         }
      }
   }

   static String readResource(String name) throws IOException
   {
      try (InputStream in = ExampleAuditTrail.class.getResourceAsStream(name))
      {
         if (in == null)
         {
            throw new IOException("Resource not found on the classpath: " + name);
         }
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}
