package com.zentevo.framework;

import com.zentevo.data.Data;
import com.zentevo.orb.space.Channel;
import com.zentevo.services.email.Email;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The process that holds the channel and runs the email service.
 */
public class TFProcess
{
    /** The one process. */
    private static final TFProcess process = new TFProcess();

    /** The channel of the variables. */
    private final Channel channel = new Channel();

    /**
     * @return The one process.
     */
    public static TFProcess getProcess()
    {
        return process;
    }

    /**
     * @return The channel of the variables.
     */
    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Starts the email service on the configuration file named by the first
     * argument, publishes each line <code>NAME VALUE [QUALITY]</code> of the
     * standard input on the channel (quality 1 unless given, 0 is bad), and
     * stops the service at the end of the input.
     * 
     * @param args
     *            The name of the configuration file.
     */
    public static void main(final String[] args) throws Exception
    {
        final Properties properties = new Properties();
        // The configuration file name is the only argument; without it, args[0] throws.
        final FileInputStream file = new FileInputStream(args[0]);
        properties.load(file);
        file.close();

        final Email service = new Email();
        // The configuration must be set before init, and init must run before start.
        service.setConfigurator(new Configurator(properties));
        service.init();
        service.start();
        final Thread runner = new Thread(service, "Email");
        // Daemon, so this thread alone does not keep the process alive once main returns.
        runner.setDaemon(true);
        runner.start();

        try
        {
            final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = input.readLine()) != null)
            {
                final StringTokenizer tokens = new StringTokenizer(line);
                // Blank lines and one-word lines are skipped; words after the third are ignored.
                if (tokens.countTokens() < 2)
                    continue;
                final String name = tokens.nextToken();
                final String value = tokens.nextToken();
                // A quality that is not a number throws, which ends the loop and still stops the
                // service.
                final int quality = tokens.hasMoreTokens() ? Integer.parseInt(tokens.nextToken()) : 1;
                process.channel.publish(name, new Data(value, quality));
            }
        }
        finally
        {
            service.stop();
        }
    }
}
