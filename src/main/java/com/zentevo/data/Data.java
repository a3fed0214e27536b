package com.zentevo.data;

/**
 * A value held as text, with its quality.
 */
public class Data implements IData
{
    /** The value as text. */
    private String value;

    /** The quality of the value: 1 good, 0 bad. */
    private int quality;

    /**
     * Creates a value of good quality, with no text yet.
     */
    public Data()
    {
        // The text stays null until setString is called, so until then getDouble and getLong throw
        // NullPointerException.
        this(null, 1);
    }

    /**
     * Creates a value.
     * 
     * @param value
     *            The value as text.
     * @param quality
     *            The quality of the value: 1 good, 0 bad.
     */
    public Data(final String value, final int quality)
    {
        this.value = value;
        this.quality = quality;
    }

    /**
     * @see com.zentevo.data.IData#getQuality()
     */
    public int getQuality()
    {
        return quality;
    }

    /**
     * @see com.zentevo.data.IData#getString()
     */
    public String getString()
    {
        return value;
    }

    /**
     * Sets the value.
     * 
     * @param value
     *            The value as text.
     */
    public void setString(final String value)
    {
        this.value = value;
    }

    /**
     * @see com.zentevo.data.IData#getDouble()
     */
    public double getDouble()
    {
        // Text that is not a number throws NumberFormatException; "2.5" gives 2.5.
        return Double.parseDouble(value);
    }

    /**
     * @see com.zentevo.data.IData#getLong()
     */
    public long getLong()
    {
        // The cast drops the fraction toward zero: "2.75" gives 2 and "-2.75" gives -2.
        return (long) getDouble();
    }
}
