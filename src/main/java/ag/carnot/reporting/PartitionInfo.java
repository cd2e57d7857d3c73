/*
 * Exposes a partition's string ID and its numeric oid.
 */
package ag.carnot.reporting;

public interface PartitionInfo
{
   String getPartitionId();
   int getPartitionOid();
}
