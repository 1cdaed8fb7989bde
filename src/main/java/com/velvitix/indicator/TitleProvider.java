/*
 * Supplies the text title for a given position, for use by indicators.
 */
package com.velvitix.indicator;

/**Title provider interface for use with indicators */
public interface TitleProvider {
	public String getTitle(int position);
}
