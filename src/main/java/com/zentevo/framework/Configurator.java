package com.zentevo.framework;

import com.zentevo.data.MultiData;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The configuration of a service, or of one part of it. Built from properties
 * whose dotted keys nest: <code>EMAILS.EMAIL0.BODY.0=text</code> gives the
 * configuration <code>EMAILS</code>, holding <code>EMAIL0</code>, holding
 * <code>BODY</code>, whose entry <code>0</code> is <code>text</code>.
 */
public class Configurator extends MultiData
{
    /**
     * Builds the configuration tree of the properties.
     * 
     * @param properties
     *            The properties, with dotted keys.
     */
    public Configurator(final Properties properties)
    {
        final Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements())
        {
            final String key = (String) keys.nextElement();
            // Empty parts are skipped, so "A..B" nests the same way as "A.B".
            final StringTokenizer parts = new StringTokenizer(key, ".");
            Configurator node = this;
            // A key with no part at all, such as ".", throws NoSuchElementException here.
            String part = parts.nextToken();
            while (parts.hasMoreTokens())
            {
                // Key order is not fixed, so a key that prefixes another (A and A.B) either fails
                // this cast or has its text replace the nested set.
                Configurator child = (Configurator) node.getData(part);
                if (child == null)
                {
                    child = new Configurator(new Properties());
                    node.data.put(part, child);
                }
                node = child;
                part = parts.nextToken();
            }
            node.data.put(part, properties.getProperty(key));
        }
    }

    /**
     * @param name
     *            The name of an entry.
     * @return The entry as a whole number, 0 when it is absent.
     */
    public int getInt(final String name)
    {
        final String value = getString(name);
        // Spaces around the number are allowed, so " 12 " gives 12; any other text throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * @param name
     *            The name of an entry.
     * @return True when the entry is "true", whatever its case.
     */
    public boolean getBoolean(final String name)
    {
        // An absent entry gives false, and so does any text other than "true".
        return Boolean.valueOf(getString(name)).booleanValue();
    }
}
