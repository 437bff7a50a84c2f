package com.mailchimp;

/**
 * Stand-in for the MailChimp client's error (see MailChimpClient): the title names the kind of
 * error, as the API's error responses do.
 */
public class MailChimpErrorException extends Exception {
    private final String title;

    public MailChimpErrorException(String title, String detail) {
        super(title + ": " + detail);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
