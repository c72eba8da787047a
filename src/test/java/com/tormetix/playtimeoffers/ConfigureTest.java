package com.tormetix.playtimeoffers;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dev host is mapped to this machine by src/test/resources/hosts (jdk.net.hosts.file). */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    @Test
    public void appNameChoosesServer() {
        // the dev flag stays set once seen, so the live case goes first
        assertEquals("http://m.live.example", Configure.getUrl("PlaytimeOffers"));
        // Only the "-dev" suffix picks the dev server; a leading "dev" stays live.
        assertEquals("http://m.live.example", Configure.getUrl("devPlaytimeOffers"));
        assertEquals("http://mobile.dev.example", Configure.getUrl("PlaytimeOffers-dev"));
    }

    @Test
    public void checkDevTellsWhetherDevServerAnswers() throws Exception {
        try (ServerSocket devServer = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(Configure.checkDev());
        }
        // Once the socket closes, the same check answers false.
        assertFalse(Configure.checkDev());
    }
}
