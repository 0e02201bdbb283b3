/*
 * Called with the item a wheel settles on, as ProductSimple or ProductType.
 */
package cn.ixritia.mmi.hongta.views;

import cn.ixritia.mmi.hongta.model.ProductType;

public interface ItemSelectedChangeListener {
	public void onChange(ProductType.ProductSimple item);
	public void onChange(ProductType productType);
}
