package com.mailchimp.domain;

/**
 * Stand-in for the MailChimp client's list member (see com.mailchimp.MailChimpClient).
 */
public class Member {
    private String emailAddress;
    private SubscribeStatus status;
    private EmailType emailType;

    public enum EmailType {
        text
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setStatus(SubscribeStatus status) {
        this.status = status;
    }

    public void setEmailType(EmailType emailType) {
        this.emailType = emailType;
    }
}
