/*
 * Wraps an in-memory GreenMail SMTP server bound to the host and port from the mail properties, so
 * that mail sent by processes and cases can be read back in tests. The greenMail field is only
 * assigned in setup, so stop and getMessages need setup to have run first; TestMailServerExtension
 * takes care of that order around each test.
 */
package com.customer.work.model;

import com.jalvibex.spring.boot.properties.FlowableMailProperties;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.springframework.stereotype.Component;

/**
 * Used for testing emails from processes and cases
 */
@Component
public class TestMailServer {

	private GreenMail greenMail;
	private final FlowableMailProperties flowableMailProperties;

	public TestMailServer(FlowableMailProperties flowableMailProperties) {
		this.flowableMailProperties = flowableMailProperties;
	}

	/**
	 * Each call creates a new server, so messages received in an earlier test are not carried
	 * over.
	 */
	public void setup() {
		greenMail = new GreenMail(new ServerSetup(flowableMailProperties.getPort(),
				flowableMailProperties.getHost(),
				"smtp"));
		greenMail.start();
	}

	public void stop() {
		greenMail.stop();
	}

	public MimeMessage[] getMessages() {
		return greenMail.getReceivedMessages();
	}
}
