package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.error.InternalException;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class represents the descriptor for the predefined data with a fixed relation to 
 * the current Process_Instance of an Activity_Instance.
 * The table is determined by the property 'tableId'. If that property is missing but the
 * property 'tableName' is set, the starting process id table is used.
 */
public class PredefinedForeignDataDescriptor extends ForeignDataDescriptor
{
   private static final String PROPERTY_TABLE_NAME = "tableName";
   private static final String PROPERTY_TABLE_ID = "tableId";

   /**
    * This field contains information needed to determine the tablename.
    */
   private String tableId;

   public PredefinedForeignDataDescriptor( View view, String name, String tableId, String joinColumnName, boolean useOuterJoins )
   {
      // The table name is left empty; getQualifiedTableName resolves the table from tableId
      // instead.
      super( view, name, "", joinColumnName, useOuterJoins );
      this.tableId = tableId;
   }

   public PredefinedForeignDataDescriptor( View view, String name, Properties properties )
   {
      super( view, name, properties );
      // read the table id
      tableId = properties.getProperty( PROPERTY_TABLE_ID );
      // tableId wins over tableName. When only tableName is set, the starting process id table is
      // used.
      if (StringUtils.isEmpty( tableId ) )
      {
         if (StringUtils.isEmpty( properties.getProperty( PROPERTY_TABLE_NAME )) )
         {
         	throw new InternalException( MessageFormat.format( "TableId can not be read for DataSet {0}", new Object[] { name })  );
         }
         else
         {
            // when only the table name is set, use the starting process id table
            tableId = PredefinedForeignDataFactory.STARTING_PROCESS_ID_LITERAL;
         }
      }
   } 
   
   
   /** 
    * Returns the table name resolved by the PredefinedForeignDataFactory for this descriptor's tableId.
    */
   
   public String getQualifiedTableName()
   {
   	// Throws PublicException when tableId has no registered provider.
   	return PredefinedForeignDataFactory.getTableName( this );    
   }

   /**
    * Only tableId is written, never tableName, so reading this back through the Properties
    * constructor keeps the same table. Null join column names are written as empty text.
    */
   public String getXMLSpecification()
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append( "<" ).append( TAG_NAME );
      buffer.append( " type='" );
      buffer.append( this.getClass().getName() );
      buffer.append( "' name='" );
      buffer.append( getName() );
      buffer.append( "'>\n" );
      buffer.append( "<property name='qualifiedForeignJoinColumnName'>"
                     + ( getQualifiedForeignJoinColumnName() != null
                           ? getQualifiedForeignJoinColumnName()
                           : "" ) ).append( "</property>\n" );
      buffer.append( "<property name='joinColumnName'>"
                     + ( getJoinColumnName() != null
                           ? getJoinColumnName()
                           : "" ) ).append( "</property>\n" );
      buffer.append( "<property name='useOuterJoin'>" + isUseOuterJoin() ).append( "</property>\n" );
      buffer.append( "<property name='" ).append( PROPERTY_TABLE_ID );
      buffer.append( "'>" + getTableId() ).append( "</property>\n" );
      for ( Iterator iter = getGroupColumns().iterator(); iter.hasNext(); )
      {
         GroupColumn column = ( GroupColumn ) iter.next();
         buffer.append( column.getXMLSpecification() );
      }
      buffer.append( "</" ).append( TAG_NAME ).append( ">\n" );

      return buffer.toString();
   }

   public String getTableId()
   {
      return tableId;
   }

}
