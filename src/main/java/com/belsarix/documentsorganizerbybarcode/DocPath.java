/*
 * Holder for one linked file: its path and an optional name.
 */
package com.belsarix.documentsorganizerbybarcode;

public class DocPath {
	public String _name=null;
	public String _path=null;
}
