package com.zentevo.data;

import java.util.Hashtable;

/**
 * A named set of data: texts, or other sets.
 */
public class MultiData implements IMultiData
{
    /** The entries, by name. */
    protected final Hashtable data = new Hashtable();

    /**
     * @see com.zentevo.data.IMultiData#getData(java.lang.String)
     */
    public Object getData(final String name)
    {
        // Hashtable throws NullPointerException on a null name.
        return data.get(name);
    }

    /**
     * @param name
     *            The name of an entry.
     * @return The text of that entry, or null.
     */
    public String getString(final String name)
    {
        // An entry that is a nested set rather than a text makes this cast throw
        // ClassCastException.
        return (String) data.get(name);
    }

    /**
     * @return The number of entries.
     */
    public int size()
    {
        return data.size();
    }
}
