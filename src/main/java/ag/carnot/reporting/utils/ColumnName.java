/*
 * Holds a column name with an optional qualifier and alias and renders them as SQL-style text. The
 * shorter constructors pass empty strings for the missing parts.
 */
package ag.carnot.reporting.utils;

import ag.carnot.base.StringUtils;

public class ColumnName implements IColumnName 
	{
    private String name;
    private String qualifier;
    private String alias;
    
    
    public ColumnName(String name) 
    	{
        this(name, "", "");
    	}

    
    public ColumnName(String name, String qualifier) 
    	{
        this(name, qualifier, "");
    	}

    
    /**
     * Qualifier and alias are trimmed, so a null for either throws NullPointerException; the name
     * is stored as given.
     */
    public ColumnName(String name, String qualifier, String alias) 
    	{
        this.name = name;
        this.qualifier = qualifier.trim();
        this.alias = alias.trim();
    	}


    public String getName() 
    	{
        return name;
    	}


    public String getQualifier() 
    	{
        return qualifier;
    	}


    public String getAlias() 
    	{
        return alias;
    	}


    /**
     * The qualifier and a dot are prefixed only when the qualifier is not empty: name "data" with
     * qualifier "sv" gives "sv.data", and with "" gives just "data".
     */
    public String getQualifiedName() 
    	{
    	StringBuffer buffer = new StringBuffer();
        if (!StringUtils.isEmpty(qualifier)) 
        	{
            buffer.append(qualifier).append(".");
        	} // if
        buffer.append(name);
        return buffer.toString();
    	}


    /**
     * A non-empty alias follows after one space, so "data", "sv", "x" gives "sv.data x".
     */
    public String getQualifiedNameWithAlias() 
    	{
    	StringBuffer buffer = new StringBuffer(getQualifiedName());        
        if (!StringUtils.isEmpty(alias)) 
        	{
            buffer.append(" ").append(alias);
        	} // if
        return buffer.toString();
    	}


    public String toString() 
    	{
        return getQualifiedName();
    	}
	}
