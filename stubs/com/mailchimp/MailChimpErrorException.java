package com.mailchimp;

/**
 * Stand-in for the MailChimp client's error (see MailChimpClient).
 */
public class MailChimpErrorException extends Exception {
    public MailChimpErrorException(String message) {
        super(message);
    }
}
