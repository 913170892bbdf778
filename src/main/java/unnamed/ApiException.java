/*
 * Checked exception carrying a numeric error code, whose message appends the label that
 * CommonApiErrors gives for that code.
 */
package unnamed;

public class ApiException extends Exception
{
    public int errorCode;
    
    public ApiException( int errorCode )
    {
        this.errorCode = errorCode;
    }
    
    public String getMessage()
    {
        return "error " + errorCode + " (" + CommonApiErrors.describeError( errorCode ) + ")";
    }
}
