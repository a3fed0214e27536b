package com.zentevo.services.email;

import com.oroinc.net.smtp.mail.Message;
import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Class which represents an email.
 */
public class AnEmail extends ValueListenerSupport implements ITriggerType, IEmailTags
{
    /**
     * Class used to get values for an email
     */
    private static class Updater extends ValueListenerSupport
    {
        final AnEmail email;

        private Updater(final AnEmail email)
        {
            this.email = email;
        }

        /**
         * Updates the email body with the first value of a variable.
         */
        public void initValueChange(final IData value,
                final String objectName)
        {
            notify(value, objectName);
        }

        /**
         * Writes the new value of a variable into every place of the email
         * body where this variable is used; bad quality is shown as "####".
         */
        public void notify(final IData value, final String objectName)
        {
            // Variables absent from the body have no entry and are ignored. Each index points at a
            // slot the constructor reserved; a variable used twice has two indexes, e.g. [1, 3].
            final Vector vIntegers = (Vector) email.objectIndex.get(objectName);
            if (vIntegers != null)
            {
                final String str;
                // Quality 0 is shown as "####"; any other quality shows the value's string.
                if (value.getQuality() != 0)
                    str = value.getString();
                else
                    str = "####";

                for (int i = 0; i < vIntegers.size(); i++)
                    email.text.setElementAt(str, ((Integer) vIntegers.elementAt(i))
                            .intValue());

                email.logger.debug(new StringBuffer("Updater:notify() : Email body of ")
                        .append(objectName).append(" has been updated").toString());
            }
        }

        /**
         * Updates the email body with the new value of a variable.
         */
        public void valueChange(final IData value, final String objectName)
        {
            notify(value, objectName);
        }
    }

    private Category logger;

    /**
     * Sender into whose queue the email is posted.
     */
    private EmailSender emailSender;

    /**
     * Object that listens to the variables of the email's body and updates the
     * email paragraphs with new values.
     */
    private Updater updater;

    /**
     * Name of the email.
     */
    private String name;

    /**
     * Type of email "trigger".
     */
    private int trigCond;

    /**
     * Last value received.
     */
    private IData value = null;

    /**
     * <code>Message</code> to send.
     */
    private Message message;

    /**
     * Represents a list of strings and empty strings; empty strings correspond
     * to the values of the variables in the email. Index in the vector
     * corresponds to the index of a <code>Vector</code> in
     * <code>objectIndex</code> that gives all variables on which updates
     * will occur. Used to construct the content of the email.
     */
    private Vector text = new Vector();

    /**
     * Indexes <code>Vector</code>s which are frequently updated if new
     * variables values are received.
     */
    private Hashtable objectIndex = new Hashtable();

    /**
     * Name of the master variable to which the email is attached.
     */
    private String triggerName;

    /**
     * Subscriber used to get to various changes of the email's assiociated
     * variables.
     */
    private ISubscriber subscriber;

    /**
     * Subscriber used to get to changes of the email's trigger. The trigger is
     * the variable which "enables" the email.
     */
    private ISubscriber triggerSubscriber;

    /**
     * Equals false if good quality not yet received
     */
    private boolean firstGoodValueArrived = false;

    /**
     * Constructor.
     * 
     * @param configurator
     *            Configuration of the email.
     * @param from
     *            The from field in the email's header.
     * @param replyTo
     *            The replyTo field in the email's header.
     * @param emailSender
     *            Sender into whose queue the email is posted.
     * @param logger
     *            The logger object for the email.
     */
    public AnEmail(final Configurator configurator, final String from,
            final String replyTo, final EmailSender emailSender, final Category logger)
    {
        int index, index1, index2;
        String strEnd;

        name = configurator.getString(NAME);
        this.emailSender = emailSender;
        this.logger = logger;
        this.updater = new Updater(this);

        trigCond = configurator.getInt(TRIGGER_TYPE);
        triggerName = configurator.getString(TRIGGER_NAME);

        logger.debug("AnEmail:AnEmail() : Create Message object");

        message = new Message();

        message.setFrom(from);
        message.setReplyTo(replyTo);
        message.setSubject(configurator.getString(SUBJECT));
        message.setTo(getRecipientList(configurator.getString(RECIPIENTS)));

        // The attachment is added only when ATTACHMENT is exactly 1. Media and file names are
        // joined with no separator between them.
        if ((configurator.getInt(ATTACHMENT)) == 1)
        {
            final String attachmentName = new StringBuffer(String.valueOf(configurator
                    .getString(ATTACHMENT_MEDIA))).append(configurator.getString(ATTACHMENT_FILE))
                    .toString();
            message.addAttachment(attachmentName);
        }

        message.setType(configurator.getBoolean(IS_SMS));

        logger.debug("AnEmail:AnEmail() : Going to Read email body");

        String lineString = "";
        // Body lines are read by the keys "0", "1", ... up to size()-1. Every line, the last one
        // included, gets "\r\n" appended.
        for (int i = 0; i < ((MultiData) configurator.getData(BODY)).size(); i++)
        {
            lineString = new StringBuffer(lineString).append(
                    ((MultiData) configurator.getData(BODY)).getString(new StringBuffer()
                            .append(i).toString())).append("\r\n").toString();
        }

        logger.debug(new StringBuffer("AnEmail:AnEmail() : Reading email body : ").append(
                lineString).toString());

        // Splits the body into alternating static text and variable slots. Example: lines "Temp
        // {T1} C" and "{T1}/{P}" give text ["Temp ", "", " C\r\n", "", "/", "", "\r\n"], with T1
        // -> [1, 3] and P -> [5].
        index = 0;
        index1 = lineString.indexOf('{', index);
        while (index1 != -1)
        {
            strEnd = lineString.substring(index, index1);
            text.addElement(strEnd); // Static part
            logger.debug(new StringBuffer("static part: ").append(strEnd).toString());

            index1++;
            // An unclosed '{' aborts construction. Everything between the braces becomes the name,
            // spaces included. A '}' with no '{' before it stays in the static text.
            index2 = lineString.indexOf('}', index1);
            if (index2 == -1)
                throw new RuntimeException("Bad text entry, missing '}' !!!");

            String variableName = lineString.substring(index1, index2);
            logger.debug(new StringBuffer("variable part on ").append(variableName).toString());

            Vector vIntegers = (Vector) objectIndex.get(variableName);
            if (vIntegers == null) // New, so create it
            {
                logger.debug("  creating new vector for updater");
                vIntegers = new Vector();
                objectIndex.put(variableName, vIntegers);
            }
            // The index is taken before the slot is appended, so it equals the position of the
            // empty string added next.
            vIntegers.addElement(new Integer(text.size())); // Index of
            // variable in
            // text vector

            text.addElement(""); // Save space for the variable

            index = index2 + 1; // First character of static part
            index1 = lineString.indexOf('{', index);
        }

        index2 = lineString.length(); // Last character of static part...
        // Every line ends with "\r\n", so this is skipped only for an empty body.
        if (index < index2) // ... and still more static to go ?
            text.addElement(lineString.substring(index, index2)); // Take it !

        // TYPE must be 0 to 3; any other value makes this lookup throw after the body has been
        // parsed.
        logger.info(new StringBuffer("New Email created: trigger is '").append(
                typeDescription[trigCond]).append("' on '").append(
                configurator.getString(TRIGGER_NAME)).append("'").toString());

    }

    /**
     * Makes necessary subscription to the channel.
     */
    public void subscribeAll()
    {
        // Copies the variable names for the subscription. Their order follows the Hashtable and
        // carries no meaning.
        String[] objects = new String[objectIndex.size()];
        int cpt = 0;
        Enumeration emnKeys = objectIndex.keys();
        while (emnKeys.hasMoreElements())
            objects[cpt++] = (String) emnKeys.nextElement();

        // The trigger is routed to this object's valueChange and the body variables to the
        // updater, so only the trigger can post an email.
        triggerSubscriber = TFProcess.getProcess().getChannel().subscribe(triggerName,
                0, this);

        logger.debug(new StringBuffer("Subscribtion to trigger done : ").append(triggerName)
                .append(" subscriber class=").append(triggerSubscriber.getClass()).toString());

        subscriber = TFProcess.getProcess().getChannel().subscribe(objects,
                0, updater);

        logger.debug(new StringBuffer("Subscribtion to topics done (").append(objects.length)
                .append(" topics) subscriber class=").append(subscriber.getClass()).toString());

        // notify writes "####" whatever quality this Data has, so every slot shows the placeholder
        // until a value arrives.
        Data data = new Data();
        data.setString("####"); // Placeholder shown until real values
        // arrive

        for (int i = 0; i < objects.length; i++)
            // Send this placeholder for each
            updater.notify(data, objects[i]); // objects present on the email
    }

    /**
     * Unsubscribes to all subscriptions.
     */
    public void unsubscribeAll()
    {
        logger.debug(new StringBuffer("subscriber=").append(subscriber).append(
                " triggerSubscriber=").append(triggerSubscriber).toString());

        // Failures are ignored so that the second unsubscribe still runs even when the first one
        // throws.
        try
        {
            TFProcess.getProcess().getChannel().unSubscribe(triggerSubscriber);
        }
        catch (Exception e)
        {}

        logger.debug("UnSubscribtion to trigger done");

        try
        {
            TFProcess.getProcess().getChannel().unSubscribe(subscriber);
        }
        catch (Exception e)
        {}

        logger.debug("UnSubscribtion to topics done");
    }

    /**
     * Checks the new trigger value against the trigger condition and posts
     * the email when it is met.
     */
    public void valueChange(final IData value, final String objectName)
    {
        logger.debug(new StringBuffer("AnEmail:valueChange() : new value arrived : object=")
                .append(value).append(" name=").append(objectName).toString());

        double currentValue = value.getDouble();
        boolean doPost = false;

        // NOTIFICATION and the edge types compare against the previous value and post only after
        // some earlier value had quality 1. BAD_QUALITY posts on every value of quality 0, repeats
        // included. Any other type never posts. Example (RAISING_EDGE): 3.0 then 5.0 posts; 5.0
        // then 5.0 does not.
        switch (trigCond)
        {
            case ITriggerType.NOTIFICATION:

                if (this.value != null)
                    if (currentValue != this.value.getDouble() && firstGoodValueArrived)
                        doPost = true;
                break;
            case ITriggerType.RAISING_EDGE:

                if (this.value != null)
                    if (currentValue > this.value.getDouble() && firstGoodValueArrived)
                        doPost = true;
                break;
            case ITriggerType.FALLING_EDGE:

                if (this.value != null)
                    if (currentValue < this.value.getDouble() && firstGoodValueArrived)
                        doPost = true;
                break;
            case ITriggerType.BAD_QUALITY:

                if (value.getQuality() == 0)
                    doPost = true;
                break;
        }

        // Verify all variables used in the email and update the email's
        // contents with the new values
        // UPDATER DOES THIS

        if (doPost)
        {
            // The trigger value lands in the body only if the trigger variable also appears there.
            // Posting happens synchronously inside this callback.
            updater.notify(value, objectName); // Update value in text of the
            // email...
            postEmail(); // ... and send the email
        }
        // Stored after the check so that the next value is compared with this one. The flag is set
        // afterwards, so the value that first brings quality 1 cannot post by itself.
        this.value = value;
        if (this.value.getQuality() == 1)
            firstGoodValueArrived = true;
    }

    /**
     * Handles the first notification of the trigger like any other change.
     */
    public void initValueChange(final IData value, final String objectName)
    {
        logger.debug(new StringBuffer(
                "AnEmail:initValueChange() : Received FIRST trigger notification on "
                        + objectName).append(", value is ").append(value).toString());
        // When no value has been stored yet, only BAD_QUALITY can post here.
        valueChange(value, objectName);
    }

    /**
     * Regenerates the message and posts it into the email sender queue.
     */
    private void postEmail()
    {
        logger.debug(new StringBuffer(
                "AnEmail:postEmail() : Regenerate the message body of email '").append(name)
                .append("' with new variables values").toString());

        String newText = getTextBody();

        logger.debug(new StringBuffer("AnEmail:postEmail() : new message body : ").append(newText)
                .toString());

        // The same Message is reused for every post, and its body is overwritten each time.
        message.setBodyMessage(newText);
        message.setIndex();
        // Exceptions are logged and not rethrown, so a failed post never propagates into the
        // subscription callback.
        try
        {
            logger.debug("AnEmail:postEmail() : Post email into email sender queue...");

            // A false return means the message was not queued. It is logged and dropped, with no
            // retry.
            if (!emailSender.postAndDelete(message))
                logger.error("Email Queue Full. Last message lost");
            else
                logger.debug("AnEmail:postEmail() : Email posted");
        }
        catch (EmailException e)
        {
            logger
                    .error("Could not send the email : Email queue is full or Email service is stopped",
                            e);
        }
        catch (Exception e)
        {
            logger.error("Could not send the email : Post email into email sender queue failed !",
                    e);
        }
    }

    /**
     * Gets the new email message which is as concatenation of the various
     * strings in the email's text <code>Vector</code>.
     * 
     * @return A string which represents the email's text.
     */
    private String getTextBody()
    {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < this.text.size(); i++)
            text.append((String) this.text.elementAt(i));
        return text.toString();
    }

    /**
     * Gives the list of recipients (email addresses).
     * 
     * @param sRecipientList
     *            The emails recipients given as a comma-separated string.
     * @return A <code>Vector</code> of email addresses as strings.
     */
    private Vector getRecipientList(final String sRecipientList)
    {
        // StringTokenizer skips empty tokens, so "a,,b" gives two recipients. Spaces around
        // addresses are kept.
        final StringTokenizer stkRecipients = new StringTokenizer(sRecipientList, ","); // comma
        // between
        // recipients
        final Vector vReturn = new Vector();
        final int iMax = stkRecipients.countTokens();
        for (int i = 0; i < iMax; i++)
            vReturn.addElement(stkRecipients.nextToken());
        return vReturn;
    }

    /**
     * @return Returns the message.
     */
    public Message getMessage()
    {
        return message;
    }

}
