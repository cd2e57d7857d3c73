package ag.carnot.reporting.utils;

import ag.carnot.base.FilteringIterator;
import ag.carnot.base.Pair;
import ag.carnot.base.Predicate;
import ag.carnot.base.StringUtils;
import ag.carnot.reporting.GroupColumn;
import ag.carnot.reporting.IDataColumn;
import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.View;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewUtils
{
   public static String expandToBeginOfDay(String dateValue)
   {
      // String date represents only a date value, not date and time value
      if (dateValue.trim().length() == 10)
      {
         return addTimeValue(dateValue, "00:00:00"); //$NON-NLS-1$
      }
      return dateValue;
   }

   public static String expandToEndOfDay(String dateValue)
   {
      // String date represents only a date value, not date and time value
      if (dateValue.trim().length() == 10)
      {
         return addTimeValue(dateValue, "23:59:59.999"); //$NON-NLS-1$
      }
      return dateValue;
   }

   private static String addTimeValue(String dateValue, String timeValue)
   {
      StringBuffer buffer = new StringBuffer(dateValue.trim());
      buffer.append(' ').append(timeValue.trim());
      return buffer.toString();
   }

   public static GroupColumn findGroupColumnByIdentifier(View view, String identifier)
   {
      GroupColumn column = null;

      column = view.findGroupColumnByName(identifier);
      if (column == null)
      {
         // check if identifier relates to a parameter
         Iterator paramIterator = view.getParameters().iterator();
         while (paramIterator.hasNext())
         {
            Parameter currentParameter = (Parameter) paramIterator.next();
            if (currentParameter.getName().equals(identifier))
            {
               column = view.findGroupColumnByParameter(currentParameter);
               break;
            }
         }
      }
      return column;
   }

   /**
    * Validates the passed expression within the context of a view
    * to ensure that it is compatible.
    *
    * @param view the view within which the expression is evaluated.
    * @param parameterExpression holds the expression.
    * @return a dualistic object, the first half identifies the view parameter,
    * the latter half identifies the method, which is to be invoked.
    * @throws RuntimeException if the expression is invalid.
    */
   public static Pair validateParameterExpression(View view, String parameterExpression)
   {
      // the expression cannot be evaluated right now.
      // TODO: Need to check whether the parameter is of 
      // the same type as the column.
      String trimmedExpression =
         parameterExpression.substring(2, parameterExpression.length() - 1);
      if (!trimmedExpression.startsWith("DataSetParameter.")) //$NON-NLS-1$
      {
         throw new RuntimeException("Unknown expression: " + parameterExpression); //$NON-NLS-1$
      }

      // strip prefix for view parameter
      String currentParameter =
         trimmedExpression.substring("DataSetParameter.".length()); //$NON-NLS-1$

      String method = ""; //$NON-NLS-1$
      int methodPos = currentParameter.lastIndexOf("."); //$NON-NLS-1$
      if (-1 != methodPos)
      {
         // with method call
         method = currentParameter.substring(methodPos + 1);
         currentParameter = currentParameter.substring(0, methodPos);
      }

      Parameter parameter = view.getParameterByName(currentParameter);
      if (null == parameter)
      {
         throw new RuntimeException("Unknown parameter referenced by expression: " //$NON-NLS-1$
            + parameterExpression);
      }
      
      if (Timestamp.class == parameter.getType())
      {
         if (!"toString()".equals(method) && !"getTime()".equals(method))  //$NON-NLS-1$//$NON-NLS-2$
         {
            throw new RuntimeException(MessageFormat.format(
                  "Currently parameters of type {0} have to get called methods toString() or getTime() on it: {1}", //$NON-NLS-1$
                  new Object[] {parameter.getType(), parameterExpression}));
         }
      }
      else if (!StringUtils.isEmpty(method))
      {
         throw new RuntimeException(MessageFormat.format(
              "Currently no method calls are supported for parameters of type {0}: {1}", //$NON-NLS-1$
              new Object[] {parameter.getType(), parameterExpression} ));
      }
            
      return new Pair(parameter, method);
   }

   public static List getDataColumns(View view)
   {
      final List dataColumns = new ArrayList();

      Iterator dataColumnsIter = new FilteringIterator(
            view.getGroupColumns().iterator(), new Predicate()
            {
               public boolean accept(Object o)
               {
                  GroupColumn groupColumn = (GroupColumn) o;

                  if (!groupColumn.isPredefined())
                  {
                     return groupColumn instanceof IDataColumn;
                  }

                  return false;
               }
            });

      while (dataColumnsIter.hasNext())
      {
         dataColumns.add(dataColumnsIter.next());
      }
      return dataColumns;
   }
   
   private ViewUtils()
   {
      // utility class
   }
   
   /*
    * This method replaces the date String provided for conversion to Time in Millis format 
    * @param expressionString
    * @return new expressionString
    */
   public static String replaceDateWithTimeInMillis(String expressionString)
   {
      if(DateUtils.isDate(expressionString)) 
      {
         //get value in milliseconds
         expressionString = String.valueOf(DateUtils.getTimeInMillis(expressionString));
      }else
      {
       //handle the values which are enclosed in quotes
         String expressionStrings[] = null;
         String quote = "'"; //$NON-NLS-1$
         if(expressionString.indexOf("'") >= 0) { //$NON-NLS-1$
            expressionStrings = expressionString.split("'"); //$NON-NLS-1$
         }else if(expressionString.indexOf("\"") >= 0) { //$NON-NLS-1$
            quote = "\""; //$NON-NLS-1$
            expressionStrings = expressionString.split("\""); //$NON-NLS-1$
         }
         if(expressionStrings !=null)
         {
            for( String rawExpression : expressionStrings )
            {
               String expression = rawExpression;
               if(expression.indexOf("'") >= 0) { //$NON-NLS-1$
                  expression = expression.replaceAll( "'", "" );  //$NON-NLS-1$//$NON-NLS-2$
               }else if(expression.indexOf("\"") >= 0) { //$NON-NLS-1$
                  expression = expression.replaceAll( "\"", "" );  //$NON-NLS-1$//$NON-NLS-2$
               }else{
                  rawExpression = quote+rawExpression+quote;
               }
               if(DateUtils.isDate(expression)){
                  expressionString = StringUtils.replace(expressionString, rawExpression, String.valueOf(DateUtils.getTimeInMillis(expression)));
               }
            }
            return expressionString;
         }
      }
      //return the same date string if it could not be parsed
      return expressionString;
   }
}
