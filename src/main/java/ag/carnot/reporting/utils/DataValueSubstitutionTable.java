/*
 * Replaces cells of a report result array with text read from the STRING_DATA table. Callers first
 * register each cell through addColumn with its row, column, oid and data type, and cells sharing
 * oid and type share one entry in columnLookupMap. substitute then runs one query for all
 * registered oids, appends each returned data chunk to the entry whose type and object id match,
 * and writes the joined text into every recorded cell. The map is the state both steps share;
 * substitute does not empty it, only clear does.
 */
package ag.carnot.reporting.utils;

import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataValueSubstitutionTable 
	{
    /**
     * Most oids per IN list; a larger set is split across several IN lists joined by OR.
     */
    private int inClauseBatchSize = 500;
    /**
     * Keyed by the "type_oid" text from buildColumnKey; insertion order decides the order of oids
     * in the IN lists.
     */
    private Map<String, DataValueSubstitutionColumn> columnLookupMap = new LinkedHashMap<String, DataValueSubstitutionColumn>();    
    /**
     * Refreshed from the database descriptor on each substitute and read by each entry's addValue.
     */
    private boolean dbIsTrimmingTrailingBlanks = false;

    
    public DataValueSubstitutionTable() 
    	{
        super();
    	}

    
    /**
     * A new oid and type pair creates an entry holding this column index; a repeat only adds its
     * row index, so the entry keeps the first column index. Example: (0, 2, 7, "T") then (5, 3, 7,
     * "T") give one entry that writes rows 0 and 5 of column 2.
     */
    public void addColumn(int rowIndex, int columnIndex, long oid, String dataType) 
    	{
        String key = buildColumnKey(oid, dataType);
        DataValueSubstitutionColumn nextColumn = this.columnLookupMap.get(key);
        if (nextColumn == null) 
        	{
            nextColumn = new DataValueSubstitutionColumn(this, rowIndex, columnIndex, oid, dataType);
            this.columnLookupMap.put(key, nextColumn);   
        	}
        else
        	{
        	nextColumn.addRowIndex(rowIndex);
        	}
    	}
    

    protected DataValueSubstitutionColumn getColumn(String key)
    	{
    	return this.columnLookupMap.get(key);
    	}
    

    protected Collection<DataValueSubstitutionColumn> getAllColumns() 
    	{
        return this.columnLookupMap.values();
    	}
    
    
    /**
     * Takes one oid per entry in map order. For example, 1200 entries give blocks of 500, 500 and
     * 200, and an empty map gives an empty list. An oid registered under two data types appears
     * twice.
     */
    protected List<List<Long>> getOidBlocks()
    	{
    	List<List<Long>> oidBlocks = new ArrayList<List<Long>>();
    	List<Long> oidBlock = new ArrayList<Long>();
    	
    	// split oid-list into blocks of <inClauseBatchSize> oids
    	int count = 0;
        for (DataValueSubstitutionColumn nextColumn : this.getAllColumns()) 
        	{
            long oid = nextColumn.getOid();
            count++;
            oidBlock.add(Long.valueOf(oid));
            if (count == this.inClauseBatchSize)
            	{
            	oidBlocks.add(oidBlock);
            	count = 0;
            	oidBlock = new ArrayList<Long>();
            	}
        	}
        if (!oidBlock.isEmpty())
        	{
        	oidBlocks.add(oidBlock);
        	}
    	return oidBlocks;
    	}
    

    public boolean isEmpty() 
    	{
        return this.columnLookupMap.isEmpty();
    	}

    
    public void clear() 
    	{
    	this.columnLookupMap.clear();
    	}


    public boolean isDbIsTrimmingTrailingBlanks() 
    	{
        return dbIsTrimmingTrailingBlanks;
    	}


    public void setDbIsTrimmingTrailingBlanks(boolean dbIsTrimmingTrailingBlanks) 
    	{
        this.dbIsTrimmingTrailingBlanks = dbIsTrimmingTrailingBlanks;
    	}


    /**
     * A null type becomes "null", so keys built from added cells and from result
     * rows stay comparable.
     */
    protected String buildColumnKey(long id, String dataType) 
    	{
    	// Example: type "T" with id 42 gives "T_42".
    	return dataType + "_" + id;
    	}

    
    /**
     * Writes into the given array and returns that same array; with no registered cells it returns
     * at once without using the connection. Every registered row and column index must lie inside
     * results.
     */
    public Object[][] substitute(Object[][] results, Connection connection, String tablePrefix, Object[] parameters) throws SQLException 
    	{
    	if (this.isEmpty())
    		{
    		return results;
    		}
    	
    	// get DBDescriptor
        DBDescriptor dbDescriptor = DbUtils.getDbDescriptor(connection);        
        // Set before any row is read, because addValue consults it when deciding whether to strip
        // a trailing backslash.
        this.setDbIsTrimmingTrailingBlanks(dbDescriptor.isTrimmingTrailingBlanks());            

        // structure oids in blocks of <inClauseBatchSize> elements each
        List<List<Long>> oidBlocks = this.getOidBlocks();
        
    	String selectFieldList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] 
		   	{
			new ColumnName("objectid", "sv"),
			new ColumnName("data_type", "sv"),
			new ColumnName("data", "sv")
		   	});
    	String orderFieldList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] 
    		{
			new ColumnName("data_type", "sv"),
			new ColumnName("objectid", "sv"),
			new ColumnName("oid", "sv")
    		});
    	String whereFieldList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] 
    		{
			new ColumnName("objectid", "sv")
    		});

        // build query
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("Select ");
        queryBuilder.append(selectFieldList);
        queryBuilder.append(" from ");
        if (StringUtils.isNotEmpty(tablePrefix)) 
        	{
            queryBuilder.append(tablePrefix);
            queryBuilder.append(".");
        	}
        queryBuilder.append("STRING_DATA").append(" ").append("sv");

        // The first block opens the where clause and later ones are joined with or; the early
        // return for an empty table guarantees at least one block. Example: 700 oids give "where
        // <field> IN(500 oids) or <field> IN(200 oids)".
        int count = 0;
        for (List<Long> oidBlock : oidBlocks)
        	{
        	if (++count == 1)
        		{
                queryBuilder.append(" where ");
        		}
        	else
        		{
                queryBuilder.append(" or ");
        		}
        	appendInClause(whereFieldList, queryBuilder, oidBlock);
        	}
        // Sorting by data type, object id and then oid keeps each value's rows together and
        // appends its chunks in oid order.
        queryBuilder.append(" order by ");
        queryBuilder.append(orderFieldList);

        // The statement and result set close in reverse order when the block ends, even if reading
        // throws.
        try (PreparedStatement ps = connection.prepareStatement(queryBuilder.toString());
              ResultSet rs = SqlUtils.performQuery(ps, queryBuilder.toString()))
        	{
            while (rs.next()) 
            	{
            	Long objectId = rs.getLong(1);
                String dataType = rs.getString(2);
                String data = rs.getString(3);

                String columnKey = buildColumnKey(objectId, dataType);
            
                DataValueSubstitutionColumn column = this.getColumn(columnKey);
                // Rows whose type and object id match no registered cell, such as another data
                // type of the same object, are skipped.
                if (column != null) 
                	{
                    column.addValue(data);
                	}
            	} 
        	}

        // populate result set
        for (DataValueSubstitutionColumn column : getAllColumns()) 
        	{
            // An entry that received no rows resolves to an empty string, which still overwrites
            // its cells.
            int columnIndex = column.getColumnIndex();
            String resolvedValue = column.getValue();
            Set<Integer> rowIndices = column.getRowIndices();
            for (Integer rowIndex : rowIndices) 
            	{
                results[rowIndex.intValue()][columnIndex] = resolvedValue;
            	}
        	}
        return results;
    	}
    
    
    /**
     * Each oid is followed by a comma and the last comma is then deleted, so the block [7, 9]
     * gives "<field> IN(7,9)". The block must not be empty.
     */
    private static void appendInClause(String whereFieldList, StringBuilder queryBuilder, List<Long> oidBlock)
    	{
        queryBuilder.append(whereFieldList);
        queryBuilder.append(" IN(");
        for (Long oid : oidBlock)
        	{
        	queryBuilder.append(oid);
            queryBuilder.append(",");
        	}
        queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        queryBuilder.append(")");
    	}

    
    //--------------------------------------------------------------------------------------
    
    // INNER CLASS DataValueSubstitutionColumn

    private class DataValueSubstitutionColumn 
    	{
        private int columnIndex;
        /**
         * Being a set, a row registered twice is written once, and insertion order is kept.
         */
        private Set<Integer> rowIndices = new LinkedHashSet<Integer>();
        private long oid;
        /**
         * Collects the data of all matching rows in the order they arrive.
         */
        private StringBuilder valueBuilder = new StringBuilder(256);
        private DataValueSubstitutionTable parent;

        public DataValueSubstitutionColumn(DataValueSubstitutionTable parent, int rowIndex, int columnIndex, long oid, String dataType) 
        	{
            super();
            this.parent = parent;
            this.columnIndex = columnIndex;
            this.oid = oid;
            this.rowIndices.add(rowIndex);
        	}

        public void addRowIndex(int rowIndex) 
        	{
            this.rowIndices.add(rowIndex);
        	}

        public int getColumnIndex()
        	{
            return this.columnIndex;
        	}

        public Set<Integer> getRowIndices() 
        	{
            return this.rowIndices;
        	}

        public long getOid() 
        	{
            return this.oid;
        	}

        public String getValue() 
        	{
            return this.valueBuilder.toString();
        	}

        /**
         * Null or empty chunks are skipped. When the database trims trailing blanks, a final
         * backslash is removed before appending, so "abc\" becomes "abc".
         */
        public void addValue(String data) 
        	{
            if (StringUtils.isNotEmpty(data)) 
            	{
                if (this.parent.isDbIsTrimmingTrailingBlanks()) 
                	{
                	// database trims trailing blanks: drop a trailing escape character
                    int endMarkerIndex = data.length() - 1;
                    // The emptiness check above guarantees at least one character, so this index
                    // is never negative and the substring is the last character.
                    String possibleEndMarker = data.substring(endMarkerIndex);
                    if (possibleEndMarker.equals("\\")) 
                    	{
                        data = data.substring(0, data.length() - 1);
                    	}
                	}
                valueBuilder.append(data);
            	}
        	}
    	} 
	}
