/*
 * Checks RMICoder through what it logs: main prints a sample call's module, method and JSON
 * argument array on separate lines, decodeResponse undoes encode, and generate prints a reordering
 * of its character set followed by encode and decode tables.
 */
package quararix.framework.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RMICoderTest
{
    private StringWriter log = new StringWriter();
    /**
     * A message-only layout makes each logged message one line, so the output can be split on
     * newline.
     */
    private WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @Before
    public void setUp()
    {
        Logger.getLogger(RMICoder.class).addAppender(appender);
    }

    @After
    public void tearDown()
    {
        Logger.getLogger(RMICoder.class).removeAppender(appender);
    }

    @Test
    public void mainDecodesModuleMethodAndArguments() throws Exception
    {
        RMICoder.main(new String[0]);

        String[] lines = log.toString().split("\n");
        assertEquals("SpreadsheetReportModule", lines[0]);
        assertEquals("refreshReport", lines[1]);
        assertTrue(lines[2].startsWith("[\"I4028a1fd68968474014c9897448b30c6\",0,\"[]\",\"\",{\"图表 1\":"));
    }

    @Test
    public void decodeResponseUndoesEncode()
    {
        String text = "{\"a\":[1, 2.5e-3], 'b': \"100% / x+y_~!*()\"}";

        // The round trip covers both quote styles, spaces, a decimal exponent and punctuation such
        // as %, /, + and ~.
        assertEquals(text, RMICoder.decodeResponse(new String(RMICoder.encode(text))));
    }

    @Test
    public void generateLogsAShuffledOrderAndItsTables()
    {
        RMICoder.generate();

        String[] lines = log.toString().split("\n");
        // Sorting both sides shows that the first line holds exactly these characters, each once,
        // in some order.
        char[] sorted = lines[0].toCharArray();
        Arrays.sort(sorted);
        char[] original = "0123456789ABCDEF!'()*-.GHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~".toCharArray();
        Arrays.sort(original);
        assertArrayEquals(original, sorted);
        assertEquals("var encode = [", lines[1]);
        assertTrue(log.toString().contains("];\nbyte[] decode = new byte[] {\n"));
    }
}
