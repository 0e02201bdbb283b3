/*
 * Wraps a native barcode routine: the static block loads the xmBarcode library so getResult can be
 * called, and public fields start at defaults.
 */
package com.zenmerel.barcode;

public class BarCode {

    static {
        System.loadLibrary("xmBarcode");
    }

    public native int getResult(byte[] src, int width, int height, byte thresh, int result);

    public boolean success = false;
    public int type = 0;
    public byte[] result = null;
    public int resultLength = 0;
    public int version = 0;
    public int index = 0;
    public int total;
    public int groupId = 0;
    public byte[] cpright = null;
}
