/*
 * Singleton that takes the user locale from the request: the servlet container's preferred locale
 * from Accept-Language, else the server's default.
 */
package quararix.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class CommonUtil
{
    private static CommonUtil instance = new CommonUtil();

    public static CommonUtil getInstance()
    {
        return instance;
    }

    private CommonUtil()
    {
    }

    public Locale getUserLocale(HttpServletRequest request)
    {
        return request.getLocale();
    }
}
