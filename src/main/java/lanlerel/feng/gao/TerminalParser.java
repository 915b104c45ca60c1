/*
 * Converts terminal output that contains ANSI escape sequences into an HTML fragment. Parser walks
 * the characters once: plain text is HTML-escaped, tabs and line breaks become entities and <br/>,
 * ESC ] commands and escapes not followed by '[' are dropped, and the parameter list of each ESC [
 * sequence goes to Translate. Translate maps each numeric code through GetCharCode and emits
 * opening B, I, u or font tags. It records each matching closing tag on the CloseTags stack
 * through AddHtmlTag, and reset codes unwind that stack with CloseHtmlTag. Because the stack is
 * static, tags left open by one Parser call are closed by a later one.
 */
package lanlerel.feng.gao;

import java.util.Stack;

public class TerminalParser {

	private static final byte EscapeCharacter = 0x1b;
	private static final byte LeftBracketCharacter = 0x5b;
	private static final byte RightBracketCharacter = 0x5d;
	/**
	 * ParamStart to ParamStop is the digit range '0' to '9'; digits and ParamSep are the only
	 * characters accepted inside a CSI parameter list, and these bytes are compared directly
	 * against chars.
	 */
	private static final byte ParamStart = 0x30;
	private static final byte ParamStop = 0x39;
	private static final byte ParamSep = 0x3b;
	private static final char Tab = '\t';
	private static final char NewLine = '\n';
	private static final char CarriageReturn = '\r';
	private static final String HtmlTab = "&nbsp;&nbsp;";
	private static final String HtmlNewLine = "<br/>";
	private static final String EmptyStr = "";
	/**
	 * Seven characters long; Parser skips it at the start of the input and also uses it as the end
	 * marker of an ESC ] command.
	 */
	private static final String terminalChars = "[?1034h";
	/**
	 * Holds a closing tag for each tag opened and not yet closed, with the most recent on top;
	 * being static, it carries over between Parser calls and every caller shares it.
	 */
	private static Stack<String> CloseTags = new Stack<String>();
	
	/**
	 * Returns the HTML for input, so an empty input gives an empty string, while a null input
	 * throws NullPointerException at toCharArray, outside any try. Each character's handling sits
	 * in its own try, so an exception abandons only that step and the loop goes on.
	 */
	public static String Parser(String input) {
		char[] inputChars = input.toCharArray();
		int inputCount = inputChars.length;
		StringBuilder sb = new StringBuilder(input.length() + 256);

		int startIndex = 0;
		// Only inputs longer than eight characters are checked; if the first eight contain
		// terminalChars, parsing starts at index 8, which skips an ESC together with the seven
		// marker characters.
		if(8 < inputCount){
			String str = input.substring(0, 8);
			if(str.contains(terminalChars)){
				startIndex = 8;
			}
		}
		
		for (int i = startIndex; i < inputCount; i++) {
			try {
				if (i + 1 < inputCount) {

					// ESC ] starts an operating system command; skip over it
					if (inputChars[i] == EscapeCharacter && RightBracketCharacter == inputChars[i + 1]) {
						// This jumps to the character just after the next occurrence of
						// terminalChars from this ESC ] on.
						int startTermianl = input.indexOf(terminalChars, i);
						if (startTermianl >= 0) {
							// This is the index just past the marker's final 'h'; when that lies
							// past the end, i stays on the ESC, and the branch below then drops
							// the ESC and the ']'.
							int endTerminal = startTermianl + 7;

							if(endTerminal < inputCount){
								i = endTerminal;
							}
						} else {
							// With no marker anywhere, skip ESC ] and everything up to the next
							// ESC; if none comes, stop on the last character, which is then
							// processed normally.
							i += 2;
							while (i < inputCount - 1) {
								if(inputChars[i] == EscapeCharacter)
									break;
								i++;
							}
						}
					}
				}

				char c = inputChars[i];
				// 0 stands for "no next character".
				final char nextChar = i + 1 < inputCount ? inputChars[i + 1] : 0;
				if (EscapeCharacter == c) {
					if (i + 1 >= inputCount || LeftBracketCharacter != nextChar) {
						// the character following a non-CSI escape is dropped as well
						i++;
						continue;
					}
					// j stops at the first character that is neither a digit nor ';', which is
					// taken as the final character. Example: ESC [ 1 ; 3 1 m at i=0 gives j=6 and
					// the parameters "1;31".
					int j = i + 2;
					for (; j < inputCount; j++) {
						c = inputChars[j];
						if ((c > ParamStop || c < ParamStart) && c != ParamSep) {
							break;
						}
					}
					int termStart = i + 2;
					int termEnd = termStart + (j - termStart);
					// a sequence without a final character is dropped; ESC[m is the reset ESC[0m
					if (j < inputCount) {
						try {
							// The final character is only checked for the empty-parameter case, so
							// ESC[2J still translates "2" (Faint, no output). An empty list with
							// another final character, as in ESC[H, makes parseInt fail, and the
							// catch turns that into no output.
							String translation = Translate(termStart == termEnd && inputChars[j] == 'm' ? "0" : input.substring(termStart, termEnd));
							sb.append(translation);
						} catch (Exception ex) {
						}
					}
					// Leaves i on the final character so that the loop increment moves past it; if
					// the parameters ran to the end, i equals inputCount and the loop ends.
					i = j;
				} else if (Tab == c) {
					sb.append(HtmlTab);
				} else if (NewLine == c) {
					sb.append(HtmlNewLine);
				} else if (CarriageReturn == c) {
					// CR LF yields a single <br/>; a lone CR also yields one.
					if (i + 1 < inputChars.length && (inputChars[i + 1] == NewLine)) {
						i++;
					}
					sb.append(HtmlNewLine);
				} else if (c == 0x00) {
				} else {
					appendHtmlChar(sb, c);
				}
			} catch (Exception ex) {
			}

		}
		return sb.toString();

	}

	/**
	 * SGR parameter numbers that GetCharCode can return; only some have a case in Translate, and
	 * the rest, such as BlinkSlow or Conceal, add no output.
	 */
	public enum charCode {
		Reset(0), Bold(1), Faint(2), Italic(3), Underline(4), BlinkSlow(5), BlinkRapid(6), Inverse(7), Conceal(8), Font1(
				10), UnderlineDouble(21), NormalIntensity(22), NoUnderline(24), NoBlink(25), Positive(27), Reveal(
						28), ForegroundNormalBlack(30), ForegroundNormalRed(31), ForegroundNormalGreen(
								32), ForegroundNormalYellow(33), ForegroundNormalBlue(34), ForegroundNormalMagenta(
										35), ForegroundNormalCyan(36), ForegroundNormalWhite(37), ForegroundNormalReset(
												39), BackgroundNormalBlack(
														40), BackgroundNormalRed(41), BackgroundNormalGreen(
																42), BackgroundNormalYellow(43), BackgroundNormalBlue(
																		44), BackgroundNormalMagenta(
																				45), BackgroundNormalCyan(
																						46), BackgroundNormalWhite(
																								47), BackgroundNormalReset(
																										49), ForegroundBrightBlack(
																												90), ForegroundBrightRed(
																														91), ForegroundBrightGreen(
																																92), ForegroundBrightYellow(
																																		93), ForegroundBrightBlue(
																																				94), ForegroundBrightMagenta(
																																						95), ForegroundBrightCyan(
																																								96), ForegroundBrightWhite(
																																										97), ForegroundBrightReset(
																																												99), BackgroundBrightBlack(
																																														100), BackgroundBrightRed(
																																																101), BackgroundBrightGreen(
																																																		102), BackgroundBrightYellow(
																																																				103), BackgroundBrightBlue(
																																																						104), BackgroundBrightMagenta(
																																																								105), BackgroundBrightCyan(
																																																										106), BackgroundBrightWhite(
																																																												107), BackgroundBrightReset(
																																																														109);

		private final int value;

		private charCode(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * Linear search over the enum values; any number not listed, such as 38, maps to Reset, so an
	 * unknown code closes every open tag in Translate.
	 */
	private static charCode GetCharCode(int intCode) {
		for (int i = 0; i < charCode.values().length; i++) {
			if (charCode.values()[i].getValue() == intCode) {
				return charCode.values()[i];
			}
		}
		return charCode.Reset;
	}

	/**
	 * Handles one ';'-separated list in order, concatenating the markup. Example with an empty
	 * stack, "1;31": Bold pushes </B> and yields <B>, then 31 pushes </font> and yields <font
	 * color='red'>, and a later "0" returns </font></B>. Every reset-type code (0, 39, 49, 99,
	 * 109) unwinds the whole stack, not only the matching colour. A code that fails to parse
	 * throws out of here, so the caller drops the whole translation, while tags already pushed
	 * stay on the stack.
	 */
	private static String Translate(String codes) {
		String[] colors = codes.split(Character.toString(';'));
		String output = EmptyStr;
		charCode code = charCode.Reset;
		for (int i = 0; i < colors.length; i++) {
			int tmpcode = Integer.parseInt(colors[i]);
			code = GetCharCode(tmpcode);
			switch (code) {
			case Reset:
				output += CloseHtmlTag();
				break;
			case Bold:
				output += AddHtmlTag(i, "</B>") + "<B>";
				break;
			case Italic:
				output += AddHtmlTag(i, "</I>") + "<I>";
				break;
			case Underline:
				output += AddHtmlTag(i, "</u>") + "<u>";
				break;
			case Faint:
				break;
			case Inverse:
				break;
			case ForegroundNormalBlack:
				output += AddHtmlTag(i, "</font>") + "<font color='black'>";
				break;
			case ForegroundNormalRed:
				output += AddHtmlTag(i, "</font>") + "<font color='red'>";
				break;
			case ForegroundNormalGreen:
				output += AddHtmlTag(i, "</font>") + "<font color='green'>";
				break;
			case ForegroundNormalYellow:
				output += AddHtmlTag(i, "</font>") + "<font color='yellow'>";
				break;
			case ForegroundNormalMagenta:
				output += AddHtmlTag(i, "</font>") + "<font color='magenta'>";
				break;
			case ForegroundNormalBlue:
				output += AddHtmlTag(i, "</font>") + "<font color='blue'>";
				break;
			case ForegroundNormalCyan:
				output += AddHtmlTag(i, "</font>") + "<font color='cyan'>";
				break;
			case ForegroundNormalWhite:
				output += AddHtmlTag(i, "</font>") + "<font color='white'>";
				break;
			case ForegroundNormalReset:
				output += CloseHtmlTag();
				break;
			case BackgroundNormalBlack:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: black;'>";
				break;
			case BackgroundNormalRed:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: red;'>";
				break;
			case BackgroundNormalGreen:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: green;'>";
				break;
			case BackgroundNormalYellow:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: yellow;'>";
				break;
			case BackgroundNormalBlue:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: blue;'>";
				break;
			case BackgroundNormalMagenta:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: magenta;'>";
				break;
			case BackgroundNormalCyan:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: cyan;'>";
				break;
			case BackgroundNormalWhite:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: white;'>";
				break;
			case BackgroundNormalReset:
				output += CloseHtmlTag();
				break;
			case ForegroundBrightBlack:
				output += AddHtmlTag(i, "</font>") + "<font color='#696969'>";
				break;
			case ForegroundBrightRed:
				output += AddHtmlTag(i, "</font>") + "<font color='#FF4500'>";
				break;
			case ForegroundBrightGreen:
				output += AddHtmlTag(i, "</font>") + "<font color='#90EE90'>";
				break;
			case ForegroundBrightYellow:
				output += AddHtmlTag(i, "</font>") + "<font color='#FFFFE0'>";
				break;
			case ForegroundBrightBlue:
				output += AddHtmlTag(i, "</font>") + "<font color='#ADD8E6'>";
				break;
			case ForegroundBrightMagenta:
				output += AddHtmlTag(i, "</font>") + "<font color='#BA55D3'>";
				break;
			case ForegroundBrightCyan:
				output += AddHtmlTag(i, "</font>") + "<font color='#E0FFFF'>";
				break;
			case ForegroundBrightWhite:
				output += AddHtmlTag(i, "</font>") + "<font color='#F5FFFA'>";
				break;
			case ForegroundBrightReset:
				output += CloseHtmlTag();
				break;
			case BackgroundBrightBlack:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #696969;'>";
				break;
			case BackgroundBrightRed:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #FF4500;'>";
				break;
			case BackgroundBrightGreen:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #90EE90;'>";
				break;
			case BackgroundBrightYellow:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #FFFFE0;'>";
				break;
			case BackgroundBrightBlue:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #ADD8E6;'>";
				break;
			case BackgroundBrightMagenta:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #BA55D3;'>";
				break;
			case BackgroundBrightCyan:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #E0FFFF;'>";
				break;
			case BackgroundBrightWhite:
				output += AddHtmlTag(i, "</font>") + "<font style='background-color: #F5FFFA;'>";
				break;
			case BackgroundBrightReset:
				output += CloseHtmlTag();
				break;
			}
		}

		return output;
	}

	/**
	 * Returns only the closing markup, and the caller appends the opening tag after it; the pushed
	 * htmlTag is what a later CloseHtmlTag emits. Example: a sequence "31" arriving while <B> and
	 * <font> are open returns </font></B> before the new font opens.
	 */
	private static String AddHtmlTag(int index, String htmlTag) {
		String htmlStr = EmptyStr;
		boolean isempty = CloseTags.empty();
		// the first code of a sequence closes all tags still open
		if (!isempty) {
			if (index == 0)
				htmlStr = CloseHtmlTag();
		}
		CloseTags.push(htmlTag);

		return htmlStr;
	}

	/**
	 * Pops until the stack is empty, so tags close in the reverse order of opening and the HTML
	 * stays nested; returns an empty string when nothing is open.
	 */
	private static String CloseHtmlTag() {
		String htmlStr = EmptyStr;
		while (!CloseTags.empty()) {
			htmlStr += CloseTags.pop();
		}
		return htmlStr;
	}

	/**
	 * Escapes the five HTML-significant characters so that terminal text is shown literally rather
	 * than read as markup; every other char, including other control characters, is copied
	 * unchanged.
	 */
	private static void appendHtmlChar(StringBuilder sb, char c) {
		switch (c) {
		case '<':
			sb.append("&lt;");
			break;
		case '>':
			sb.append("&gt;");
			break;
		case '&':
			sb.append("&amp;");
			break;
		case '"':
			sb.append("&quot;");
			break;
		case '\'':
			sb.append("&#39;");
			break;
		default:
			sb.append(c);
			break;
		}
	}

}
