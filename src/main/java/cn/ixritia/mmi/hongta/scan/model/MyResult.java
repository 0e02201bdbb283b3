/*
 * Serializable holder pairing a decoded BarCode with its height and width.
 */
package cn.ixritia.mmi.hongta.scan.model;

import com.zenmerel.barcode.BarCode;

import java.io.Serializable;

public class MyResult implements Serializable {
	public BarCode bc;
	public int height, width;
}
