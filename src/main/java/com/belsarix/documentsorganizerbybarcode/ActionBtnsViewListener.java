/*
 * Receives the OK and Close actions chosen in an ActionBtnsView.
 */
package com.belsarix.documentsorganizerbybarcode;

interface ActionBtnsViewListener {
    void onOK();
    void onClose();
}
