package lanlerel.feng.gao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalParserTest {

    @Test
    public void coloursAndBoldNestUntilReset() {
        assertEquals("<B><font color='red'>error</font></B> ok",
                TerminalParser.Parser("\u001b[1;31merror\u001b[0m ok"));
    }

    @Test
    public void newColourClosesTheOpenOne() {
        assertEquals("<font color='green'>a</font><font style='background-color: blue;'>b</font>",
                TerminalParser.Parser("\u001b[32ma\u001b[44mb\u001b[0m"));
    }

    @Test
    public void markupIsEscapedAndLineEndsAndTabsBecomeHtml() {
        assertEquals("&lt;a href=&quot;x&quot;&gt; &amp; &#39;<br/>&nbsp;&nbsp;b<br/>c<br/>",
                TerminalParser.Parser("<a href=\"x\"> & '\r\n\tb\nc\r"));
    }

    @Test
    public void otherEscapeSequencesAreDropped() {
        assertEquals("ab", TerminalParser.Parser("a\u001b(b\u001b[K"));
    }

    @Test
    public void resetWithoutParametersClosesTheOpenTags() {
        assertEquals("<B>bold</B> plain", TerminalParser.Parser("\u001b[1mbold\u001b[m plain"));
    }

    @Test(timeout = 5000)
    public void windowTitleAfterTheTerminalInitPrefixIsSkipped() {
        assertEquals("abcd", TerminalParser.Parser("\u001b[?1034hab\u001b]0;title\u0007\u001b[0mcd"));
    }
}
