package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.error.PublicException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * This factory is used to get instances of the {@link ag.carnot.reporting.PredefinedForeignDataDescriptor}.
 * Table ids are mapped to table names by registered table name providers.
 */
public class PredefinedForeignDataFactory
{
   /**
    * Table id of the starting process definition table.
    */
   public static final String STARTING_PROCESS_ID_LITERAL = "STARTING_PROCESS_ID";

   /**
    * This member represents the FactoryInstance to generate DataDescriptors for the foreign data.
    */
   public static final PredefinedForeignDataFactory STARTING_PROCESS_ID = new PredefinedForeignDataFactory(
         "StartingProcessID",
         STARTING_PROCESS_ID_LITERAL,
         "ai_oid", true);

   /**
    * Resolves the table name for a view.
    */
   private interface TableNameProvider
   {
      String getTablename( View view );
   }

   /**
    * This map holds the entries for the identifiers to the different tableName providers.
    */
   private static final Map tableNameProviders = new HashMap();

   // initialize the map with the identifiers and the providers

   static
   {
      // Providers are registered only here. Any tableId not in this map makes getTableName throw.
      tableNameProviders.put( STARTING_PROCESS_ID_LITERAL, new TableNameProvider()
      {

         public String getTablename( View view )
         {
            return getStartingProcDefIdView( view );
         }
      });       
   }

   private String name;
   private String tableId;
   private boolean useOuterJoins;
   private String foreignJoinColumnName;

   private PredefinedForeignDataFactory( String name, String tableId, String foreignJoinColumnName, boolean useOuterJoins )
   {
      this.name = name;
      this.tableId = tableId; 
      // The join column is stored in a three-part qualified form, e.g.
      // "dummySchema.dummyTable.ai_oid" for STARTING_PROCESS_ID.
      this.foreignJoinColumnName = "dummySchema.dummyTable." + foreignJoinColumnName;
      this.useOuterJoins = useOuterJoins;
   }

   /**
    * Returns an instance of the PredefinedForeignDataDescriptor with the mentioned parameters.
    * @param view To which the generated descriptor belongs.
    * @param joinColumnName of the joiningColumn in the view.
    * @param columnAlias to which the data should be written.
    * @param columnType which should be created.
    * @param qualifiedForeignColumnName of the predefined data.
    * @return a newly generated instance of the PredefinedForeignDataDescriptor.
    */
   public PredefinedForeignDataDescriptor getInstance( View view, String joinColumnName, String columnAlias, Class columnType, String qualifiedForeignColumnName )
   {
      // Each call creates a new descriptor holding exactly one column.
      PredefinedForeignDataDescriptor descriptor = new PredefinedForeignDataDescriptor( view, this.name, this.tableId, joinColumnName, this.useOuterJoins );
      descriptor.setQualifiedForeignJoinColumnName( this.foreignJoinColumnName );
      descriptor.addGroupColumn( new ForeignDataColumn( view, columnAlias, columnType, qualifiedForeignColumnName, false ));
      return descriptor;
   }

   /**
    * Returns the tableName as String representation.
    * @param descriptor which wants the tablename.
    * @return the tablename as String representation.
    * @throws PublicException if the reference of the descriptor can not be classified.
    */
   public static String getTableName( PredefinedForeignDataDescriptor descriptor )
   {
      TableNameProvider provider = ( TableNameProvider ) PredefinedForeignDataFactory.tableNameProviders.get( descriptor.getTableId() );
      if ( provider != null )
      {
         return provider.getTablename( descriptor.getView() );
      }
      else
      {
         throw new PublicException( MessageFormat.format( "Could not find tablename for tableId: {0}", new Object[] {descriptor.getTableId()}) );
      }
   }

   /**
    * Returns the MQT configured for the starting process definition, or otherwise a subquery
    * mapping each activity instance oid ('ai_oid') to the id of its process definition.
    *
    * @return the table or subquery which resolves the process definition id for an activity instance.
    */
   private static String getStartingProcDefIdView( View view )
   {
      StringBuffer buffer = new StringBuffer();

      // A configured MQT name is used in place of the subquery.
      String mqtName = ag.carnot.reporting.utils.SqlUtils.getMqtForSubQuery( view, "StartingProcDef" );
      if ( !StringUtils.isEmpty( mqtName ))
      {
         buffer.append( mqtName );
      }
      else
      {
         buffer.append( '(' );
         // The ai_oid alias is the column that foreignJoinColumnName joins on.
         buffer.append( "SELECT ai.oid ai_oid," );
         buffer.append( "       pd.Id" );
         buffer.append( " FROM " ).append( view.getQualifiedTableName( "activity_instance ai" ));
         // Outer joins keep every activity instance; pd.Id is null when its process instance or
         // definition is not found.
         buffer.append( "       LEFT OUTER JOIN " ).append( view.getQualifiedTableName( "process_instance pi" ));
         buffer.append( "         ON (pi.oid = ai.processinstance)" );
         buffer.append( "       LEFT OUTER JOIN " ).append( view.getQualifiedTableName( "process_definition pd" ));
         // As in PathView, a process definition is matched by oid and model together.
         buffer.append( "         ON (pd.oid = pi.processdefinition" );
         buffer.append( "             AND pd.model = pi.model)" );
         buffer.append( ')' );
      }

      return buffer.toString();
   }

}
