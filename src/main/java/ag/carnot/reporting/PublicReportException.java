/*
 * Checked exception for reporting errors, with the four standard constructors: none, message,
 * message with cause, and cause.
 */
package ag.carnot.reporting;

public class PublicReportException extends Exception {
	private static final long serialVersionUID = 1L;

	public PublicReportException() {		
	}
	public PublicReportException(String s, Throwable cause)//NOPMD
   {
		super(s, cause);
	}

	public PublicReportException(String s)//NOPMD
   {
		super(s);
	}

	public PublicReportException(Throwable t)//NOPMD
   {
		super(t);
	}

	
}
