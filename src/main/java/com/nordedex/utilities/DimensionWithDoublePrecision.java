package com.nordedex.utilities;

import java.awt.Dimension;

/**
 * A Dimension that keeps fractional sizes: {@link #getWidth()} and {@link #getHeight()} return them exactly,
 * while the int fields hold them rounded up.
 */
public class DimensionWithDoublePrecision extends Dimension {

    private double preciseWidth;
    private double preciseHeight;

    public DimensionWithDoublePrecision(double width, double height) {
        setSize(width, height);
    }

    @Override
    public double getWidth() {
        return preciseWidth;
    }

    @Override
    public double getHeight() {
        return preciseHeight;
    }

    @Override
    public void setSize(double width, double height) {
        preciseWidth = width;
        preciseHeight = height;
        this.width = (int) Math.ceil(width);
        this.height = (int) Math.ceil(height);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DimensionWithDoublePrecision)) {
            return super.equals(other);
        }
        DimensionWithDoublePrecision dimension = (DimensionWithDoublePrecision) other;
        return dimension.preciseWidth == preciseWidth && dimension.preciseHeight == preciseHeight;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(preciseWidth) * 31 + Double.hashCode(preciseHeight);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[width=" + preciseWidth + ",height=" + preciseHeight + "]";
    }
}
