package com.zentevo.services.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.oroinc.net.smtp.mail.Message;
import com.zentevo.data.Data;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TFProcess;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.log4j.Category;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the service, each through the service as the process runs it,
 * with GreenMail as the SMTP server on 127.0.0.1.
 */
class EmailServiceTest
{
    /**
     * ServerSetupTest.SMTP listens on port 3025, the PORT given in SERVER, so configured services
     * send to this server.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * Server settings that start every configuration; each test appends EMAIL_NB and the lines of
     * its emails after them.
     */
    private static final String SERVER = """
            SMTP_SERVER_ADDRESS=127.0.0.1
            PORT=3025
            FROM=hmi@localhost
            REPLYTO_ADDRESS=
            QUEUE_SIZE=10
            WAIT_FAILURE=1
            """;

    /**
     * Logger handed to the EmailSender instances that tests build directly.
     */
    private static final Category logger = Category.getInstance(EmailServiceTest.class.getName());

    /** The service under test, stopped after each test. */
    private RecordingEmail service;

    /** An email service that keeps the last value of each statistic. */
    static class RecordingEmail extends Email
    {
        /**
         * Needed because AbstractService is Serializable.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Statistic name to its last value; a Hashtable, so puts from the sender thread and reads
         * from the test thread are synchronized.
         */
        final Hashtable statistics = new Hashtable();

        public void addStatistic(final int index, final String name, final String value)
        {
            // Records first, then calls the parent method so the statistic is still logged as
            // AbstractService does.
            statistics.put(name, value);
            super.addStatistic(index, name, value);
        }
    }

    @AfterEach
    void stopService() throws Exception
    {
        // Null when a test builds its senders on fresh RecordingEmail objects without assigning
        // this field.
        if (service != null)
            service.stop();
    }

    /** The configuration lines of email number n, triggered on a variable. */
    private static String email(final int n, final String trigger, final int type,
            final String subject, final String body)
    {
        // For n = 0 the prefix is "EMAILS.EMAIL0.", which Configurator nests as EMAILS, holding
        // EMAIL0, holding TRIGGER_NAME, TYPE, RECIPIENTS, SUBJECT and BODY, whose entry 0 is the
        // body text.
        final String key = "EMAILS.EMAIL" + n + ".";
        return key + "TRIGGER_NAME=" + trigger + "\n" + key + "TYPE=" + type + "\n" + key
                + "RECIPIENTS=operator@localhost\n" + key + "SUBJECT=" + subject + "\n" + key
                + "BODY.0=" + body + "\n";
    }

    /** Starts the service on the server settings and the given emails. */
    private void start(final String settings) throws Exception
    {
        // Same order as TFProcess.main: configuration, then init, then start; unlike main, no
        // thread runs the service's run method, so the tests rely on start alone.
        final Properties properties = new Properties();
        properties.load(new StringReader(settings));
        service = new RecordingEmail();
        service.setConfigurator(new Configurator(properties));
        service.init();
        service.start();
    }

    private static void publish(final String name, final String value, final int quality)
    {
        // Goes through the same static channel that TFProcess.main publishes on.
        TFProcess.getProcess().getChannel().publish(name, new Data(value, quality));
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to 10 s; the final assertion evaluates the condition again, so
        // a timeout fails the test.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private void waitForStatistic(final String name, final String value) throws InterruptedException
    {
        // value.equals makes a statistic not yet recorded (null) count as not reached.
        waitFor(() -> value.equals(service.statistics.get(name)));
    }

    private void waitForLastError(final String part) throws InterruptedException
    {
        // String.valueOf turns an absent statistic into "null", so contains needs no null check.
        waitFor(() -> String.valueOf(service.statistics.get("Last Error")).contains(part));
    }

    /** The sender threads alive. */
    private static Stream<Thread> senderThreads()
    {
        // Found by name among all live threads of the JVM, since the tests hold no reference to
        // the sender thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Email Sender"));
    }

    private static void waitForARetry() throws InterruptedException
    {
        // A sender thread in TIMED_WAITING is taken to be sleeping before its next try.
        waitFor(() -> senderThreads().anyMatch(thread -> thread.getState() == Thread.State.TIMED_WAITING));
    }

    private static MimeMessage[] received(final int count)
    {
        // Fails unless at least count messages arrive within 10 s, then returns every message
        // received, in order.
        assertTrue(greenMail.waitForIncomingEmail(10000, count));
        return greenMail.getReceivedMessages();
    }

    @Test
    void startSendsOnItsInputAndEndsWithIt(@TempDir final Path folder) throws Exception
    {
        // Runs the real entry point: the configuration goes in a file, and the value lines come
        // through System.in, redirected to a pipe.
        final Path configuration = folder.resolve("email.properties");
        Files.writeString(configuration, SERVER + "EMAIL_NB=1\n"
                + email(0, "START", 1, "Started", "Level {START}"));
        final PipedOutputStream lines = new PipedOutputStream();
        final InputStream standardInput = System.in;
        // Must be set before main starts, since main wraps System.in when it begins reading.
        System.setIn(new PipedInputStream(lines));
        final Thread process = new Thread(() -> {
            try
            {
                TFProcess.main(new String[] { configuration.toString() });
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        try
        {
            process.start();
            // "START 1" is the first value and fires nothing; the empty line has fewer than two
            // tokens and is skipped; "START 2 1" rises from 1 to 2 with quality 1, so the type 1
            // email sends exactly once, with body "Level 2".
            lines.write("START 1\n\nSTART 2 1\n".getBytes());
            lines.flush();
            assertEquals("Level 2", GreenMailUtil.getBody(received(1)[0]).trim());
            // Closing the pipe makes readLine return null, so main leaves its loop and stops the
            // service in its finally block.
            lines.close();
            process.join(10000);
            assertFalse(process.isAlive());
            // After the stop, no sender thread may remain alive.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("Email Sender")));
        }
        finally
        {
            // Restores the input even when an assertion fails, so later tests are not left reading
            // a closed pipe.
            System.setIn(standardInput);
        }
    }

    @Test
    void eachTriggerTypeFiresOnItsConditionOnly() throws Exception
    {
        start(SERVER + "EMAIL_NB=4\n" + email(0, "LEVEL", 0, "Notification", "n")
                + email(1, "LEVEL", 1, "Raising", "r") + email(2, "LEVEL", 2, "Falling", "f")
                + email(3, "LEVEL", 3, "Bad", "b"));
        publish("LEVEL", "3", 0); // bad quality: only Bad
        publish("LEVEL", "5", 1); // first good value: no edge yet
        publish("LEVEL", "7", 1); // Notification and Raising
        publish("LEVEL", "2", 1); // Notification and Falling
        publish("LEVEL", "2", 1); // no change
        publish("LEVEL", "2.5", 1); // Notification and Raising
        publish("LEVEL", "2.5", 1); // no change, fraction kept
        publish("LEVEL", "2.25", 1); // Notification and Falling, above the whole part
        final Hashtable subjects = new Hashtable();
        // Counts messages by subject; the nine expected are 4 Notification, 2 Raising, 2 Falling
        // and 1 Bad, as marked on the publishes above.
        for (MimeMessage message : received(9))
            subjects.merge(message.getSubject(), 1, (a, b) -> (Integer) a + (Integer) b);
        // A 500 ms wait for a tenth message must time out, so no trigger fired more often than
        // counted.
        assertFalse(greenMail.waitForIncomingEmail(500, 10));
        assertEquals(4, subjects.get("Notification"));
        assertEquals(2, subjects.get("Raising"));
        assertEquals(2, subjects.get("Falling"));
        assertEquals(1, subjects.get("Bad"));
    }

    @Test
    void bodyHoldsTheLatestValuesAndMarksTheMissingOnes() throws Exception
    {
        // Type 3 fires on the bad-quality ALARM value; BODY.1 becomes a second body line, joined
        // to the first with CRLF.
        start(SERVER + "EMAIL_NB=1\n" + email(0, "ALARM", 3, "Values",
                "Temperature {TEMP}, pressure {PRESSURE}, level {LEVEL}")
                + "EMAILS.EMAIL0.BODY.1=Temperature again {TEMP}\n");
        // TEMP is published twice so that the body must show the latest value, 21.5; PRESSURE last
        // arrives with quality 0 and LEVEL never arrives, and the test expects both as "####".
        publish("TEMP", "20", 1);
        publish("TEMP", "21.5", 1);
        publish("PRESSURE", "1.2", 1);
        publish("PRESSURE", "1.3", 0);
        publish("ALARM", "1", 0);
        assertEquals("Temperature 21.5, pressure ####, level ####\r\nTemperature again 21.5",
                GreenMailUtil.getBody(received(1)[0]).trim());
    }

    @Test
    void sendsWithAuthenticationAndHtml() throws Exception
    {
        // GreenMail accepts login hmi with password secret for the address hmi@localhost.
        greenMail.setUser("hmi@localhost", "hmi", "secret");
        start(SERVER + "AUTH=1\nAUTH_LOGIN=hmi\nAUTH_PASSWORD=secret\nEMAIL_NB=1\n"
                + email(0, "ALARM", 3, "Oven alarm", "<p>Oven is <b>hot</b></p>")
                + "EMAILS.EMAIL0.RECIPIENTS=operator@localhost,chief@localhost\n");
        publish("ALARM", "1", 0);
        final MimeMessage message = received(1)[0];
        assertEquals("hmi@localhost", message.getFrom()[0].toString());
        assertEquals(2, message.getAllRecipients().length);
        // Both comma-separated recipients are expected in a single To header.
        assertEquals(1, message.getHeader("To").length);
        assertEquals("chief@localhost", message.getAllRecipients()[1].toString());
        assertEquals("Oven alarm", message.getSubject());
        // The HTML body is expected to be sent as text/html.
        assertTrue(message.getContentType().startsWith("text/html"));
        assertEquals("<p>Oven is <b>hot</b></p>", GreenMailUtil.getBody(message).trim());
        // The statistic may be updated after the server has the message, so it is polled rather
        // than read once.
        waitForStatistic("Emails sent", "1");
    }

    @Test
    void refusedLoginIsCountedAndReported() throws Exception
    {
        greenMail.setUser("hmi@localhost", "hmi", "secret");
        // The wrong password makes the login fail; the test expects the error count, the
        // EM_SERVER_REFUSE status and an error message mentioning authenticating.
        start(SERVER + "AUTH=1\nAUTH_LOGIN=hmi\nAUTH_PASSWORD=wrong\nEMAIL_NB=1\n"
                + email(0, "ALARM", 3, "Refused", "r"));
        publish("ALARM", "1", 0);
        waitForLastError("authenticating");
        assertEquals("1", service.statistics.get("SMTP Errors"));
        assertEquals(Email.EM_SERVER_REFUSE, service.getError());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void smsGoesToTheModemNotToTheServer() throws Exception
    {
        final PrintStream standardOutput = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // SMS text is expected on standard output, so it is captured here and restored in the
        // finally block before the assertions.
        System.setOut(new PrintStream(printed, true));
        try
        {
            start(SERVER + "EMAIL_NB=2\n" + email(0, "ALARM", 3, "Mail", "mail")
                    + email(1, "ALARM", 3, "Sms", "Oven alarm {LEVEL}")
                    + "EMAILS.EMAIL1.RECIPIENTS=+33600000001\nEMAILS.EMAIL1.IS_SMS=true\n");
            publish("LEVEL", "7", 1);
            publish("ALARM", "1", 0);
            assertEquals("Mail", received(1)[0].getSubject());
            waitForStatistic("SMS sent", "1");
        }
        finally
        {
            System.setOut(standardOutput);
        }
        // The captured line is the recipient, a colon and the body, with {LEVEL} replaced by the 7
        // published before the alarm.
        assertTrue(printed.toString().contains("+33600000001: Oven alarm 7"));
        // No second message may arrive at the server within 500 ms.
        assertFalse(greenMail.waitForIncomingEmail(500, 2));
    }

    /** Sends an email with the file of the folder attached, and gives its parts as received. */
    private MimeMultipart sendWithAttachment(final Path folder, final String file) throws Exception
    {
        // ATTACHMENT_MEDIA is the folder with a trailing slash and ATTACHMENT_FILE its file name.
        start(SERVER + "EMAIL_NB=1\n" + email(0, "ALARM", 3, "Trend", "See the trend")
                + "EMAILS.EMAIL0.ATTACHMENT=1\nEMAILS.EMAIL0.ATTACHMENT_MEDIA=" + folder
                + "/\nEMAILS.EMAIL0.ATTACHMENT_FILE=" + file + "\n");
        publish("ALARM", "1", 0);
        // Part 0 of the multipart content is the body and part 1 the attachment.
        return (MimeMultipart) received(1)[0].getContent();
    }

    @Test
    void attachesAFileIntact(@TempDir final Path folder) throws Exception
    {
        final byte[] content = new byte[1000];
        // The cast wraps i into bytes, so the 1000 bytes cover all 256 values several times and
        // any text conversion would change them.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        Files.write(folder.resolve("trend.bin"), content);
        final MimeMultipart parts = sendWithAttachment(folder, "trend.bin");
        assertEquals("trend.bin", parts.getBodyPart(1).getFileName());
        assertArrayEquals(content, parts.getBodyPart(1).getInputStream().readAllBytes());
        waitForStatistic("Emails sent", "1");
        assertEquals(Email.EM_NO_ERROR, service.getError());
    }

    @Test
    void attachesATextFileAndClosesIt(@TempDir final Path folder) throws Exception
    {
        final Path file = Files.writeString(folder.resolve("trend.csv"), "time;level\r\n1;2\r\n");
        final MimeMultipart parts = sendWithAttachment(folder, "trend.csv");
        assertEquals("time;level\r\n1;2", ((String) parts.getBodyPart(1).getContent()).trim());
        // On Linux, /proc/self/fd lists this process's open descriptors; none may still point at
        // the attached file once the mail is received.
        for (File handle : new File("/proc/self/fd").listFiles())
            assertFalse(file.toRealPath().toString().equals(handle.getCanonicalPath()));
    }

    @Test
    void missingAttachmentSendsAnErrorReport(@TempDir final Path folder) throws Exception
    {
        // The missing file is expected to be replaced by an error report, while the mail itself is
        // still sent and the status becomes EM_ATCH_FAILED.
        final MimeMultipart parts = sendWithAttachment(folder, "missing.csv");
        assertEquals("attachment_error_report.txt", parts.getBodyPart(1).getFileName());
        waitForStatistic("Emails sent", "1");
        assertEquals(Email.EM_ATCH_FAILED, service.getError());
    }

    @Test
    void unreachableServerIsRetriedUntilItIsUp() throws Exception
    {
        service = new RecordingEmail();
        // Nothing listens on port 3026 until lateServer starts, so the first connection attempt
        // fails.
        final EmailSender sender = new EmailSender(service, logger, "127.0.0.1", 0, "", "", 10, 1,
                3026);
        final Message sms = new Message("hmi@localhost", "", "+33600000001", "Sms", "sms");
        // setType(true) marks the message as an SMS, which is expected to be sent without the
        // server while the email waits.
        sms.setType(true);
        sender.postMessage(sms);
        sender.postMessage(new Message("hmi@localhost", "", "operator@localhost", "Late", "late"));
        final GreenMail lateServer = new GreenMail(new ServerSetup(3026, "127.0.0.1", "smtp"));
        try
        {
            sender.start();
            waitForLastError("connecting");
            assertEquals("1", service.statistics.get("Connection Errors"));
            assertEquals(Email.EM_SERVER_REFUSE, service.getError());
            assertEquals("1", service.statistics.get("SMS sent"));
            // Starting the server only now checks that the queued email is kept and sent by a
            // later retry.
            lateServer.start();
            assertTrue(lateServer.waitForIncomingEmail(10000, 1));
            assertEquals("Late", lateServer.getReceivedMessages()[0].getSubject());
        }
        finally
        {
            sender.stop();
            lateServer.stop();
        }
    }

    @Test
    void runtimeErrorsKeepTheEmailsForARetry() throws Exception
    {
        // AUTH 1 with no login, then a port out of range
        for (EmailSender sender : new EmailSender[] {
                new EmailSender(new RecordingEmail(), logger, "127.0.0.1", 1, null, null, 10, 1, 3025),
                new EmailSender(new RecordingEmail(), logger, "127.0.0.1", 0, "", "", 10, 1, 70000) })
        {
            sender.postMessage(new Message("hmi@localhost", "", "operator@localhost", "Kept", "kept"));
            try
            {
                sender.start();
                // EM_NOT_SENT followed by a waiting sender shows that each failure keeps the email
                // queued for another try, rather than dropping it or ending the thread.
                waitFor(() -> sender.service.getError() == Email.EM_NOT_SENT);
                waitForARetry();
            }
            finally
            {
                sender.stop();
            }
        }
    }

    @Test
    void stopEndsTheSenderWhileItWaitsForARetry() throws Exception
    {
        service = new RecordingEmail();
        // A wait of 2 keeps the sender sleeping long enough for stop to be called during the wait.
        final EmailSender sender = new EmailSender(service, logger, "127.0.0.1", 0, "", "", 10, 2,
                3026);
        sender.postMessage(new Message("hmi@localhost", "", "operator@localhost", "Late", "late"));
        sender.start();
        waitForARetry();
        sender.stop();
        // Checked right after stop returns, so stop has to end the sleeping thread before
        // returning.
        assertEquals(0, senderThreads().count());
    }

    /**
     * Serves SMTP sessions on the socket, refusing the message data of the
     * first one, until a message is accepted.
     */
    private static void serveRefusingOnce(final ServerSocket socket, final Vector accepted)
    {
        // Minimal SMTP server: it greets with 220, answers 250 to each command and 354 to DATA,
        // and reads the message up to the lone "." line. It answers 554 to the data of session 0
        // and 250 to later sessions, whose data it records. New sessions are accepted until one is
        // recorded, and an IOException, such as from the closed socket, ends the thread.
        new Thread(() -> {
            for (int session = 0; accepted.isEmpty(); session++)
                try (Socket client = socket.accept())
                {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(client
                            .getInputStream()));
                    final PrintStream out = new PrintStream(client.getOutputStream(), true);
                    out.print("220 ready\r\n");
                    // Loops until the client sends QUIT, then says goodbye and closes the
                    // connection through try-with-resources.
                    for (String line = in.readLine(); !line.startsWith("QUIT"); line = in.readLine())
                    {
                        if (!line.startsWith("DATA"))
                        {
                            out.print("250 OK\r\n");
                            continue;
                        }
                        out.print("354 go on\r\n");
                        final StringBuffer data = new StringBuffer();
                        for (line = in.readLine(); !line.equals("."); line = in.readLine())
                            data.append(line).append("\n");
                        // Recorded before the 250 reply, so the waiting test sees the data as soon
                        // as the sender is told it was accepted.
                        if (session > 0)
                            accepted.addElement(data.toString());
                        out.print(session == 0 ? "554 refused\r\n" : "250 OK\r\n");
                    }
                    out.print("221 bye\r\n");
                }
                catch (IOException e)
                {
                    return;
                }
        }).start();
    }

    @Test
    void refusedMessageDataIsSentAgain() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            final Vector accepted = new Vector();
            serveRefusingOnce(socket, accepted);
            service = new RecordingEmail();
            final EmailSender sender = new EmailSender(service, logger, "127.0.0.1", 0, "", "", 10,
                    1, socket.getLocalPort());
            sender.postMessage(new Message("hmi@localhost", "", "operator@localhost", "Refused once",
                    "body"));
            try
            {
                sender.start();
                waitFor(() -> !accepted.isEmpty());
                // The accepted data holds the message headers, so the resent message is identified
                // by its Subject line.
                assertTrue(((String) accepted.elementAt(0)).contains("Subject: Refused once"));
            }
            finally
            {
                sender.stop();
            }
        }
    }

    @Test
    void fullQueueDropsTheOldestAndRefusesNewPosts() throws Exception
    {
        service = new RecordingEmail();
        // Queue of 2, filled before the sender starts, so nothing leaves it during the posts.
        final EmailSender sender = new EmailSender(service, logger, "127.0.0.1", 0, "", "", 2, 1,
                3025);
        // The third postAndDelete finds the queue full, so Message 1, the oldest, is dropped and
        // the status becomes EM_LOST.
        for (int i = 1; i <= 3; i++)
            sender.postAndDelete(new Message("hmi@localhost", "", "operator@localhost", "Message "
                    + i, "body"));
        assertEquals(Email.EM_LOST, service.getError());
        // A plain postMessage on the full queue is expected to return false and leave the queue
        // unchanged.
        assertFalse(sender.postMessage(new Message("hmi@localhost", "", "operator@localhost",
                "Refused", "body")));
        try
        {
            sender.start();
            // Only Message 2 and Message 3 arrive, in the order they were posted.
            final MimeMessage[] messages = received(2);
            assertEquals("Message 2", messages[0].getSubject());
            assertEquals("Message 3", messages[1].getSubject());
            assertFalse(greenMail.waitForIncomingEmail(500, 3));
        }
        finally
        {
            sender.stop();
        }
    }
}
