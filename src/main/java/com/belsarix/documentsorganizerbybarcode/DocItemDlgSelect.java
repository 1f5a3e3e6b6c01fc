package com.belsarix.documentsorganizerbybarcode;

/**
 * Empty class with no fields or methods.
 */
public class DocItemDlgSelect {
}
