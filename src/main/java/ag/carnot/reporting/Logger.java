package ag.carnot.reporting;

/**
 * Reporting-specific logger type wrapping the base logger interface.
 */
public interface Logger extends ag.carnot.base.log.Logger
{
}
