/*
 * Wraps each servlet request in a request and transaction scope, and restores lost sessions. As an
 * HttpSessionListener it keeps the set of live session ids that the filter consults. For JSP
 * requests without a session that carry a quararixCookie parameter, it sets a JSESSIONID cookie
 * when the id is live. It then answers with an auto-submitting form that reposts all parameters
 * plus an isFixSessionId marker; a second arrival with that marker gets only an invalid-session
 * message. Other requests get a locale from a cookie or session attribute, then pass down the
 * chain between RMIModule's start, commit, rollback and end calls.
 */
package quararix.framework.rmi;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import quararix.CommonConfiguration;
import quararix.util.CommonUtil;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;

/**
 * 提供事务功能的Filter
 * 
 */
public class TransactionFilter implements Filter, HttpSessionListener {

    // 服务器上仍然有效的session的id，只有这些id才能通过quararixCookie参数恢复
    private static final Set<String> liveSessionIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The set is static and concurrent, so every instance shares it and container threads can add
     * and remove ids at the same time.
     */
    public void sessionCreated(HttpSessionEvent se) {
        liveSessionIds.add(se.getSession().getId());
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        liveSessionIds.remove(se.getSession().getId());
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // gbk.jsp pages, and .jsp pages under /monitor/, go straight down the chain with no
        // encoding, locale or transaction handling.
        if (request instanceof HttpServletRequest
                && (((HttpServletRequest) request).getRequestURI().contains("gbk.jsp") || (((HttpServletRequest) request)
                        .getRequestURI().contains("/monitor/") && ((HttpServletRequest) request).getRequestURI().endsWith(".jsp")))) {
            // 执行下一个Filter
            chain.doFilter(request, response);

        } else {
            HttpServletRequest req = (HttpServletRequest) request;

            // 设置请求编码
            req.setCharacterEncoding("UTF-8");

            Cookie[] cookies = req.getCookies();
            String cook = null;
            // 获取cookie参数
            if (request.getContentType() != null && !request.getContentType().startsWith("multipart/form-data;"))
                cook = req.getParameter("quararixCookie");

            // 通过quararixCookie参数恢复session
            if (cook != null && req.getSession(false) == null && req.getRequestURI().contains(".jsp")) {
                // For "JSESSIONID=ABC.n1; Path=/app" this captures "ABC.n1". Only the first match
                // is used, and sessionId stays null when the name is absent.
                Pattern regexp_reg = Pattern.compile("JSESSIONID(?:\\s*)=(?:\\s*)([^;]+).*$", Pattern.CASE_INSENSITIVE);
                Matcher m = regexp_reg.matcher(cook);
                String sessionId = null;
                String path = null;
                while (m.find()) {
                    sessionId = m.group(1);
                    break;
                }
                regexp_reg = Pattern.compile("Path(?:\\s*)=(?:\\s*)([^;]+).*$", Pattern.CASE_INSENSITIVE);
                m = regexp_reg.matcher(cook);
                while (m.find()) {
                    path = m.group(1);
                    break;
                }

                ServletOutputStream out = response.getOutputStream();
                PrintStream p = new PrintStream(out, false, "UTF-8");

                HttpServletResponse res = (HttpServletResponse) response;
                res.setContentType("text/html;charset=UTF-8");

                // The cookie is built even when no id was found, but it is sent only when the
                // check below passes.
                Cookie cookie = new Cookie("JSESSIONID", sessionId);
                if (!StringUtil.isNullOrEmpty(path))
                    cookie.setPath(path);

                res.setHeader("P3P", "CP=CAO PSA OUR");
                // 容器可能在cookie里的session id后面加上".节点名"
                String postedId = sessionId == null ? "" : sessionId;
                // For a posted "ABC.n1", both "ABC.n1" and "ABC" are looked up, and the cookie is
                // sent if either is live. For an unknown id the form is still written, just
                // without the cookie.
                if (liveSessionIds.contains(postedId) || liveSessionIds.contains(postedId.replaceFirst("\\.[^.]*$", "")))
                    res.addCookie(cookie);

                p.println("<form method=\"post\" id=\"mainForm\">");

                // 当前请求中包含isFixSessionId参数说明服务器session仍然无效
                String fixSessionIdKey = "isFixSessionId";
                // The reposted form always carries this marker, so a session still missing after
                // the round trip ends here instead of reposting again.
                if (null != request.getParameter(fixSessionIdKey)) {
                    p.println(StringUtil.replaceLanguage("${BiofficeCookie_Session_Has_Invalid}", CommonUtil.getInstance()
                            .getUserLocale(req)));
                    return;
                }

                // Each parameter name is reposted with only its first value, escaped by
                // replaceHTML2. The form has no action attribute, so it posts back to the current
                // URL.
                Enumeration<?> e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    String key = e.nextElement().toString();
                    String value = request.getParameter(key);
                    p.println("<input type='hidden' name='" + StringUtil.replaceHTML2(key) + "' value='"
                            + StringUtil.replaceHTML2(value) + "'>");
                }

                p.println("<input type='hidden' name='" + StringUtil.replaceHTML2(fixSessionIdKey) + "' value='true'>");

                p.println("</form><script>document.getElementById('mainForm').submit();</script>");
                p.flush();
                return;
            }

            // 从Cookie得到的语言String
            if (cookies != null) {
                // A currentUsingLanguage cookie overwrites the session attribute; getSession()
                // creates a session if none exists.
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals("currentUsingLanguage")) {
                        req.getSession().setAttribute("BOF_Locale", cookie.getValue());
                    }
                }
            }
            // "en" selects English, "zh_TW" or "tw" selects Taiwan, and "zhCN", "cn" or "zh_CN"
            // selects China. Anything else, including null, falls back to the configured locale.
            String language = (String) req.getSession().getAttribute("BOF_Locale");

            // 设置当前语言
            if ("en".equals(language))
                MessageHelper.setCurrentLocale(Locale.ENGLISH);
            else if ("zh_TW".equals(language) || "tw".equals(language))
                MessageHelper.setCurrentLocale(Locale.TAIWAN);
            else if ("zhCN".equals(language) || "cn".equals(language) || "zh_CN".equals(language))
                MessageHelper.setCurrentLocale(Locale.CHINA);
            else
                MessageHelper.setCurrentLocale(CommonConfiguration.getInstance().getLocale());

            // 开始请求
            RMIModule.getInstance().doStartRequest(request);
            // doCommit runs only if the chain returns normally, while doRollback and then
            // doEndRequest run in every case, after a commit too. An exception from the chain
            // still propagates after them. If doStartRequest throws, neither of them runs.
            try {
                // 执行下一个Filter
                chain.doFilter(request, response);
                // 提交
                RMIModule.getInstance().doCommit();
            } finally {
                // 回滚
                RMIModule.getInstance().doRollback();
                // 结束请求
                RMIModule.getInstance().doEndRequest(request);
            }
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
