package com.zentevo.data;

/**
 * A named set of data.
 */
public interface IMultiData
{
    /**
     * @param name
     *            The name of an entry.
     * @return The entry of that name, or null.
     */
    Object getData(String name);
}
