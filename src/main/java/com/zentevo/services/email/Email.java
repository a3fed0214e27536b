package com.zentevo.services.email;

import com.oroinc.net.smtp.mail.Message;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.template.AbstractService;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Category;

/** The emailing service. */
public class Email extends AbstractService implements IEmailTags
{

    private static final long serialVersionUID = 1L;
    /** Constant which represents the status "Operation OK" */
    public static int EM_NO_ERROR = 0;

    /** Constant which represents the status "Attachment failed" */
    public static int EM_ATCH_FAILED = 9;

    /** Constant which represents the status "Server refused" */
    public static int EM_SERVER_REFUSE = 10;

    /** Constant which represents the status "Email not sent" */
    public static int EM_NOT_SENT = 11;

    /** Constant which represents the status "Email lost" */
    public static int EM_LOST = 12;

    /** The logger object for the process */
    private final static Category logger = Category.getInstance(Email.class.getName());

    /** Emailing utility class */
    private EmailSender emailSender;

    /** an object to manipulate the information for emails */
    private AnEmail[] emailArray;

    /**
     * Default constructor.
     */
    public Email()
    {}

    /**
     * @see com.zentevo.template.AbstractService#init()
     */
    public void init() throws OperatingModeException, TechnicalException
    {
        // Any failure is logged and swallowed, so init returns normally even when the
        // configuration is bad.
        try
        {
            super.init();

            logger.debug("Entering Email.init()");

            // first get an object of the sender e-mail
            logger.debug("Creating EmailSender instance");
            // One EmailSender, and therefore one queue, is shared by all emails.
            emailSender = new EmailSender(this, logger, config
                    .getString(SMTP_SERVER_ADDRESS), config.getInt(AUTH), config
                    .getString(AUTH_LOGIN), config.getString(AUTH_PASSWORD), config
                    .getInt(QUEUE_SIZE), config.getInt(WAIT_FAILURE), config.getInt(PORT));

            // array of emails with name, port, ...
            logger.debug("Creating EmailArray object");
            final IMultiData mdEmails = (IMultiData) config.getData(EMAILS);
            // EMAIL_NB sets the count, and each config is read under EMAILS by key; e.g. EMAIL_NB
            // 2 reads EMAIL0 and EMAIL1.
            emailArray = new AnEmail[config.getInt(EMAIL_NB)];

            for (int i = 0; i < emailArray.length; i++)
            {
                emailArray[i] = new AnEmail((Configurator) mdEmails.getData(new StringBuffer(EMAIL)
                        .append(i).toString()), config.getString(FROM), config
                        .getString(REPLYTO_ADDRESS), emailSender, logger);
            }

            // sms first, then mails
            Arrays.sort(emailArray, new MailvsSmsComparator());

            logger.debug("Ending Email.init()");
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * @see com.zentevo.template.AbstractService#start()
     */
    public void start() throws OperatingModeException, TechnicalException
    {
        logger.debug("Entering Email.start()");

        super.start();

        try
        {
            // subscribe to data fields
            for (int i = 0; i < emailArray.length; i++)
            {
                // Subscriptions are made before the sender starts, so trigger callbacks can reach
                // postEmail before emailSender.start() has run.
                emailArray[i].subscribeAll();
            }
            emailSender.start();
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }

        logger.debug("Ending Email.start()");

    } // end of start() method

    /**
     * @see com.zentevo.template.AbstractService#stop()
     */
    public void stop() throws OperatingModeException, TechnicalException
    {
        logger.debug("Entering Email.stop()");
        super.stop();

        try
        {
            // Unsubscribing first stops new posts before the sender is stopped.
            for (int i = 0; i < emailArray.length; i++)
                emailArray[i].unsubscribeAll();

            emailSender.stop();

        }
        catch (Exception e)
        {
            logger.error(new StringBuffer("Problem occurred during stop : ").append(e).toString());
        }

        synchronized (this)
        {
            // Releases the thread waiting in run().
            notifyAll();
        }

        logger.debug("  Ending Email.stop()");
    }

    /**
     * @see com.zentevo.template.AbstractService#run()
     */
    public void run()
    {
        // waits until stop() wakes it up
        synchronized (this)
        {
            try
            {
                // Blocks until stop() calls notifyAll. An interrupt also ends the wait, silently.
                this.wait();
            }
            catch (InterruptedException exc)
            {}
        }
    }

    /**
     * @see com.zentevo.template.AbstractService#publishStatistics(int,
     *      java.lang.String, java.lang.String)
     */
    public void publishStatistics(final int type, final String cellName, final String cellValue)
    {
        addStatistic(type, cellName, cellValue);

    }

    /**
     * Class used to give a priority (before sending) to a mail and to a sms
     */
    private class MailvsSmsComparator implements Comparator
    {

        /** priority for a sms */
        private static final int sms = -1;

        /** priority for a mail */
        private static final int mail = 1;

        /** for the same level of priority between two mails or two sms */
        private static final int same = 0;

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(final Object o1, final Object o2)
        {
            final Message mes1 = ((AnEmail) o1).getMessage();
            final Message mes2 = ((AnEmail) o2).getMessage();

            int priority;

            // SMS messages sort before mails. Arrays.sort on objects is stable, so the configured
            // order is kept within each group.
            if ((mes1.isSms()) && (!mes2.isSms()))
            {
                priority = sms;
            }
            else if ((!mes1.isSms()) && (mes2.isSms()))
            {
                priority = mail;
            }
            else
            {
                priority = same;
            }

            return priority;
        }
    }

}
