/*
 * Holds one prize-exchange entry as plain public fields.
 */
package cn.ixritia.mmi.hongta.model;

public class ExchangeModel {
	public int convertPrizeId;
	public String prizeName;
	public String prizeImg;
	public int sequence;
	public String convertUrl;
	public int credits;
}
