package com.customer.work.model;

import java.util.List;

/**
 * A mail caught by the test mail server: subject, receivers and content, as text and as read.
 */
public class EmailDto {

    private final String subject;
    private final List<String> receiverList;
    private final String contentToString;
    private final Object content;

    public EmailDto(String subject, List<String> receiverList, String contentToString, Object content) {
        this.subject = subject;
        this.receiverList = receiverList;
        this.contentToString = contentToString;
        this.content = content;
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getReceiverList() {
        return receiverList;
    }

    public String getContentToString() {
        return contentToString;
    }

    public Object getContent() {
        return content;
    }
}
