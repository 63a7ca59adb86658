/*
 * Turns a query string into a list of tokens in one left-to-right pass, using a cursor that only
 * moves forward. Each token's kind is chosen by its first character, and dates are tried before
 * numbers. The constructor records where each line starts, so every token and every error carries
 * a line, a column and an offset. The cursor is never reset, so tokenize is called once per
 * instance.
 */
package com.fentanix.apiimpl.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a query text into tokens for {@link QueryParser}. Whitespace separates tokens and is
 * otherwise ignored. Keywords are not told apart here: they come out as identifiers.
 */
final class QueryTokenizer
{
    /**
     * This is the same shape as the pattern QueryParserHelper.parseIsoDate reads, only without
     * capture groups, so an ISO_DATE token has the form that method expects; the two patterns
     * change together.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "\\d{8}T\\d{2}(?:\\d{2}(?:\\d{2}(?:\\.\\d+)?)?)?(?:Z|[+-]\\d{2}(?::?\\d{2})?)?");
    private static final Pattern W3C_DATE = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:Z|[+-]\\d{2}:\\d{2})?)?");
    /**
     * Accepts "12", "12.", ".5", "1e3" and "2.5E-2". It takes no sign, so in "-5" the minus is a
     * SYMBOL token of its own.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?");
    private static final Pattern GUID = Pattern.compile(
            "\\{[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}");
    /** Symbols of two characters, tried before those of one. */
    private static final String[] SYMBOLS2 = { "::", "<>", "<=", ">=" };
    /**
     * These are checked only after SYMBOLS2, so "<=" is never split into "<" and "=".
     */
    private static final String SYMBOLS1 = "=<>(),.*+-/";

    private final String text;
    private final int[] lineStarts;
    /**
     * This is the offset of the next character to read.
     */
    private int pos = 0;

    QueryTokenizer(String text)
    {
        this.text = text;
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(Integer.valueOf(0));
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
            {
                starts.add(Integer.valueOf(i + 1));
            }
        }
        lineStarts = new int[starts.size()];
        for (int i = 0; i < lineStarts.length; i++)
        {
            lineStarts[i] = starts.get(i).intValue();
        }
    }

    /** Returns the tokens of the whole text, ending with an EOF token. */
    List<Token> tokenize() throws ParseException
    {
        List<Token> tokens = new ArrayList<Token>();
        while (true)
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }
            if (pos >= text.length())
            {
                // The EOF token sits at the text's length with an empty image, so a parser that
                // runs past the last real token still finds a position to report.
                tokens.add(token(Token.EOF, pos, pos, ""));
                return tokens;
            }
            tokens.add(next());
        }
    }

    private Token next() throws ParseException
    {
        int start = pos;
        char c = text.charAt(pos);
        // Keywords such as SELECT leave here as IDENTIFIER tokens.
        if (Character.isLetter(c) || c == '_')
        {
            pos++;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
            {
                pos++;
            }
            return token(Token.IDENTIFIER, start, pos, text.substring(start, pos));
        }
        if (c == '[')
        {
            // A ']' can't appear inside the brackets, because the first ']' closes the name. For
            // "[My Prop]" the image is "[My Prop]" and the value is "My Prop".
            int end = text.indexOf(']', pos + 1);
            if (end < 0)
            {
                throw error(start, "a closing ]");
            }
            pos = end + 1;
            return token(Token.DELIMITED_IDENTIFIER, start, pos, text.substring(start + 1, end));
        }
        if (c == '"' || c == '\'')
        {
            // Single quotes give a STRING and double quotes a delimited name. For 'it''s' the
            // value is it's.
            StringBuilder value = new StringBuilder();
            pos++;
            while (true)
            {
                if (pos >= text.length())
                {
                    // The error points at the opening quote, not at the end of the text.
                    throw error(start, "a closing " + c);
                }
                char d = text.charAt(pos++);
                if (d == c)
                {
                    // A doubled quote stands for one quote inside the string.
                    if (pos < text.length() && text.charAt(pos) == c)
                    {
                        value.append(c);
                        pos++;
                        continue;
                    }
                    break;
                }
                value.append(d);
            }
            return token((c == '\'') ? Token.STRING : Token.DELIMITED_IDENTIFIER, start, pos, value.toString());
        }
        if (c == '@')
        {
            // Both the image and the value keep their '@' delimiters, as in "@MinSize@".
            int end = text.indexOf('@', pos + 1);
            if (end < 0)
            {
                throw error(start, "a closing @ of the parameter");
            }
            pos = end + 1;
            return token(Token.PARAMETER, start, pos, text.substring(start, pos));
        }
        if (c == '{')
        {
            // The region together with lookingAt anchors the match at pos without copying the rest
            // of the text.
            Matcher m = GUID.matcher(text).region(pos, text.length());
            if (!m.lookingAt())
            {
                throw error(start, "an id in {8-4-4-4-12} form");
            }
            pos = m.end();
            return token(Token.GUID, start, pos, m.group());
        }
        // A '.' counts as the start of a number only when a digit follows it; otherwise it is read
        // below as a symbol.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
        {
            // Dates are tried first because NUMBER would take "20040315T1000" as the integer
            // 20040315, and "2004-03-15" as 2004 followed by a minus.
            if (matchDate(ISO_DATE))
            {
                return token(Token.ISO_DATE, start, pos, text.substring(start, pos));
            }
            if (matchDate(W3C_DATE))
            {
                return token(Token.W3C_DATE, start, pos, text.substring(start, pos));
            }
            Matcher m = NUMBER.matcher(text).region(pos, text.length());
            // The result can be ignored: the branch is entered only when a digit starts here or a
            // digit follows a '.', and NUMBER matches both cases.
            m.lookingAt();
            pos = m.end();
            String image = m.group();
            // "12" is an INTEGER, while "12." and "1e3" are FLOAT tokens.
            boolean isInteger = image.indexOf('.') < 0 && image.indexOf('e') < 0 && image.indexOf('E') < 0;
            return token(isInteger ? Token.INTEGER : Token.FLOAT, start, pos, image);
        }
        for (int i = 0; i < SYMBOLS2.length; i++)
        {
            if (text.startsWith(SYMBOLS2[i], pos))
            {
                pos += 2;
                return token(Token.SYMBOL, start, pos, SYMBOLS2[i]);
            }
        }
        if (SYMBOLS1.indexOf(c) >= 0)
        {
            pos++;
            return token(Token.SYMBOL, start, pos, String.valueOf(c));
        }
        // A null for the expected text means the character starts no token at all, such as '#'.
        throw error(start, null);
    }

    /** Consumes a date of the given form when one starts here and no name character follows it. */
    private boolean matchDate(Pattern p)
    {
        Matcher m = p.matcher(text).region(pos, text.length());
        // In "20040315T10abc" the ISO match stops before 'a', so it is refused. NUMBER then reads
        // 20040315, and "T10abc" becomes an identifier.
        if (m.lookingAt() && (m.end() >= text.length() || !Character.isLetterOrDigit(text.charAt(m.end()))))
        {
            pos = m.end();
            return true;
        }
        return false;
    }

    private Token token(int kind, int start, int end, String value)
    {
        // The image is the raw text, quotes and brackets included, while the value is what the
        // caller chose.
        return new Token(kind, text.substring(start, end), value, start, end, lineOf(start), columnOf(start));
    }

    private ParseException error(int offset, String expected)
    {
        // At the end of the text there is no character to report, so found is null.
        String found = (offset < text.length()) ? String.valueOf(text.charAt(offset)) : null;
        return new ParseException(found, lineOf(offset), columnOf(offset), offset, expected);
    }

    private int lineOf(int offset)
    {
        int line = 0;
        while (line + 1 < lineStarts.length && lineStarts[line + 1] <= offset)
        {
            line++;
        }
        return line + 1;
    }

    private int columnOf(int offset)
    {
        // With starts {0, 2}, offset 3 gives column 3 - 2 + 1 = 2.
        return offset - lineStarts[lineOf(offset) - 1] + 1;
    }
}
