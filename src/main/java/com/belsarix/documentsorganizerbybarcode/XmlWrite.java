/*
 * Writes XML straight to an OutputStream as UTF-8 bytes, keeping a stack of open element names so
 * endTag knows what to close. A start tag is built up in a buffer with its attributes and is only
 * written once closeTag or closeAndEndTag ends it; values and end tags are written at once. Calls
 * go startTag, addAttribute, then either closeTag followed by values, children and endTag, or
 * closeAndEndTag for an empty element. I/O errors are printed and swallowed, never thrown.
 */
package com.belsarix.documentsorganizerbybarcode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class XmlWrite
{
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    private StringBuilder _stringBuilder = new StringBuilder();
    private StringBuilder _escape = new StringBuilder();

    private OutputStream _outputStream = null;
    /**
     * Name of the innermost open element, or null when none is open.
     */
    private String _tag = null;

    /**
     * True between startTag and the > or /> that ends it; attributes are accepted only then, and
     * text only outside it.
     */
    private boolean _insideTag = false;
    /**
     * Stack of open element names, innermost last.
     */
    private ArrayList<String> _tags = new ArrayList<String>();

    public XmlWrite(final OutputStream outputStream)
    {
        _outputStream = outputStream;
    }

    private void addTag(String tag)
    {
        _tags.add(tag);
    }

    /**
     * Pops the innermost name and makes the parent current, or null when the stack empties.
     */
    private void removeTag()
    {
        _tag = null;
        int len = _tags.size();
        if (len <= 0)
            return;
        _tags.remove(len - 1);
        len = _tags.size();
        if (len <= 0)
            return;
        _tag = _tags.get(len - 1);
    }

    /**
     * Writes the declaration with no newline after it, so the first element follows on the same
     * line.
     */
    public void writeHeader()
    {
        byte[] bytes = null;
        try {
            bytes = XML_HEADER.getBytes("UTF-8");
        }
        catch (Throwable thr) {
        }
        if (bytes == null)
            return;

        try {
            _outputStream.write(bytes);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any unwritten start tag left in the buffer is discarded here, so each start tag must be
     * closed before the next one begins.
     */
    public void startTag(final String tag)
    {
        clearBuilder();
        if (tag == null)
            return;
        _tag = tag;
        _stringBuilder.append("<");
        _stringBuilder.append(_tag);
        _insideTag = true;
        addTag(tag);
    }

    /**
     * Ends the pending start tag as an empty element, e.g. <item name="x"/>, and pops it from the
     * stack.
     */
    public void closeAndEndTag()
    {
        if (_tag == null)
            return;
        _stringBuilder.append("/>");
        removeTag();
        _insideTag = false;
        writeBuilder();
    }

    /**
     * Writes an empty element with no attributes, such as <info/>.
     */
    public void putTag(final String tag)
    {
        startTag(tag);
        closeAndEndTag();
    }

    /**
     * The element stays open on the stack, ready for a value or children and a later endTag.
     */
    public void closeTag()
    {
        if (_tag == null)
            return;
        _stringBuilder.append(">");
        _insideTag = false;
        writeBuilder();
    }

    /**
     * Closes the innermost open element by name, so the stack, not the caller, tracks nesting
     * depth.
     */
    public void endTag()
    {
        clearBuilder();
        if (_tag == null)
            return;

        clearBuilder();
        _stringBuilder.append("</");
        _stringBuilder.append(_tag);
        _stringBuilder.append(">");
        removeTag();
        _insideTag = false;
        writeBuilder();
    }

    /**
     * A null name or value, or a value that is empty after escaping, leaves the attribute out
     * entirely.
     */
    public void addAttribute(final String name, final String value)
    {
        if (!_insideTag)
            return;
        if (name == null)
            return;
        if (value == null)
            return;
        String _value = escapeString(value);
        if (_value.length() <= 0)
            return;

        _stringBuilder.append(" ");
        _stringBuilder.append(name);
        _stringBuilder.append("=\"");
        _stringBuilder.append(_value);
        _stringBuilder.append("\"");
    }

    /**
     * Numbers need no escaping, so the value is appended as its decimal text, e.g. 5 becomes "5".
     */
    public void addAttribute(final String name, int value)
    {
        if (!_insideTag)
            return;
        if (name == null)
            return;
        _stringBuilder.append(" ");
        _stringBuilder.append(name);
        _stringBuilder.append("=\"");
        _stringBuilder.append(value);
        _stringBuilder.append("\"");
    }

    /**
     * Text is dropped while a start tag is still open or when no element is open.
     */
    public void value(final String value)
    {
        if (_insideTag)
            return;
        if (_tag == null)
            return;
        if (value == null)
            return;
        String _value = escapeString(value);
        if (_value.length() <= 0)
            return;
        clearBuilder();
        _stringBuilder.append(_value);
        writeBuilder();
    }

    private void writeBuilder()
    {
        if (_stringBuilder.length() <= 0)
            return;

        String string = _stringBuilder.toString();
        byte[] bytes = null;

        try {
            bytes = string.getBytes("UTF-8");
        }
        catch (Throwable thr) {
        }
        if (bytes != null) {
            try {
                _outputStream.write(bytes);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        clearBuilder();
    }

    private void clearBuilder()
    {
        int len = _stringBuilder.length();
        if (len <= 0)
            return;
        _stringBuilder.delete(0, len);
    }

    private void clearEscapeBuilder()
    {
        int len = _escape.length();
        if (len <= 0)
            return;
        _escape.delete(0, len);
    }

    private String escapeString(final String string)
    {
        // Returns the input itself when nothing needs escaping. Otherwise a<b becomes a&lt;b.
        if (string == null)
            return string;
        else if (!needEscape(string))
            return string;

        // Reuses one buffer; toString copies the result out before the next call clears it.
        clearEscapeBuilder();
        int len = string.length();
        char c;

        for (int i = 0; i < len; i++) {
            c = string.charAt(i);
            switch(c)
            {
            case '"':
                _escape.append("&quot;");
                break;
            case '<':
                _escape.append("&lt;");
                break;
            case '>':
                _escape.append("&gt;");
                break;
            case '&':
                _escape.append("&amp;");
                break;
            case '\'':
                _escape.append("&apos;");
                break;
            default:
                _escape.append(c);
                break;
            }
        }
        return _escape.toString();
    }

    /**
     * Quick scan so strings with none of the five special characters skip the rebuild.
     */
    private boolean needEscape(final String string)
    {
        int len = string.length();
        char c;

        for (int i = 0; i < len; i++) {
            c = string.charAt(i);
            if (c == '"' || c == '<' || c == '>')
                return true;
            switch(c)
            {
            case '&':
            case '\'':
                return true;
            }
        }
        return false;
    }
}
