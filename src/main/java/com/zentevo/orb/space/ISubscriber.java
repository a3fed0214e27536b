package com.zentevo.orb.space;

/**
 * A subscription to variables of the channel, as the channel hands it out
 * and takes it back to unsubscribe.
 */
public interface ISubscriber
{}
