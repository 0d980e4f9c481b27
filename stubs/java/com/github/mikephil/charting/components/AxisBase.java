// Stand-in for MPAndroidChart (not served): the chart axis type that value formatters receive.
package com.github.mikephil.charting.components;

/**
 * Empty here, unlike MPAndroidChart's axis class.
 */
public abstract class AxisBase {
}
