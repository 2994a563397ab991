package quararix.util;

/**
 * Error codes of QuararixException
 */
public enum CommonErrorCode
{
    UNKOWN_ERROR,
    LICENSE_ERROR,
    LICENSE_MODULE_MISSING
}
