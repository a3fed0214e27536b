package com.zentevo.template;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Base of the services: their configuration, their life cycle, their status
 * and their statistics.
 */
public abstract class AbstractService implements Runnable, Serializable
{
    /**
     * A fixed id keeps serialized services compatible across builds; the static logger is not
     * serialized.
     */
    private static final long serialVersionUID = 1L;

    /** The logger object for the services */
    private final static Category logger = Category.getInstance(AbstractService.class.getName());

    /** The configuration of the service. */
    protected Configurator config;

    /** The status of the service. */
    private int error;

    /**
     * Gives the service its configuration, before <code>init()</code>.
     * 
     * @param config
     *            The configuration of the service.
     */
    public void setConfigurator(final Configurator config)
    {
        // Null until this is called; TFProcess and the tests call it before init.
        this.config = config;
    }

    /**
     * Initialises the service from its configuration.
     */
    public void init() throws OperatingModeException, TechnicalException
    {}

    /**
     * Starts the service.
     */
    public void start() throws OperatingModeException, TechnicalException
    {}

    /**
     * Stops the service.
     */
    public void stop() throws OperatingModeException, TechnicalException
    {}

    /**
     * Sets the status of the service.
     * 
     * @param error
     *            The status code.
     */
    public void setError(final int error)
    {
        // Any code is stored as given; it is 0 until the first call.
        this.error = error;
    }

    /**
     * @return The status of the service.
     */
    public int getError()
    {
        return error;
    }

    /**
     * Publishes a statistic of the service.
     * 
     * @param index
     *            The index of the statistic.
     * @param name
     *            The name of the statistic.
     * @param value
     *            The value of the statistic.
     */
    public void addStatistic(final int index, final String name, final String value)
    {
        // This only logs, at info. For example, index 3, "Emails sent" and "1" give "Statistic 3
        // 'Emails sent': 1". Subclasses override it to keep the values.
        logger.info(new StringBuffer("Statistic ").append(index).append(" '").append(name)
                .append("': ").append(value).toString());
    }
}
