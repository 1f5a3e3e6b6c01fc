/*
 * A base SAX content handler: parse installs it on an XMLReader and reads the stream, and every
 * callback here does nothing, so subclasses override only the events they need. Text received
 * between readValue and stopReadValue is gathered in _value, and getValue returns it. Subclasses
 * keep their own results and reset them in clearParsedData.
 */
package com.belsarix.documentsorganizerbybarcode;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BaseHandler implements ContentHandler {
    /**
     * Text gathered by characters while _readValue is true.
     */
    protected StringBuilder _value              = new StringBuilder();
    protected boolean       _readValue          = false;

    protected BaseHandler() {
    }
    public void parse(XMLReader reader, InputStream input) {
        // Cleared before every parse and again on failure, so a subclass that overrides
        // clearParsedData starts fresh each time. A failure is then thrown on to the caller.
        clearParsedData();
        // A null reader or input returns after clearing and before the try, so the stream is not
        // closed here.
        if (reader == null)
            return;
        if (input == null)
            return;
        try {
            reader.setContentHandler(this);
            reader.parse(new InputSource(input));
        }
        catch (Throwable t) {
            t.printStackTrace();
            clearParsedData();
            throw new RuntimeException(t);
        }
        finally {
            try {
                // The stream is closed whether parsing succeeded or failed.
                input.close();
            }
            catch (Throwable tt) {
                tt.printStackTrace();
            }
        }
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!_readValue)
            return;
        if (ch == null)
            return;
        if (length <= 0)
            return;
        _value.append(ch, start, length);
    }
    /**
     * Starts a new capture by clearing the earlier text and turning collection on.
     */
    public void readValue() {
        _readValue = true;
        _value.delete(0, _value.length());
    }
    public void stopReadValue() {
        _readValue = false;
    }
    /**
     * Empties the text without changing whether collection is on.
     */
    public void clearValue() {
        _value.delete(0, _value.length());
    }
    public String getValue() {
        if (_value == null)
            return null;
        return _value.toString();
    }
    protected void clearParsedData() {
    }
    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
    }
}
