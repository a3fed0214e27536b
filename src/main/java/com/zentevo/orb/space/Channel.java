package com.zentevo.orb.space;

import com.zentevo.data.IData;

import java.util.Arrays;
import java.util.Vector;

/**
 * The channel through which the values of the variables reach their
 * subscribers.
 */
public class Channel
{
    /**
     * A subscription of one listener to some variables.
     */
    private static class Subscription implements ISubscriber
    {
        /** Names of the variables. */
        private final String[] names;

        /** The listener that gets the values. */
        private final ValueListenerSupport listener;

        /** Names of the variables of which a value was already delivered. */
        private final Vector delivered = new Vector();

        private Subscription(final String[] names, final ValueListenerSupport listener)
        {
            this.names = names;
            this.listener = listener;
        }
    }

    /** The subscriptions, in their order. */
    private final Vector subscriptions = new Vector();

    /**
     * Subscribes a listener to one variable.
     * 
     * @param name
     *            The name of the variable.
     * @param mode
     *            The subscription mode; every value is delivered.
     * @param listener
     *            The listener that gets the values.
     * @return The subscription.
     */
    public ISubscriber subscribe(final String name, final int mode,
            final ValueListenerSupport listener)
    {
        return subscribe(new String[] { name }, mode, listener);
    }

    /**
     * Subscribes a listener to some variables.
     * 
     * @param names
     *            The names of the variables.
     * @param mode
     *            The subscription mode; every value is delivered.
     * @param listener
     *            The listener that gets the values.
     * @return The subscription.
     */
    public ISubscriber subscribe(final String[] names, final int mode,
            final ValueListenerSupport listener)
    {
        // The mode is not used. Each call adds its own subscription, so a listener subscribed
        // twice gets each value twice.
        final Subscription subscription = new Subscription(names, listener);
        subscriptions.addElement(subscription);
        return subscription;
    }

    /**
     * Ends a subscription.
     * 
     * @param subscriber
     *            The subscription.
     */
    public void unSubscribe(final ISubscriber subscriber)
    {
        // Removes by equality, which for a subscription is identity; an unknown subscriber is
        // ignored.
        subscriptions.removeElement(subscriber);
    }

    /**
     * Hands a new value of a variable to each subscription to it:
     * <code>initValueChange</code> for the first value that the subscription
     * gets of the variable, <code>valueChange</code> after that.
     * 
     * @param name
     *            The name of the variable.
     * @param value
     *            The value.
     */
    public void publish(final String name, final IData value)
    {
        // Works on a snapshot, so listeners may subscribe or unsubscribe during delivery; such
        // changes take effect from the next publish.
        final Object[] current = subscriptions.toArray();
        for (int i = 0; i < current.length; i++)
        {
            final Subscription subscription = (Subscription) current[i];
            if (Arrays.asList(subscription.names).contains(name))
            {
                // Delivered names are kept per subscription, and nothing is replayed on
                // subscribing: a new subscriber gets initValueChange for the first value published
                // after it joins.
                if (subscription.delivered.contains(name))
                    subscription.listener.valueChange(value, name);
                else
                {
                    // The name is marked before the call, so a value published again from inside
                    // the listener arrives as valueChange.
                    subscription.delivered.addElement(name);
                    // An exception from a listener leaves publish and skips the remaining
                    // subscriptions.
                    subscription.listener.initValueChange(value, name);
                }
            }
        }
    }
}
