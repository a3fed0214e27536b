package com.zentevo.services.email;

/** Definition of constant Strings for the parsing of the configuration file */
public interface IEmailTags
{
    /** Constant which represents the smtp server address */
    String SMTP_SERVER_ADDRESS = "SMTP_SERVER_ADDRESS";

    /** Constant which represents the port used by the smtp server */
    String PORT = "PORT";

    /** Constant which represents the end time before the failure */
    String WAIT_FAILURE = "WAIT_FAILURE";

    /** Constant which represents the reply to */
    String REPLYTO_ADDRESS = "REPLYTO_ADDRESS";

    /** Constant which represents the size of the queue */
    String QUEUE_SIZE = "QUEUE_SIZE";

    /** Constant which represents the status */
    String STATUS = "status";

    /** Constant which represents the general send address */
    String FROM = "FROM";

    /** Constant which represents the number of emails */
    String EMAIL_NB = "EMAIL_NB";

    /** Constant which represents the key prefix of each email */
    String EMAIL = "EMAIL";

    /** Constant which represents the emails */
    String EMAILS = "EMAILS";

    /** Constant which represents the name of an email */
    String NAME = "NAME";

    /** Constant which represents the name of the trigger variable */
    String TRIGGER_NAME = "TRIGGER_NAME";

    /** Constant which represents the number associated to a trigger type */
    String TRIGGER_TYPE = "TYPE";

    /** Constant which represents the recipents */
    String RECIPIENTS = "RECIPIENTS";

    /** Constant which represents the subject of the email */
    String SUBJECT = "SUBJECT";

    /** Constant which represents an array of lines of the body */
    String BODY = "BODY";

    /** Constant which represents the line number in the array */
    String LINE = "LINE";

    /** Constant which represents the type of authentication */
    String AUTH = "AUTH";

    /** Constant which represents the login for the authentication */
    String AUTH_LOGIN = "AUTH_LOGIN";

    /** Constant which represents the password for the authentication */
    String AUTH_PASSWORD = "AUTH_PASSWORD";

    /** Constant which represents whether an attachment is added */
    String ATTACHMENT = "ATTACHMENT";

    /** Constant which represents the name of the attachment media */
    String ATTACHMENT_MEDIA = "ATTACHMENT_MEDIA";

    /** Constant which represents the name of the attachment file */
    String ATTACHMENT_FILE = "ATTACHMENT_FILE";

    /** Constant which represents whether it is a sms or not */
    String IS_SMS = "IS_SMS";

}
