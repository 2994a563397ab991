/*
 * Exercises TransactionFilter with mocked servlet objects: pages that bypass it, recovery of a
 * lost session cookie through a re-posted form, the language cookie, and the order of request and
 * transaction callbacks. Two listeners of each kind are registered on the RMI module, so ordering
 * across listeners can be checked. The session mock stores attributes in a map, so values the
 * filter sets can be read back, and the response stream collects the written page in body.
 */
package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

import quararix.CommonConfiguration;
import quararix.framework.IRequestListener;
import quararix.framework.ITransactionListener;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;

public class TransactionFilterTest
{
    private TransactionFilter filter = new TransactionFilter();
    private HttpServletRequest request = mock(HttpServletRequest.class);
    private HttpServletResponse response = mock(HttpServletResponse.class);
    private HttpSession session = mock(HttpSession.class);
    private FilterChain chain = mock(FilterChain.class);
    private IRequestListener requestListener = mock(IRequestListener.class);
    private IRequestListener requestListener2 = mock(IRequestListener.class);
    private ITransactionListener transactionListener = mock(ITransactionListener.class);
    private ITransactionListener transactionListener2 = mock(ITransactionListener.class);
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception
    {
        RMIModule.getInstance().setRequestListeners(Arrays.asList(requestListener, requestListener2));
        RMIModule.getInstance().setTransactionListeners(Arrays.asList(transactionListener, transactionListener2));
        final Map<String, Object> attributes = new HashMap<String, Object>();
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        when(request.getSession()).thenReturn(session);
        // A minimal servlet stream that copies every byte into body; isReady and setWriteListener
        // only satisfy the abstract methods.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b)
            {
                body.write(b);
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener listener)
            {
            }
        });
    }

    @Test
    public void gbkAndMonitorPagesGoStraightDownTheChain() throws Exception
    {
        // These two pages are handed to the chain untouched: no encoding is set and no listener is
        // called.
        for (String uri : new String[] { "/app/gbk.jsp", "/app/monitor/status.jsp" })
        {
            when(request.getRequestURI()).thenReturn(uri);

            filter.doFilter(request, response, chain);
        }

        verify(chain, times(2)).doFilter(request, response);
        verify(request, never()).setCharacterEncoding(anyString());
        verifyNoInteractions(requestListener, transactionListener);
    }

    private void postWithSessionCookie()
    {
        // sessionCreated makes abc123 a live session id known to the filter.
        when(session.getId()).thenReturn("abc123");
        filter.sessionCreated(new HttpSessionEvent(session));
        when(request.getRequestURI()).thenReturn("/app/page.jsp");
        when(request.getContentType()).thenReturn("application/x-www-form-urlencoded");
        // The form carries the lost session cookie as text in the quararixCookie parameter, path
        // included.
        when(request.getParameter("quararixCookie")).thenReturn("JSESSIONID=abc123.node0; Path=/app");
        // A value with tags and single quotes tests the escaping of the re-posted hidden fields.
        when(request.getParameter("name")).thenReturn("<b>'x'</b>");
        when(request.getParameterNames()).thenReturn(Collections.enumeration(Arrays.asList("quararixCookie", "name")));
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
    }

    @Test
    public void sessionCookieIsRestoredByPostingTheFormAgain() throws Exception
    {
        postWithSessionCookie();

        filter.doFilter(request, response, chain);

        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        // The filter sets the posted cookie again, with name, value and path taken from the
        // parameter.
        verify(response).addCookie(cookie.capture());
        assertEquals("JSESSIONID=abc123.node0 /app", cookie.getValue().getName() + "=" + cookie.getValue().getValue() + " "
                + cookie.getValue().getPath());
        // A P3P compact policy header accompanies the cookie.
        verify(response).setHeader("P3P", "CP=CAO PSA OUR");
        String page = body.toString("UTF-8");
        assertTrue(page.contains("<input type='hidden' name='quararixCookie' value='JSESSIONID=abc123.node0; Path=/app'>"));
        // Escaping turns <b>'x'</b> into &lt;b&gt;&#39;x&#39;&lt;/b&gt;, replacing each <, > and '
        // with its entity.
        assertTrue(page.contains("<input type='hidden' name='name' value='&lt;b&gt;&#39;x&#39;&lt;/b&gt;'>"));
        // isFixSessionId marks the re-post as the one retry, and the request goes no further down
        // the chain.
        assertTrue(page.contains("<input type='hidden' name='isFixSessionId' value='true'>"));
        verifyNoInteractions(chain, requestListener);
    }

    @Test
    public void idOfNoLiveSessionIsNotIssued() throws Exception
    {
        postWithSessionCookie();
        // Once the session is destroyed, its id is no longer issued as a cookie, yet the form is
        // still re-posted.
        filter.sessionDestroyed(new HttpSessionEvent(session));

        filter.doFilter(request, response, chain);

        verify(response, never()).addCookie(any(Cookie.class));
        assertTrue(body.toString("UTF-8").contains("<input type='hidden' name='isFixSessionId' value='true'>"));
    }

    @Test
    public void sessionStillInvalidAfterTheRetryIsReported() throws Exception
    {
        postWithSessionCookie();
        // A request that already carries the retry flag gets the login message instead of another
        // form, so the retry happens at most once.
        when(request.getParameter("isFixSessionId")).thenReturn("true");

        filter.doFilter(request, response, chain);

        String page = body.toString("UTF-8");
        assertTrue(page.contains("The session is no longer valid: please log in again"));
        assertFalse(page.contains("<input"));
        verifyNoInteractions(chain);
    }

    @Test
    public void languageCookieSetsTheSessionAndCurrentLocale() throws Exception
    {
        when(request.getRequestURI()).thenReturn("/app/service");
        // Each pair is a cookie value and the expected text of the Systemproperties key in that
        // language.
        String[][] cases = { { "en", "System properties:" }, { "cn", "系统属性：" } };
        for (String[] c : cases)
        {
            when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("currentUsingLanguage", c[0]) });

            filter.doFilter(request, response, chain);

            // The cookie value is stored as it is in the session under BOF_Locale.
            assertEquals(c[0], session.getAttribute("BOF_Locale"));
            assertEquals(c[1], StringUtil.getLanguageValue("Systemproperties"));
        }
        when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("currentUsingLanguage", "tw") });
        filter.doFilter(request, response, chain);
        // tw maps to Locale.TAIWAN.
        assertEquals(Locale.TAIWAN, MessageHelper.getCurrentLocale());
        when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("currentUsingLanguage", "fr") });
        filter.doFilter(request, response, chain);
        // An unrecognised value such as fr leaves the current locale equal to the configured one.
        assertEquals(CommonConfiguration.getInstance().getLocale(), MessageHelper.getCurrentLocale());
    }

    @Test
    public void requestRunsBetweenStartAndEndWithCommitThenRollback() throws Exception
    {
        when(request.getRequestURI()).thenReturn("/app/service");

        filter.doFilter(request, response, chain);

        // Request bodies are read as UTF-8.
        verify(request).setCharacterEncoding("UTF-8");
        InOrder order = inOrder(requestListener, requestListener2, chain, transactionListener, transactionListener2);
        order.verify(requestListener).doStartRequest(request);
        order.verify(requestListener2).doStartRequest(request);
        order.verify(chain).doFilter(request, response);
        order.verify(transactionListener).doCommit();
        order.verify(transactionListener2).doCommit();
        // Rollback still runs for every listener after a successful commit, before the
        // end-of-request callbacks.
        order.verify(transactionListener).doRollback();
        order.verify(transactionListener2).doRollback();
        order.verify(requestListener).doEndRequest(request);
        order.verify(requestListener2).doEndRequest(request);
    }

    @Test
    public void failedRequestRollsBackWithoutCommit() throws Exception
    {
        when(request.getRequestURI()).thenReturn("/app/service");
        doThrow(new ServletException("failed")).when(chain).doFilter(request, response);

        try
        {
            filter.doFilter(request, response, chain);
            // Reaching here would mean the exception was swallowed.
            fail();
        }
        catch (ServletException e)
        {
            // The ServletException reaches the caller and commit is skipped, yet rollback and
            // doEndRequest still run.
            verify(transactionListener, never()).doCommit();
            verify(transactionListener).doRollback();
            verify(requestListener).doEndRequest(request);
        }
    }
}
