/*
 * Stand-in for the device's native layer (GSM modem for SMS, dial-up modem,
 * NTP clock, SMTP status counters), which is not rebuilt: SMS are printed on
 * standard output, the clock is this machine's, the rest does nothing.
 */
package com.zentevo.util;

import java.util.Calendar;

/**
 * Access to the device.
 */
public class Jni
{
    /** The one instance. */
    private static final Jni instance = new Jni();

    /**
     * @return The one instance.
     */
    public static Jni getInstance()
    {
        return instance;
    }

    /**
     * Opens the connection to the GSM modem.
     */
    public void smsOpenMessageConnection()
    {}

    /**
     * Sends an SMS: prints it on standard output.
     * 
     * @param recipients
     *            The phone numbers.
     * @param message
     *            The text.
     * @return True: the SMS is sent.
     */
    public boolean smsSendMessages(final String[] recipients, final String message)
    {
        System.out.println(new StringBuffer("SMS to ").append(String.join(",", recipients))
                .append(": ").append(message).toString());
        return true;
    }

    /**
     * Closes the connection to the GSM modem.
     */
    public void smsCloseMessageConnection()
    {}

    /**
     * Dials the modem connection to a server when needed.
     * 
     * @param server
     *            The server.
     */
    public void openModemConnection(final String server)
    {}

    /**
     * Lets the modem connection to a server close.
     * 
     * @param server
     *            The server.
     */
    public void semiCloseModemConnection(final String server)
    {}

    /**
     * Sets the SMTP status shown by the device.
     * 
     * @param status
     *            The status.
     */
    public void smtpSetStatus(final int status)
    {}

    /**
     * Sets the SMTP server name shown by the device.
     * 
     * @param server
     *            The server.
     */
    public void smtpSetServerName(final String server)
    {}

    /**
     * Counts an email sent.
     */
    public void smtpIncMailCount()
    {}

    /**
     * Counts an email error.
     */
    public void smtpIncMailErrorCount()
    {}

    /**
     * Counts a connection error.
     */
    public void smtpIncConnectionError()
    {}

    /**
     * @return The seconds of the clock.
     */
    public int ntpGetSeconds()
    {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /**
     * @return The minutes of the clock.
     */
    public int ntpGetMinutes()
    {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * @return The hour of the day of the clock.
     */
    public int ntpGetHours()
    {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @return The day of the month of the clock.
     */
    public int ntpGetDay()
    {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return The month of the clock, 0 for January.
     */
    public int ntpGetMonth()
    {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /**
     * @return The year of the clock.
     */
    public int ntpGetYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
