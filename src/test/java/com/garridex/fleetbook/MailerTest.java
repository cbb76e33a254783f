package com.garridex.fleetbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import relay.MailRelay;

/** Mailer.send through the relay stand-in from stubs/. */
public class MailerTest {

    private Path mail;
    private HttpServer relay;

    @Before public void startRelay() throws Exception {
        mail = Files.createTempFile("relay-mail", ".txt");
        Files.delete(mail);
        relay = MailRelay.start(0, mail);
        System.setProperty("garridex.mailRelay", MailRelay.base(relay));
    }

    @After public void stopRelay() throws Exception {
        relay.stop(0);
        System.clearProperty("garridex.mailRelay");
        Files.deleteIfExists(mail);
    }

    @Test public void acceptedMessageIsKeptByTheRelay() throws Exception {
        Mailer.Result r = Mailer.send("fleet+ops@example.com", "T12 · Registration", "T12 Registration is \"due\" today.");
        assertTrue(r.note, r.ok);
        assertTrue(r.note.startsWith("Sent."));
        assertEquals("To: fleet+ops@example.com\nSubject: T12 · Registration\n\nT12 Registration is \"due\" today.\n----\n",
                Files.readString(mail));
    }

    @Test public void refusedMessageCarriesTheRelaysReason() {
        Mailer.Result r = Mailer.send("fleet@example.com", "T12 · Registration", "");
        assertFalse(r.ok);
        assertEquals("The message is empty.", r.note);
        assertFalse(Files.exists(mail));
    }

    @Test public void badAddressIsNotPosted() {
        Mailer.Result r = Mailer.send("fleet at example.com", "T12", "body");
        assertFalse(r.ok);
        assertEquals("That email address doesn't look valid.", r.note);
        assertFalse(Files.exists(mail));
    }

    @Test public void unreachableRelayIsReported() {
        relay.stop(0);
        Mailer.Result r = Mailer.send("fleet@example.com", "T12", "body");
        assertFalse(r.ok);
        assertTrue(r.note.startsWith("Couldn't reach the mail relay"));
    }
}
