package com.mailchimp.domain;

/**
 * Stand-in for the MailChimp client's member status (see com.mailchimp.MailChimpClient).
 */
public enum SubscribeStatus {
    subscribed
}
