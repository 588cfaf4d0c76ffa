package com.valdanix.netty.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 001's ClientServiceTest runs here too; this checks that it runs 002's classes, not 001's.
 */
class OwnClassesTest {

    @Test
    void clientClassesComeFromThisPart() {
        for (Class<?> type : new Class<?>[] { ClientService.class, SimpleClient.class, SimpleClientHandler.class }) {
            // This is where the class was loaded from, so 002's own build output must come before
            // 001's on the class path.
            String location = type.getProtectionDomain().getCodeSource().getLocation().toString();
            assertTrue(location.contains("002_client/target/classes"), location);
        }
    }
}
