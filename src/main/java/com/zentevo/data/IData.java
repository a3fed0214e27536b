package com.zentevo.data;

/**
 * A value of a variable, with its quality.
 */
public interface IData
{
    /**
     * @return The quality of the value: 1 good, 0 bad.
     */
    int getQuality();

    /**
     * @return The value as text.
     */
    String getString();

    /**
     * @return The value as a number.
     */
    double getDouble();

    /**
     * @return The whole part of the value.
     */
    long getLong();
}
