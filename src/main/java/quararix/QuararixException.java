/*
 * Unchecked exception that carries an error code, whose name becomes the message, and an optional
 * detail object that callers attach after construction with setDetail.
 */
package quararix;

import quararix.util.CommonErrorCode;

public class QuararixException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private CommonErrorCode errorCode;
    private Object detail;

    public QuararixException(CommonErrorCode errorCode, Throwable cause)
    {
        // String.valueOf turns a null code into the text "null".
        super(String.valueOf(errorCode), cause);
        this.errorCode = errorCode;
    }

    public CommonErrorCode getErrorCode()
    {
        return errorCode;
    }

    public Object getDetail()
    {
        return detail;
    }

    public void setDetail(Object detail)
    {
        this.detail = detail;
    }
}
