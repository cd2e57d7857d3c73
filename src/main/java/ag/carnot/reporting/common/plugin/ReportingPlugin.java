/*
 * Eclipse plugin that tries to start a modeling UI activator by reflection when constructed and
 * checks text through the trace module.
 */
package ag.carnot.reporting.common.plugin;

import ag.carnot.bpm.common.BpmCommonActivator;
import ag.carnot.utils.xml.InvalidEncodingException;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.Plugin;

public class ReportingPlugin extends Plugin
{
   public ReportingPlugin()
   {
      super();
      
      setTraceFile();
   }

   private void setTraceFile()
   {
      // Load BpmUiActivator through reflection; failures are ignored
      try
      {
         Class bpmUiActivatorClass = Class.forName(
               "ag.carnot.workflow.modeling.ui.BpmUiActivator");
         Method getDefaultMethod = bpmUiActivatorClass.getMethod(
               "getDefault", null);
         // Null parameter types and arguments select and call the no-argument static getDefault();
         // its return value is discarded, and any exception, such as the class being absent, is
         // swallowed.
         getDefaultMethod.invoke(null, null);
      }
      catch (Exception e)
      {
      }
   }
   

   public static void checkEncoding(String maskedText)
   throws InvalidEncodingException
   {
      Exception traceModuleException =
         BpmCommonActivator.getDefault().traceModule(maskedText);
      // traceModule signals a problem by returning an exception rather than throwing it; only its
      // message is carried into the new exception.
      if (null != traceModuleException)
      {
         throw new InvalidEncodingException(traceModuleException.getMessage());
      }      
   }

   
}
