// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.setup;

import ag.carnot.config.Parameters;
import ag.carnot.error.PublicException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The data-cluster setup. The setting "Carnot.Engine.DataClusterSetup" names a text file; without
 * it there are no clusters. In the file each line is one of (fields separated by ';', blank lines
 * and lines starting with '#' skipped):
 *
 * <pre>
 * cluster;&lt;table&gt;;&lt;process instance column&gt;
 * slot;&lt;data id&gt;;&lt;attribute name, empty for the data value as a whole&gt;;&lt;type column&gt;;&lt;string value column&gt;;&lt;number value column&gt;
 * </pre>
 *
 * A slot belongs to the cluster line above it. The setup is read once and kept in the setting
 * "ag.carnot.workflow.runtime.setup" until someone clears that.
 */
public class RuntimeSetup
{
   private static final String SETUP_KEY = "ag.carnot.workflow.runtime.setup";

   private final DataCluster[] dataClusters;

   public static RuntimeSetup instance()
   {
      RuntimeSetup setup = (RuntimeSetup) Parameters.instance().get(SETUP_KEY);
      if (setup == null)
      {
         setup = new RuntimeSetup(Parameters.instance().getString("Carnot.Engine.DataClusterSetup"));
         Parameters.instance().set(SETUP_KEY, setup);
      }
      return setup;
   }

   private RuntimeSetup(String fileName)
   {
      List<DataCluster> clusters = new ArrayList<DataCluster>();
      if (fileName != null)
      {
         List<String> lines;
         try
         {
            lines = Files.readAllLines(Paths.get(fileName));
         }
         catch (IOException e)
         {
            throw new PublicException("Cannot read data cluster setup '" + fileName + "': " + e);
         }
         for (String line : lines)
         {
            String[] fields = line.trim().split("\\s*;\\s*", -1);
            if (fields[0].equals("cluster") && fields.length == 3)
            {
               clusters.add(new DataCluster(fields[1], fields[2]));
            }
            else if (fields[0].equals("slot") && fields.length == 6 && !clusters.isEmpty())
            {
               clusters.get(clusters.size() - 1).addSlot(
                     new DataSlot(fields[1], fields[2], fields[3], fields[4], fields[5]));
            }
            else if (!fields[0].isEmpty() && !fields[0].startsWith("#"))
            {
               throw new PublicException("Bad line in data cluster setup '" + fileName + "': " + line);
            }
         }
      }
      dataClusters = clusters.toArray(new DataCluster[clusters.size()]);
   }

   public DataCluster[] getDataClusterSetup()
   {
      return dataClusters;
   }
}
