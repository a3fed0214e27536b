/*
 * Queues mail and SMS messages in a bounded shared vector and delivers them from a background
 * thread. Producers call postMessage or postAndDelete, which add a new Message built from the
 * argument to the fifo under its monitor and notify the waiting thread. When the fifo is full,
 * postMessage drops the new message, while postAndDelete evicts the lowest-index message if the
 * new one has a higher index. The SenderDelegate thread drains the whole fifo into separate SMS
 * and email lists, sorts each by message index, then sends SMS through the Jni singleton and
 * emails over one SMTP session per pass. Failed messages are put back into the fifo for a later
 * pass, which first sleeps waitTime seconds, and counters and the last error are published through
 * the Email service.
 */
package com.zentevo.services.email;

import com.oroinc.net.smtp.SMTPClient;
import com.oroinc.net.smtp.SMTPReply;
import com.oroinc.net.smtp.mail.Message;
import com.zentevo.template.AbstractService;
import com.zentevo.util.Jni;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

/** This class is in charge of the Email posting
 * This Class has the following functionalities :
 *    - A fifo is created and managed
 *    - Methods are available to control the Email service
 *    - SenderDelegate class send emails using fifo contents.
 */
public class EmailSender {
    static final boolean LOG_MESSAGE_CONTENT_IN_DEBUG_LEVEL =false;
    /** Default SMTP port number: 25 */
    static final int DEFAULT_SMTP_PORT = 25;
    /** Index of smtp error counter into the statisticsTab array. */
    static final int NB_SMTP_ERRORS_INDEX = 3;
    /** Index of emails sent counter into the statisticsTab array. */
    static final int NB_MAILS_SENT_INDEX = 4;
    /** Index of connection error counter into the statisticsTab array. */
    static final int NB_CONNECTION_ERRORS_INDEX = 5;
    /** Index of emails queued counter into the statisticsTab array. */
    static final int NB_MAILS_QUEUED_INDEX = 6;
    /** Index of SMS sent counter into the statisticsTab array. */
    static final int NB_SMS_SENT_INDEX = 7;
    /** Index of SMS queued counter into the statisticsTab array. */
    static final int NB_SMS_QUEUED_INDEX = 8;
    /** Index of last error into the statisticsTab array. */
    static final int LAST_ERROR_SEEN_INDEX = 9;

    /**
     * Running totals kept across passes and changed only inside sendEmails; the two error counters
     * are pre-incremented as they are published, so the first connection failure publishes 1.
     */
    long smtpErrorsCounter = 0l;
    long connErrorsCounter = 0l;
    long nbEmailsSentTotal = 0l;
    long nbSmsSentTotal = 0l;

    /** the category used to log messages */
    private Category logger;
    /** fifo to store emails posted. */
    private Vector fifo;
    /** temporary array to store emails before send. */
    private Vector emailsToSend;
    /** temporary array to store SMS before send. */
    private Vector smsToSend;
    /** flag to manage the Email Delagate thread termination. */
    private boolean isRunning;
    /** flag to manage thread when no Emails are posted. */
    private boolean isSuspended;
    /** Inner class reference. */
    private SenderDelegate delegate;
    /** a reference to reference to the Email delegate thread */
    private Thread engine;

    /** SMTP server name */
    private String server;
    /** SMTP server port number */
    private int SMTP_port;
    /** Max size of the emails fifo. */
    private int sizeMax;
    /** secs to wait before emails posting retry */
    private int waitTime;
    /**
     * True only when the constructor received an authentication flag of exactly 1; sendEmails then
     * logs in with authLogin and authPassword instead of the plain login call.
     */
    private boolean authNeeded;
    private String authLogin;
    private String authPassword;

    /** the reference of the email service parent class. */
    AbstractService service;

    /*************************************************************************
    Name : EmailSender constructor
    Parameters :
        - AbstractService (reference), logger, SMTP server, authentication flag
          (1 = needed), login, password, queue size, wait time (secs), SMTP port
          (default port used if <= 0)

    *************************************************************************/
    public EmailSender(AbstractService service, Category logger, String server,
                        int authNeeded, String authLogin, String authPassword,
                        int sizeMax, int waitTime, int SMTPport) {
        this.service = service;
        this.logger = logger;

        this.server = server;
        this.sizeMax = sizeMax;
        this.waitTime = waitTime;

        // A port of zero or any negative value falls back to DEFAULT_SMTP_PORT, e.g. 0 or -1 gives
        // 25, while 2525 is kept as given.
        if(SMTPport <= 0) this.SMTP_port = DEFAULT_SMTP_PORT;
        else this.SMTP_port = SMTPport;
		
        // Any value other than 1, such as 0, 2 or -1, leaves authentication off.
        if(authNeeded == 1) {
            this.authNeeded = true;
        }
        else {
            this.authNeeded = false;
        }
        this.authLogin = authLogin;
        this.authPassword = authPassword;

        // The fifo doubles as the monitor for the suspended and running flags and for the
        // wait/notify handshake with the sender thread; the two send lists are reused on every
        // pass and emptied at the end of each one.
        fifo = new Vector();
        emailsToSend = new Vector();
        smsToSend = new Vector();

        // isRunning starts true, so messages can be posted before start is called; they stay in
        // the fifo until a sender thread runs.
        isRunning = true;
        isSuspended = false;

        if(logger.isInfoEnabled()) {
            logger.info(new StringBuffer("EmailSender created:")
                        .append("\nSMTP server: ")
                        .append(this.server)
                        .append("\nqueue size: ")
                        .append(this.sizeMax)
                        .append("\nwait time: ")
                        .append(this.waitTime)
                        .toString());
        }
        // Only a mask is written in place of the password, here and in the debug log of
        // sendEmails.
        if(this.authNeeded) {
            if(logger.isInfoEnabled()) {
                logger.info(new StringBuffer("SMTP authentication needed (login: ")
                                .append(this.authLogin)
                                .append(", password: ")
                                .append("********")
                                .append(")")
                                .toString());
            }
        }
    }
    /***************************************************************************
    Name : start
    Comments: resumes the service and starts the sender thread
    */
    public void start(){

        // Clearing the suspended flag and notifying under the fifo monitor wakes a sender thread
        // that is blocked in wait on the fifo.
        synchronized(fifo){
            this.isSuspended = false;
            fifo.notify();
        }
        // isRunning is set before the thread starts so the run loop condition holds on entry; each
        // call builds a new delegate and thread and replaces the engine reference.
        this.isRunning = true;
        delegate = new SenderDelegate(service);
        engine = new Thread(delegate,"Email Sender") ;
        engine.start();
    }

    /***************************************************************************
    Name : suspend
    Comments: suspends the sending of the queued messages
    */
    public void suspend(){
        // Only the flag is set: a pass already inside sendEmails runs to its end, and the run loop
        // checks the flag on its next turn and skips sending while it stays true.
        synchronized(fifo){
            isSuspended = true;
        }
    }
    /***************************************************************************
    Name : stop
    Comments: stops the sender thread and waits for its termination; a wait
    before a retry is interrupted
    */
    public void stop(){

        try {
            synchronized(this.fifo){
                // Clearing isRunning under the monitor and notifying all waiters makes the wait
                // loop in run exit, and the send loops in sendEmails stop at their next
                // per-message check.
                isRunning = false;
                fifo.notifyAll();
            }
        }
        catch (Exception e){logger.error("  _Stop() notifyall  :  "+e);}
        finally {
            // The thread gets 1.5 seconds to end on its own; it is then interrupted, which cuts
            // short a waitTime sleep or a fifo wait, and joined with no time limit.
            if ( engine!= null)try { engine.join(1500); engine.interrupt(); engine.join();}catch(Exception e){ e.printStackTrace(); }
            // Clearing the reference makes a later stop call skip the join.
            engine = null;
        }
    }

    /**
     * Post Mail message.
     */

    public boolean postMessage(Message message) throws
                                                        EmailException {

        // Posting after stop is rejected with an EmailException rather than a false return, and
        // the message is logged as lost.
        if (!isRunning){
            logger.error(new StringBuffer("Message lost (service is not running) : ")
                        .append(message)
                        .toString());
            throw new EmailException("Email service is stopped.");
        }
        synchronized(fifo){
            // With sizeMax or more messages queued the new one is dropped, the service error
            // becomes EM_LOST and false is returned; e.g. with sizeMax 50 and 50 queued, the 51st
            // is refused. The notify still wakes the sender so the full queue gets drained.
            if (fifo.size() >= sizeMax){
                //   message lost service is overloaded
                service.setError(Email.EM_LOST);
                fifo.notify();
                return false;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("EmailSender:postMessage() : Adding email into queue...");
            }
            try {
                // The queue holds a new Message built from the argument, not the caller's object
                // itself.
                fifo.addElement(new Message(message));
            }
            finally {
                message = null;
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuffer("EmailSender:postMessage() : ")
                                 .append(fifo.size())
                                 .append(" email(s) are present into queue")
                                 .toString());
                    logger.debug("EmailSender:postMessage() : Notifying SenderDelegate thread...");
                }
                // Notifying in finally wakes the sender even if building the new Message throws.
                fifo.notify();
            }
            return true;
        }
    }

//Takes a "Message" message object, posts it to the fifo Vector,
//and removes the oldest object if the fifo is full
     public boolean postAndDelete(Message message) throws
                                                        EmailException {

       // accepted reports whether the fifo had room: it turns false as soon as the fifo is found
       // full, even when the new message is then queued after an eviction.
       boolean accepted=true;
       Message oldest=null;

        if (!isRunning){
            logger.error(new StringBuffer("Message lost (service is not running) : ")
                        .append(message)
                        .toString());
            throw new EmailException("Email service is stopped.");
        }
        synchronized(fifo){
            // Full fifo example: queued indexes 7, 3, 9 and a new index 5 sort to 3, 7, 9; 3 is
            // removed, 5 is added, and false is returned. With a new index 2 nothing is removed
            // and false is returned without queuing it.
            if (fifo.size() >= sizeMax){
                accepted=false;
                service.setError(Email.EM_LOST);
            	try {
            		// The shared fifo is reordered in place while its monitor is held, so element
            		// 0 becomes the lowest index.
            		Collections.sort(fifo,new msgIndexComparator());
            	}
            	catch (Exception e) {
            		// a sort failure does not prevent the removal of the first message
            	}
            	finally {
            		//   get the oldest email in the fifo
            		oldest=(Message)(fifo.elementAt(0));
            		// The comparison is strict: a new message whose index equals the lowest queued
            		// index counts as not newer and is dropped.
            		if ((oldest.getIndex())<(message.getIndex())) {
                		fifo.remove(oldest);
		            	logger.debug("Posting: removed oldest message.");
            		}
            		else {
            			// the new message is not newer than the oldest one: it is dropped
            			return accepted;
            		}
                }
            	if (logger.isDebugEnabled()) {
                    logger.debug("EmailSender:postMessage() : Queue full removing oldest message...");
            	}
            }
            if (logger.isDebugEnabled()) {
                logger.debug("EmailSender:postMessage() : Adding SMS into queue...");
            }
            try {
                // Reached both when there was room and after an eviction, so a full fifo keeps its
                // size instead of growing by one.
                fifo.addElement(new Message(message));
            }
            finally {
                message = null;
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuffer("EmailSender:postMessage() : ")
                                 .append(fifo.size())
                                 .append(" email(s) are present into queue")
                                 .toString());
                    logger.debug("EmailSender:postMessage() : Notifying SenderDelegate thread...");
                }
                // Notifying in finally wakes the sender even if building the new Message throws.
                fifo.notify();
            }
            return accepted;
        }
    }
    /**
    *
    *  Inner Class contains the Email Sending method. This Class manage the fifo of
    *  emails to delete after send ,  it runs as a separate thread.
    *
    */
    private class SenderDelegate implements  Runnable {
        /**
         * Set after any failed send or requeue; the next sendEmails call sleeps waitTime seconds
         * first and then clears it, so requeued messages are not retried at once.
         */
        private boolean waitAfterFailure = false;
        private AbstractService service;

        public SenderDelegate (AbstractService  service) {
            this.service = service;
        }
        /**
         * method called by Thread.start();
         * This method basicly takes the emails from the emails fifo and then sorts them
         * through 2 vectors : one for the emails another for  the SMS
         */
        public void run () {
            // Each turn waits for work, moves the whole fifo into the SMS and email lists under
            // the monitor, then sorts and sends outside it so producers can keep posting during
            // slow SMTP or SMS work.
            while (isRunning){
                try {
                    synchronized(fifo){
                        // if suspended then we should wait until being notified
                        if (isSuspended || (isRunning && fifo.size() == 0)) {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("SenderDelegate:run() : Entering wait()...");
                                }
                                // Waiting in a loop guards against spurious wake-ups: the thread
                                // goes on only once a message is queued or isRunning is cleared.
                                while (isRunning && fifo.isEmpty()) {
                                    // WAIT for new emails from sender
                                    fifo.wait();
                                }
                                if(logger.isDebugEnabled()) {
                                    logger.debug("SenderDelegate:run() : End of wait()!");
                                }
                            }
                            catch (InterruptedException e) {
                                // An interrupt, as sent by stop, is logged and the flags are
                                // checked again below.
                                logger.error("Wait interrupted!",e);
                            }
                        }
                        // A skipped turn goes back to the top of the outer loop, which ends once
                        // isRunning is false.
                        if (!isRunning || isSuspended || fifo.isEmpty()) {
                            continue;
                        }
                        try {
                            Message mail;
                            // Messages are split on isSms; both lists keep fifo order until they
                            // are sorted below.
                            for (int i = 0 ; i < fifo.size(); i++) {
                                mail = (Message)fifo.elementAt(i);
                                if (mail.isSms()) {
                                    smsToSend.addElement(mail);
                                }
                                else {
                                    emailsToSend.addElement(mail);
                                    if (logger.isDebugEnabled())
                                    	logger.debug(new StringBuffer("Logged email indx:")
                                    					.append(mail.getIndex())
                                    					.append(" Msg: ")
                                    					.append(mail.getBodyMessage())
                                    					.toString());
                                }
                            }
                        }
                        finally {
                            ((Email) service).publishStatistics(NB_MAILS_QUEUED_INDEX,
                                                      "Emails queued",
                                                      new StringBuffer().append(emailsToSend.size()).toString());
                            ((Email) service).publishStatistics(NB_SMS_QUEUED_INDEX,
                                                      "SMS queued",
                                                      new StringBuffer().append(smsToSend.size()).toString());
                            // The queued counts are published and the fifo emptied in finally, so
                            // this happens even if splitting throws partway.
                            fifo.removeAllElements();
                        }
                    }
                    // WARNING - the sort is done outside the synchronized block
                    try {
                        // Sorting by ascending getIndex makes lower-index messages go out first;
                        // on a sort error it is logged and sending goes on with the lists as they
                        // are.
                        Collections.sort(emailsToSend,new msgIndexComparator());
                        Collections.sort(smsToSend,new msgIndexComparator());
                    }
                    catch (Exception e) {
                            logger.error(new StringBuffer("Email SORT ERROR: ")
                                         .append(e)
                                         .toString());
                    }
                    finally {
                        // sendEmails runs in finally so a sort failure does not prevent a send
                        // pass.
                        sendEmails();
                    }
                }
                catch (OutOfMemoryError ex) {
                    // An OutOfMemoryError from a pass is reported as a possibly oversized
                    // attachment, a collection is requested and EM_NOT_SENT is set; the loop then
                    // continues.
                    logger.error(new StringBuffer("SenderDelegate  Error ")
                                    .append(ex)
                                    .toString());
                    Runtime.getRuntime().gc();
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              "One or more attached file(s) may be too big.");
                    service.setError(Email.EM_NOT_SENT);
                }
                catch (Throwable t) {
                    // Any other throwable is logged and its message published as the last error
                    // without changing the service error code; the loop continues.
                    logger.error(new StringBuffer("SenderDelegate  Error ")
                                    .append(t)
                                    .toString());
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              t.getMessage());
                }
            }
        }

        /**
         * Sends one pass: every queued SMS over the Jni message connection first, then every
         * queued email over one SMTP connection, then publishes totals. Both lists are emptied
         * before it returns, and messages that failed are put back into the fifo through
         * postAndDelete or postMessage for a later pass of run.
         */
        private void sendEmails()
        {
            int i=0, j=0;
            int emails_total;
            int SMS_total;
            SMTPClient client;
            // Given to toArray for each SMS: an SMS with exactly one recipient is written into
            // this same array, while more recipients make toArray return a new String array.
            String[] recipients = new String[1];
            // Statistics variables
            long nbSent = 0;
            // Progress flags for the email phase; the Exception handler picks its message from the
            // first flag still false, e.g. connected but not logged in reports an authentication
            // error.
            boolean connected_flag = false;
            boolean login_flag = false;
            boolean sending_header_flag = false;
            boolean sending_message_flag = false;
            boolean problem_flag = false;
            // Emails left unhandled in this pass, published at the end as the queued email count.
            int nbRepost = 0;
            long startTimeMillis = 0;
            // Sizes are taken once; producers only touch the fifo, and these lists are read and
            // written only on this thread.
            emails_total = emailsToSend.size();
            SMS_total = smsToSend.size();

            if (logger.isDebugEnabled())
                logger.debug("SenderDelegate:sendEmails() : start of emails sending");

        if (waitAfterFailure){
            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer("SenderDelegate:sendEmails() : waiting for ")
                        .append(waitTime) .append(" seconds...")
                        .toString());
            try {
                // waitTime is in seconds, e.g. 30 sleeps 30000 ms; an interrupt from stop ends the
                // sleep early and the pass goes on.
                Thread.sleep(waitTime*1000);
            }
            catch(InterruptedException ie) {
                logger.info("interrupted",ie);
            }
            waitAfterFailure = false;
        }

        // Timing starts after the failure delay, so the debug time reported at the end leaves out
        // the waitTime sleep.
        startTimeMillis = System.currentTimeMillis();
        if (logger.isInfoEnabled())
            logger.info(new StringBuffer("SenderDelegate:sendEmails() : ")
                        .append(emails_total)
                        .append(" message(s) to send ")
                        .append(SMS_total)
                        .append(" SMS.").toString());

        if (logger.isDebugEnabled())
            logger.debug("SenderDelegate:sendEmails() : create SMTP client...");
        Message m;

        client = new SMTPClient();

        if (logger.isDebugEnabled())
            logger.debug("SenderDelegate:sendEmails() : created !");
        // Each SMTP command and reply is handed to the logger through this listener.
        client.addProtocolCommandListener(new PrintCommandListener(logger));
        if (logger.isDebugEnabled())
            logger.debug("SenderDelegate:sendEmails() : protocol command listener added");


        if(logger.isDebugEnabled())
            logger.debug("SenderDelegate:sendEmails() : SMS sending");
        // The SMS phase runs before any email and even when no email is queued; the message
        // connection is opened once per pass and closed after the loop only when no exception
        // occurred.
        if(SMS_total != 0)
        {
            try
            {
                Jni.getInstance().smsOpenMessageConnection();
                // The loop ends early once stop clears isRunning.
                for(i=0; i<SMS_total && isRunning;i++)
                {
                    if(logger.isDebugEnabled())
                        logger.debug("SenderDelegate:sendEmails() : formatting SMS");
                    m = (Message)smsToSend.elementAt(i);
                    Vector v = m.getRecipients();
                    String msgbody = m.getBodyMessage();
                    if(logger.isDebugEnabled())
                        logger.debug(new StringBuffer("SenderDelegate:sendEmails() : SMS message content : ")
                                        .append(msgbody)
                                        .toString());
                    boolean sent = Jni.getInstance()
                                      .smsSendMessages((String[])v.toArray(recipients),
                                                       msgbody);
                    if(logger.isDebugEnabled())
                        logger.debug(new StringBuffer("SenderDelegate:sendEmails() : SMS Message sent : ")
                                        .append(sent)
                                        .toString());
                    if (sent)
                    {
                        // Both counters grow by the recipient count, not by one: an SMS sent to 3
                        // numbers adds 3.
                        nbSmsSentTotal += v.size(); // += to match EMAIL counts
                        nbSent += v.size();
                        service.setError(Email.EM_NO_ERROR);
                    }
                    else
                    {
                        // postAndDelete returns true when the fifo had room; then EM_NOT_SENT is
                        // set unless the current error code is already at or above it. A false
                        // return, meaning the fifo was full, sets EM_LOST.
                        waitAfterFailure = true;
                        if (postAndDelete((Message)smsToSend.elementAt(i))) {
                            // Even if oldest message deleted we need an error
                            if (service.getError() < Email.EM_NOT_SENT) {
                                service.setError(Email.EM_NOT_SENT);
                            }
                        }
                        else {
                            service.setError(Email.EM_LOST);
                        }
                    }
                }
                Jni.getInstance().smsCloseMessageConnection();
            }
            catch (Exception e)
            {
                try
                {
                    // Any exception in the SMS phase requeues with postMessage every SMS from
                    // index i on; postMessage drops each one once the fifo is full rather than
                    // evicting, and throws once the service is stopped, which ends this loop.
                    waitAfterFailure = true;
                    // repost every SMS not sent yet
                    for (int k = i; k < SMS_total; k++) {
                        if (postMessage((Message)smsToSend.elementAt(k))) {
                            if (service.getError() < Email.EM_NOT_SENT) {
                                service.setError(Email.EM_NOT_SENT);
                            }
                        }
                        else {
                            service.setError(Email.EM_LOST);
                        }
                    }
                }
                catch (EmailException ee)
                {}

                service.setError(Email.EM_NOT_SENT);
                logger.error(new StringBuffer("SMS failed to send : ")
                    .append(e)
                    .toString());
            }
            finally
            {
                // The SMS list is cleared in every case, and SMS_total is reset so the SMS queued
                // count published at the end of the pass reads 0.
                smsToSend.removeAllElements();
                SMS_total = 0;
            }
        }
        if (emails_total != 0)
        {
            // i restarts at 0 here, so from now on it counts emails, and nbRepost only ever uses
            // this count.
            i = 0;
            Jni.getInstance().smtpSetStatus(2);
            try{
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer("SenderDelegate:sendEmails() : connecting to SMTP server (")
                                .append(server).append(")...")
                                .toString());
                    Jni.getInstance().smtpSetServerName(server);
                    // The modem connection is opened before the socket connect, and
                    // semiCloseModemConnection in the final block is called whether or not the
                    // connect succeeds.
                    Jni.getInstance().openModemConnection(server);
                    // A 300000 ms, five-minute, timeout is set before connect so the new
                    // connection uses it.
                    client.setDefaultTimeout(300000);
                    client.connect(InetAddress.getByName(server), SMTP_port);

                // A socket connect whose greeting is not a 2xx reply is turned into an IOException
                // before connected_flag is set, so the handler reports it as a connection error
                // with EM_SERVER_REFUSE.
                if(!SMTPReply.isPositiveCompletion(client.getReplyCode()))
                {
                    // cas ou le serveur ferme la connection apres un "connect"
                    // ex: refus par le serveur smtp en envoi email externe
                    logger.error(new StringBuffer("SenderDelegate:sendEmails() : ")
                                 .append("Error while trying to connect to SMTP server (")
                                 .append(server)
                                 .append("), reply code : ")
                                 .append(client.getReplyCode())
                                 .append(")")
                                 .toString());
                    String strErreur = "SMTP server refused connection.";
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              strErreur);
                    throw new IOException(strErreur);
                }
                connected_flag = true;

                if (logger.isDebugEnabled()) {
                    logger.debug("SenderDelegate:sendEmails() : connected !");
                    logger.debug("SenderDelegate:sendEmails() : authentication...");
                }

                if (authNeeded) {
                    if (logger.isDebugEnabled())
                        logger.debug(new StringBuffer("SenderDelegate:sendEmails() : ")
                                    .append("...with secured login/password (")
                                    .append(authLogin)
                                    .append("/")
                                    .append("********")
                                    .append(")...")
                                    .toString());
                    // A false result from either login call is turned into an IOException below
                    // while connected_flag is true, so the handler reports an authentication
                    // failure.
                    login_flag = client.login(authLogin, authPassword);
                }
                else {
                    login_flag = client.login();
                }

                if(!login_flag)
                {
                    // cas ou le LOGIN n'as pas marche
                    // ex: refus par le serveur smtp en envoi email externe
                   logger.error(new StringBuffer("SenderDelegate:sendEmails() : ")
                                .append("Error while trying to login to SMTP server (")
                                .append(server)
                                .append("), reply code : ")
                                .append(client.getReplyCode())
                                .append(")")
                                .toString());
                    String strErreur = "SMTP server refused client login.";
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              strErreur);
                    throw new IOException(strErreur);
                }
                if (logger.isDebugEnabled())
                    logger.debug("SenderDelegate:sendEmails() : authenticated !");


           // loop on emails to send
            for(i=0; i<emails_total && isRunning; i++)

            {
                // init flags
                sending_header_flag = false;
                // Both flags are reset for every email, so a failure is reported against the stage
                // reached by the current email only.
                sending_message_flag = false;

                if (logger.isDebugEnabled())
                    logger.debug(
                        new StringBuffer(
                            "SenderDelegate:sendEmails() : sending message ").append((i + 1)).append("(/").append(
                            emails_total).
                        append(")").toString());
                // Emails come from the sorted list, so they go out in ascending index order.
                m = (Message) emailsToSend.elementAt(i);


                // preparation du header

                if (logger.isDebugEnabled())
                    logger.debug("SenderDelegate:sendEmails() : sending message header...");

                client.setSender(m.getFrom());

                // j counts the recipients the server accepted; refused ones are only logged at
                // debug level, so a message still goes out when at least one is accepted.
                j = 0;
                Enumeration repEnum = m.getRecipients().elements();
                while (repEnum.hasMoreElements()) {
                    String recipient = (String)repEnum.nextElement();
                    if(!client.addRecipient(recipient)) {
                        // Envoi du mail en échec
                        if (logger.isDebugEnabled())
                            logger.debug(new StringBuffer("Error : Recipient ('")
                                .append(recipient)
                                .append("') unknown by SMTP server ")
                                .append("or mailbox is full ! (reply code : ")
                                .append(client.getReplyCode())
                                .append(")")
                                .toString());
                    }
                    else {
                        j++;
                    }
                }
                // Set once every recipient has been tried, even when none was accepted.
                sending_header_flag = true;
                logger.debug("SenderDelegate:sendEmails() : " +
                    "message header sent !");
                // si aucun recipient
                if(j == 0)
                {
                    // envoi du mail en échec
                    String lsStr = "SMTP server did not authorize any recipients, ";
                    lsStr += "message cannot be sent !";
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              lsStr);
                    // With no accepted recipient the message is neither sent, counted nor
                    // requeued; only the last-error text records it, and the loop moves to the
                    // next email.
                    logger.error(lsStr);
                }
                else {
                    if(logger.isDebugEnabled())
                        logger.debug(
                            new StringBuffer(
                                "SenderDelegate:sendEmails() : ").
                            append(m.toString()).toString());
                    // The whole message text from toString goes out as one data block; a refusal
                    // throws with the header flag set and the message flag clear, so it is
                    // reported as a message-sending error.
                    if(!client.sendShortMessageData(m.toString()))
                        throw new IOException("SMTP server refused message data.");

                    // A failed attachment does not stop the send: the message still counts as
                    // sent, but problem_flag keeps the pass from ending with EM_NO_ERROR.
                    if(m.getAttachementFailed())
                    {
                        problem_flag = true;
                        ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                  "Last Error",
                                                  "Failed to attach file to email.");
                        service.setError(Email.EM_ATCH_FAILED);
                        logger.error(
                            "SenderDelegate:sendEmails() : failed to attach file");
                    }
                    logger.debug(
                        "SenderDelegate:sendEmails() : message sent !");
                    nbSent++;
                    nbEmailsSentTotal++;
                    sending_message_flag = true;
                    // The Jni mail count is raised once per email sent, whatever its recipient
                    // count.
                    Jni.getInstance().smtpIncMailCount();
                }
            }
            //
            // Traitement des differentes exceptions
            //

        }
        catch (java.lang.OutOfMemoryError error) {
        // This handler only reports and requests a collection: it requeues nothing and does not
        // set waitAfterFailure.
        problem_flag = true;
        logger.error("sendEmails() OUT OF MEMORY ");
        ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                  "Last Error",
                                  "One or more attached file(s) may be too big.");
        service.setError(Email.EM_NOT_SENT);
            try{
                Runtime rtime;
                long usedMemory;
                rtime = Runtime.getRuntime();
                rtime.gc();
                // Used memory is total minus free memory after the collection request, logged at
                // debug level.
                usedMemory = rtime.totalMemory() - rtime.freeMemory();
                logger.debug(new StringBuffer("%> Used memory is bytes: ").append(usedMemory).toString());
            }
            catch(Throwable t) {
                logger.error(new StringBuffer("sendEmails() could not gc: ")
                                 .append(t)
                                 .toString());
            }
        }
        catch(NullPointerException npe)
        {
            // A null pointer or other runtime exception requeues from the current email i onward,
            // including the one that failed, and delays the next pass.
            problem_flag = true;
            logger.error("sendEmails() NPE", npe);
            service.setError(Email.EM_NOT_SENT);
            waitAfterFailure = true;
            repostEmails(i, emails_total);
        }
        /**
        * attrape les Runtime exception
        */
        catch(RuntimeException e){
            problem_flag = true;
            logger.error(new StringBuffer("sendEmails() RTE : ")
                            .append(e.getMessage())
                            .toString());
            service.setError(Email.EM_NOT_SENT);
            waitAfterFailure = true;
            repostEmails(i, emails_total);
        }

        catch(Exception e)
        {
            // Checked exceptions are classed by the first progress flag still false: not
            // connected, not logged in, header not done, message not done, or else a generic
            // error; e.g. a refused login gives EM_SERVER_REFUSE and raises the SMTP error count.
            problem_flag = true;
            if(!connected_flag)
            {
                logger.error("SenderDelegate:sendEmails() : " +
                    "Error occurred while connecting to SMTP server " +
                    "(check SMTP server address)", e);
                ((Email) service).publishStatistics(NB_CONNECTION_ERRORS_INDEX,
                                          "Connection Errors",
                                          new StringBuffer().append(++connErrorsCounter).toString());
                ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                          "Last Error",
                                          "Problem occurred while connecting to SMTP server " +
                                          "(check SMTP server address)");
                service.setError(Email.EM_SERVER_REFUSE);
                Jni.getInstance().smtpIncConnectionError();
                service.setError(Email.EM_SERVER_REFUSE);
            }
            else if(!login_flag)
                {
                    logger.error("SenderDelegate:sendEmails() : " +
                        "Error occured while authenticating to SMTP server " +
                        "(check user/password)", e);
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "SMTP Errors",
                                              new StringBuffer().append(++smtpErrorsCounter).toString());
                    ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                              "Last Error",
                                              "Problem occured while authenticating to SMTP server " +
                                              "(check user/password)");
                    service.setError(Email.EM_SERVER_REFUSE);
                    Jni.getInstance().smtpIncMailErrorCount();
                }
                else if(!sending_header_flag)
                    {
                        logger.error("SenderDelegate:sendEmails() : " +
                            "Error occurred while sending header to SMTP server",
                            e);
                        ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                  "SMTP Errors",
                                                  new StringBuffer().append(++smtpErrorsCounter).toString());
                        ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                  "Last Error",
                                                  "Problem occured while sending header to SMTP server " +
                                                  "(retry later)");
                        service.setError(Email.EM_NOT_SENT);
                        Jni.getInstance().smtpIncMailErrorCount();
                    }
                    else if(!sending_message_flag)
                        {
                            logger.error("SenderDelegate:sendEmails() : " +
                                "Error occured while sending message " +
                                "to SMTP server", e);
                            ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                      "SMTP Errors",
                                                      new StringBuffer().append(++smtpErrorsCounter).toString());
                            ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                      "Last Error",
                                                      "Problem occured while sending message " +
                                                      "to SMTP server (retry later)");
                            service.setError(Email.EM_NOT_SENT);
                            Jni.getInstance().smtpIncMailErrorCount();
                        }
                        else{
                            logger.error("SenderDelegate:sendEmails() : " +
                                "Error occured", e);
                            ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                        "SMTP Errors",
                                                        new StringBuffer().append(++smtpErrorsCounter).toString());
                            ((Email) service).publishStatistics(NB_SMTP_ERRORS_INDEX,
                                                        "Last Error",
                                                        "Problem occured while sending message " +
                                                         "to SMTP server (retry later)");
                            service.setError(Email.EM_NOT_SENT);
                            Jni.getInstance().smtpIncMailErrorCount();

                        }

            // Every checked failure delays the next pass and requeues emails from i to the end;
            // e.g. 5 emails failing on the third (i = 2) requeue the emails at positions 2, 3 and
            // 4.
            waitAfterFailure = true;

            if (logger.isDebugEnabled())
            logger.debug(
                    new StringBuffer("SenderDelegate:sendEmails() : ")
                    .append("reposted ")
                    .append((emails_total - i))
                    .append(" mail(s) into email sender queue")
                    .toString());
            repostEmails(i, emails_total);
      }
      finally
      {
            // nbRepost is emails_total minus i: after a full pass i equals emails_total, giving 0,
            // while a connect or login failure leaves i at 0, so every email counts as queued.
            nbRepost = emails_total - i;
            // EM_NO_ERROR is set only when all four flags hold for the last email handled and
            // nothing set problem_flag; if that email had no accepted recipient, the error code is
            // left as it was.
            if(connected_flag && login_flag && sending_header_flag &&
                sending_message_flag && !problem_flag)
                service.setError(Email.EM_NO_ERROR);
            try
            {
                // Logout and disconnect follow only an accepted greeting; semiCloseModemConnection
                // in the inner finally is called in every case.
                if(connected_flag)
                {
                    client.logout();
                    client.disconnect();
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("SenderDelegate:sendEmails() : logout from SMTP server...");
                        logger.debug("SenderDelegate:sendEmails() : disconnected !");
                    }
                    connected_flag = false;
                    login_flag = false;
                }
            }
            catch(IOException ioe)
            {
                logger.error("SenderDelegate:sendEmails() : " +
                    "Error while disconnecting from SMTP server", ioe);
            }
            finally
            {
                Jni.getInstance().semiCloseModemConnection(server);
            }
            // Clearing here leaves the list empty for the next pass whatever happened above;
            // requeued emails now live only in the fifo.
            emailsToSend.removeAllElements();
            m = null;
        }
    }
        ((Email) service).publishStatistics(NB_SMS_SENT_INDEX,
                                  "SMS sent",
                                  new StringBuffer().append(nbSmsSentTotal).toString());
        ((Email) service).publishStatistics(NB_SMS_QUEUED_INDEX,
                                  "SMS queued",
                                  new StringBuffer().append(SMS_total).toString());
        ((Email) service).publishStatistics(NB_MAILS_SENT_INDEX,
                                  "Emails sent",
                                  new StringBuffer().append(nbEmailsSentTotal).toString());
        ((Email) service).publishStatistics(NB_MAILS_QUEUED_INDEX,
                                  "Emails queued",
                                  new StringBuffer().append(nbRepost).toString());
        // Sent counts published above are cumulative across passes, while the queued counts are
        // for this pass only: nbRepost and the SMS_total reset to 0.
        if (logger.isDebugEnabled())
        {
            logger.debug(
                new StringBuffer("SenderDelegate:sendEmails() : ")
                .append("Time spent to send emails : ")
                .append(System.currentTimeMillis() - startTimeMillis)
                .append(" ms")
                .toString());
            logger.debug(
                new StringBuffer("SenderDelegate:sendEmails() : ")
                .append("Emails and SMS sent : ")
                .append(nbSent)
                .toString());
            logger.debug(
                new StringBuffer("SenderDelegate:sendEmails() : ")
                .append("Emails queued : ")  .append(fifo.size())
                .toString());
            logger.debug(
                "SenderDelegate:sendEmails() : end of emails sending");
        }
    }

        /**
         * Reposts into the email sender queue the emails not sent, from the
         * one being sent when the failure occurred.
         */
        private void repostEmails(int first, int emails_total)
        {
            // Each email is requeued with postAndDelete, so when the fifo is full a lower-index
            // queued message is evicted for it; an EmailException, thrown once the service is
            // stopped, is logged and the loop goes on to the next email.
            for(int k = first; k< emails_total; k++)
            {
                try
                {
                    postAndDelete((Message)emailsToSend.elementAt(k));
                }
                catch(EmailException ee)
                {
                    logger.error("SenderDelegate:sendEmails() : " +
                        "Error while trying to put mail(s) " +
                        "into email sender queue", ee);
                }
            }
        }
    }
        /**
         * Orders messages by ascending getIndex and returns -1, 0 or 1 from comparisons rather
         * than a subtraction, e.g. 3 against 7 gives -1; Collections.sort is stable, so equal
         * indexes keep their current order.
         */
        private class msgIndexComparator implements Comparator {
          public int compare( Object a, Object b ) {
            int ae,be;
            int lsRet;

                 ae=((Message)a).getIndex();
                 be=((Message)b).getIndex();
                 if (ae < be)  lsRet = -1;
                 else if (ae > be) lsRet = 1;
                 else lsRet=0;
                 return lsRet;
          }
       }
}
