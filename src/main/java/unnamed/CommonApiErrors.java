/*
 * Maps a numeric API error code to a fixed label, used for messages such as ApiException's. Codes
 * 0 to 5, 7, 9 and 10 have names. Every other code, including 6, 8 and any negative value, falls
 * to the default branch.
 */
package unnamed;

public class CommonApiErrors
{
    public static final String describeError( int errorCode )
    {
        String errorCodeStr = null;
        switch( errorCode )
        {
            case 0 :
                errorCodeStr = "CommonApiError:NONE";
                break;
            case 1 :
                errorCodeStr = "CommonApiError:INVALID_PARAMETER";
                break;
            case 2 :
                errorCodeStr = "CommonApiError:NOT_FOUND";
                break;
            case 3 :
                errorCodeStr = "CommonApiError:NOT_SUPPORTED";
                break;
            case 4 :
                errorCodeStr = "CommonApiError:ALREADY_EXISTS";
                break;
            case 5 :
                errorCodeStr = "CommonApiError:FAILED";
                break;
            case 7 :
                errorCodeStr = "CommonApiError:INVALID_STATE";
                break;
            case 9 :
                errorCodeStr = "CommonApiError:NOT_ALLOWED";
                break;
            case 10 :
                errorCodeStr = "CommonApiError:NOT_INITIALIZED";
                break;
            // For example, code 6 yields "CommonApiError:Unknown_6", so every code gets a non-null
            // string.
            default :
                errorCodeStr = "CommonApiError:Unknown_" + errorCode;
        }
        return errorCodeStr;
    }
}
