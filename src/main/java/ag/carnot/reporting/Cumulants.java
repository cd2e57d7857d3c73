/*
 * Accumulates numbers in two phases. addValue updates a running count, sum, minimum, maximum and
 * sum of squares. resume then derives the average and the sample standard deviation, copies
 * everything into the OnResume snapshot and clears the running state. Getters read only the
 * snapshot. Float and Double values are kept as Double; any other Number goes through longValue
 * and is kept as Long.
 */
package ag.carnot.reporting;

import java.io.Serializable;

public class Cumulants implements Serializable
{
   private static Logger log = LogUtils.getLogger(Cumulants.class);
   
   private Number sum;

   private Number average;

   private Number minimum;

   private Number maximum;

   /**
    * While values are being added this holds the running sum of squares. resume replaces it with
    * the standard deviation, or with null when only one value was added.
    */
   private Number deviation;

   private int volume;

   private Number sumOnResume;

   private Number averageOnResume;

   private Number minimumOnResume;

   private Number maximumOnResume;

   private Number deviationOnResume;

   private int volumeOnResume;

   /**
    * True after construction and after each resume. The first addValue after that clears it and
    * seeds the running totals.
    */
   boolean resumed;

   public Cumulants()
   {
      resetValues();
   }

   public Number getSum()
   {
      // Throws if addValue has run since the last resume. Before any values are added the snapshot
      // is null, with a volume of 0.
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return sumOnResume;
   }

   public Number getAverage()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return averageOnResume;
   }

   public Number getDeviation()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return deviationOnResume;
   }

   public Number getMaximum()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return maximumOnResume;
   }

   public Number getMinimum()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return minimumOnResume;
   }

   public int getVolume()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed cumulants.");
      }
      
      return volumeOnResume;
   }

   public void addValue(long value)
   {
      addValue(new Long(value));
   }

   public void addValue(double value)
   {
      addValue(new Double(value));
   }

   public void addValue(Number value)
   {
      // A null value is ignored and does not count toward the volume.
      if (value == null)
      {
         return;
      }

      if (value instanceof Float || value instanceof Double)
      {
         // The first value after a resume seeds minimum and maximum with extreme sentinels, so the
         // first comparison always takes the value itself.
         if (resumed)
         {
            minimum = new Double(Double.MAX_VALUE);
            maximum = new Double(-Double.MAX_VALUE);
            sum = new Double(0);
            deviation = new Double(0);

            resumed = false;
         }

         volume++;
         
         sum = new Double(sum.doubleValue() + value.doubleValue());
         minimum = new Double(Math.min(value.doubleValue(), minimum.doubleValue()));
         maximum = new Double(Math.max(value.doubleValue(), maximum.doubleValue()));
         deviation = new Double(deviation.doubleValue() + value.doubleValue()
               * value.doubleValue());
      }
      else
      {
         if (resumed)
         {
            minimum = new Long(Long.MAX_VALUE);
            maximum = new Long(Long.MIN_VALUE);
            sum = new Long(0);
            deviation = new Long(0);

            resumed = false;
         }
 
         volume++;

         // Long arithmetic wraps silently if the sum or a square overflows.
         sum = new Long(sum.longValue() + value.longValue());
         minimum = new Long(Math.min(value.longValue(), minimum.longValue()));
         maximum = new Long(Math.max(value.longValue(), maximum.longValue()));
         deviation = new Long(deviation.longValue() + value.longValue()
               * value.longValue());
      }
   }

   public void resume()
   {
      LogUtils.enterInternal(log, "resume()");
      
      // If no values were added, average and deviation stay null and the snapshot gets nulls and a
      // volume of 0. This also happens on a second resume with no new values in between.
      if (volume != 0)
      {
         double localSum = sum.doubleValue();
         
         // The wrapper type of minimum decides whether the results are Double or rounded Long.
         if (minimum instanceof Float || minimum instanceof Double)
         {
            average = new Double(localSum / volume);
            
            if (volume == 1)
            {
               deviation = null;
            }
            else
            {
               deviation = new Double(computeDeviation(volume, average.doubleValue(),
                     localSum, deviation.doubleValue()));
            }
         }
         else
         {
            average = new Long(Math.round(localSum / volume));

            if (volume == 1)
            {
               deviation = null;
            }
            else
            {
               // For long values 2 and 4: sum 6, squares 20, average 3. The deviation is sqrt((20
               // - 36 + 18) / 1) = sqrt(2), which rounds to 1.
               deviation = new Long(Math.round(computeDeviation(volume, average
                     .doubleValue(), localSum, deviation.doubleValue())));
            }
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("Volume: " + volume);
         log.debug("Minimum: " + minimum);
         log.debug("Maximum: " + maximum);
         log.debug("Average: " + average);
         log.debug("Sum: " + sum);
         log.debug("Deviation: " + deviation);
      }
         
      // The snapshot must be taken before resetValues nulls the running fields.
      copyValuesOnResume();
      resetValues();
      
      LogUtils.exitInternal(log, "resume()");
   }

   /**
    * Computes the sample standard deviation from running totals. The sum of (x - average) squared
    * is expanded as squareSum - 2*average*sum + volume*average*average, and each term is divided
    * by volume - 1, so volume must be at least 2.
    */
   private double computeDeviation(int volume, double average, double sum,
         double squareSum)
   {
      return Math.sqrt((squareSum / (volume - 1)) - ((2 * average * sum) / (volume - 1))
            + ((volume * average) * average) / (volume - 1));
   }

   private void copyValuesOnResume()
   {
      sumOnResume = sum;
      averageOnResume = average;
      minimumOnResume = minimum;
      maximumOnResume = maximum;
      deviationOnResume = deviation;
      volumeOnResume = volume;
   }

   private void resetValues()
   {
      sum = null;
      average = null;
      minimum = null;
      maximum = null;
      deviation = null;
      volume = 0;

      resumed = true;
   }
}
