package ag.carnot.reporting;

/**
 * Prefetching enabled data column (ie. extended attribute)
 * 
 * 
 */
public interface IDataPrefetchColumn extends IDataColumn
{
}
