/*
 * Checks BarcodeDrawer's text rules without drawing anything: how each symbology completes or
 * refuses input, and how BarcodeGeneratorView treats the code when its type changes. encode builds
 * a fresh drawer on each call, sets the type before the code and reads back the stored string.
 */
package com.belsarix.barcodegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeRulesTest {

    private static String encode(int type, String text) {
        BarcodeDrawer drawer = new BarcodeDrawer();
        drawer.setBarcodeType(type);
        drawer.setCode(text);
        return drawer.getCodeString();
    }

    @Test
    public void fixedLengthCodesGetTheirCheckDigit() {
        // The last digit given is replaced by the computed check digit. Over 590123412345 the
        // weights 1,3,1,… sum to 83, so the check digit is 10 − 3 = 7.
        assertEquals("5901234123457", encode(BarcodeDrawer.TYPE_EAN13, "5901234123450"));
        assertEquals("96385074", encode(BarcodeDrawer.TYPE_EAN8, "96385070"));
        assertEquals("036000291452", encode(BarcodeDrawer.TYPE_UPCA, "036000291450"));
        assertEquals("01234565", encode(BarcodeDrawer.TYPE_UPCE, "01234560"));
        assertEquals("11234562", encode(BarcodeDrawer.TYPE_UPCE, "11234560"));
    }

    @Test
    public void inputIsCheckedPerSymbology() {
        BarcodeDrawer drawer = new BarcodeDrawer();
        assertTrue(drawer.isTextValid("590123"));
        assertFalse(drawer.isTextValid("59012A"));
        assertFalse(drawer.isTextValid("59012341234567"));
        // UPC-E takes only number system 0 or 1, so a leading 2 is refused.
        drawer.setBarcodeType(BarcodeDrawer.TYPE_UPCE);
        assertFalse(drawer.isTextValid("21234560"));
        drawer.setBarcodeType(BarcodeDrawer.TYPE_CODE39);
        assertTrue(drawer.isTextValid("BOX-12"));
        assertFalse(drawer.isTextValid("BOX#1"));
        // "*" starts and stops a Code 39 symbol, so it is no data character
        assertFalse(drawer.isTextValid("BOX*1"));
        // setCode drops the start/stop character instead of refusing the whole text.
        drawer.setCode("A*B");
        assertEquals("AB", drawer.getCodeString());
        drawer.setBarcodeType(BarcodeDrawer.TYPE_INTERLEAVED25);
        assertFalse(drawer.isTextValid("12A4"));
        drawer.setBarcodeType(BarcodeDrawer.TYPE_CODE128);
        assertTrue(drawer.isTextValid("Box 12"));
        assertFalse(drawer.isFixedLenCode());
    }

    @Test
    public void switchingTypeKeepsTheCode() {
        BarcodeGeneratorView view = new BarcodeGeneratorView(RuntimeEnvironment.getApplication());
        view.setCode("5901234123457");
        view.setType(BarcodeDrawer.TYPE_UPCA);
        // UPC-A keeps the first 11 digits, 59012341234, and adds its own check digit: the weights
        // 3,1,3,… sum to 68, giving 2. Code 128 then takes all 12 digits unchanged.
        assertEquals("590123412342", view.getBarcodeString());
        view.setType(BarcodeDrawer.TYPE_CODE128);
        assertEquals("590123412342", view.getBarcodeString());
    }
}
