/*
 * String constants for element and attribute names in the inventory XML, each the literal text put
 * in the file; STARTDAY's text is the short form sd.
 */
package com.belsarix.documentsorganizerbybarcode;

public class XmlTags
{
    public static final String INVENTORY = "inventory";
    public static final String INFO = "info";
    public static final String STARTDAY = "sd";
    public static final String LAST_CODENUM = "lastcode";
    public static final String ITEM = "item";
    public static final String BARCODE = "barcode";
    public static final String BARCODE_TYPE = "barcodetype";

    public static final String NAME = "name";
    public static final String DOC = "doc";
    public static final String PATH = "path";
}
