/*
 * Holds a posting activity's reward points, its description and an array of image strings, with a
 * readable toString.
 */
package cn.ixritia.mmi.hongta.model;

import java.util.Arrays;

public class ActWeibo {
	public int integral;
	public String description;
	public String[] imgs;

	@Override
	public String toString() {
		return "ActWeibo [integral=" + integral + ", description=" + description + ", imgs=" + Arrays.toString(imgs)
				+ "]";
	}
}
