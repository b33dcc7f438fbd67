package speech.sdk;

/**
 * An answer of the account service: errorCode 0 is success, otherwise errorMsg says why.
 */
public class BaseResponse {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getCode() {
        return errorCode;
    }
}
