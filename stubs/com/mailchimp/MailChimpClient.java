package com.mailchimp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mailchimp.domain.Member;

/**
 * Stand-in for the MailChimp client, which no registry serves. It reaches no server: it keeps each
 * list's member addresses for the life of the process and refuses an address already on the list,
 * as MailChimp does.
 */
public class MailChimpClient {
    private static final Map<String, Set<String>> LIST_MEMBERS = new HashMap<>();

    private MailChimpClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Member createListMember(String listId, Member member) throws MailChimpErrorException {
        synchronized (LIST_MEMBERS) {
            Set<String> members = LIST_MEMBERS.computeIfAbsent(listId, id -> new HashSet<>());
            if (!members.add(member.getEmailAddress().toLowerCase(Locale.ROOT))) {
                throw new MailChimpErrorException("Member Exists", member.getEmailAddress() + " is already a list member.");
            }
        }
        return member;
    }

    public static class Builder {
        public Builder withApiBase(String apiBase) {
            return this;
        }

        public Builder withBasicAuthentication(String apiKey) {
            return this;
        }

        public MailChimpClient build() {
            return new MailChimpClient();
        }
    }
}
