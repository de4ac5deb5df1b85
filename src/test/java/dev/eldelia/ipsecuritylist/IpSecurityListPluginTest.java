/*
 * End-to-end tests of the plug-in, each started through TestServer on its own temporary folder.
 * Settings go into config.yml before start or through reload, then the test drives logins, pings
 * and command lines and checks kick messages, console lines, the saved config and files in the
 * data folder. The audit test closes the server by hand, because it reads attempts.log only after
 * stop. The webhook test runs a local HTTPS server with a keytool-made certificate whose context
 * becomes the JVM default.
 */
package dev.eldelia.ipsecuritylist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * One test per job, through the plug-in as the stand-in server loads and enables it.
 */
class IpSecurityListPluginTest {
    /**
     * Lower case with hyphens, the exact form the test expects uuid-whitelist.uuids to hold after
     * a uuid add command.
     */
    private static final String UUID_TEXT = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    /**
     * JUnit gives each test method a fresh folder, so a config.yml written by one test is never
     * seen by another.
     */
    @TempDir
    Path folder;

    @Test
    void firstStartWritesDefaultConfigAndWarnsAboutOfflineUuids() throws Exception {
        // Written before start because the offline-UUID warning checked after the reload depends
        // on online-mode being false.
        Files.writeString(folder.resolve("server.properties"), "online-mode=false\n");
        // No settings are passed, so config.yml does not exist yet and the plug-in's first start
        // has to write it.
        try (TestServer test = TestServer.start(folder)) {
            try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
                // The text must match exactly, so the first start must leave the bundled file as
                // it is, comments and key order included.
                assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8),
                        Files.readString(test.dataFolder.toPath().resolve("config.yml")));
            }
            // The bundled defaults have an empty allowlist, so start-up already logs this warning.
            assertTrue(test.logs.contains("allowlist is empty; all non-temporary connections will be denied."));

            // Switching to REQUIRE_LISTED puts the UUID list into use, which together with
            // online-mode=false brings the spoofing warning.
            test.reload("uuid-whitelist.mode", "REQUIRE_LISTED");
            assertTrue(test.logs.contains("UUID whitelist is enabled while online-mode=false. Offline UUIDs can be spoofed."));
        }
    }

    @Test
    void loginGateAdmitsListedAddressesAndKicksOthersWithFilledMessage() throws Exception {
        try (TestServer test = TestServer.start(folder,
                "allowlist", List.of("10.0.0.0/8", "192.0.2.7"),
                "proxy.trusted-proxies", List.of("10.9.9.9"),
                "messages.not-allowed", "&cNo entry for {player} from {ip} ({reason})")) {
            assertTrue(test.allowed("10.1.2.3"));
            assertTrue(test.allowed("192.0.2.7"));
            // '&c' becomes the section-sign colour code and each placeholder is filled: the player
            // name, the client address, and the decision type as reason.
            assertEquals("\u00A7cNo entry for Steve from 192.0.2.8 (DENIED_NOT_LISTED)", test.login("192.0.2.8").getKickMessage());
            assertEquals("\u00A7cProxy address denied.", test.login("10.9.9.9").getKickMessage());

            // One unparsable entry makes the config unhealthy; with the bundled fail-closed
            // setting, even addresses in the still-valid range are refused.
            test.reload("allowlist", List.of("10.0.0.0/8", "not-an-ip"), "panic-mode.admin-ips", List.of("192.0.2.1"));
            assertEquals("\u00A7cConfiguration error.", test.login("10.1.2.3").getKickMessage());
            // A panic-mode admin address is still admitted while the config is unhealthy.
            assertTrue(test.allowed("192.0.2.1"));
        }
    }

    @Test
    void repeatedRefusedLoginsAreRateLimitedWithCooldown() throws Exception {
        // With max-attempts 2 the third refused login from one address is rate-limited; the 90
        // seconds filled into {cooldown} come from the bundled defaults.
        try (TestServer test = TestServer.start(folder,
                "rate-limit.max-attempts", 2, "messages.rate-limited", "Wait {cooldown}s")) {
            // Refused because the default allowlist is empty, and so counted toward the limit.
            test.login("192.0.2.8");
            test.login("192.0.2.8");
            assertEquals("Wait 90s", test.login("192.0.2.8").getKickMessage());
        }
    }

    @Test
    void auditLogPrintsBlocksAndStopFlushesEachAttemptToFile() throws Exception {
        // Not in try-with-resources, because attempts.log and the console lines are read after
        // close.
        TestServer test = TestServer.start(folder, "allowlist", List.of("10.0.0.0/8"));
        test.login("192.0.2.8");
        test.login("10.1.2.3");
        // Stopping the server writes out the recorded attempts, so the file holds both lines only
        // after this.
        test.close();

        // Only the refused login prints a bracketed console line. The uuid is null because
        // login(ip) passes none, and a not-listed refusal has an empty match and cooldown 0.
        assertEquals(List.of("[BLOCK] player=Steve uuid=null ip=192.0.2.8 decision=DENIED_NOT_LISTED matched= cooldown=0"),
                test.logs.stream().filter(line -> line.startsWith("[")).toList());
        // One JSON object per line in login order; the admitted line also names the allowlist
        // entry it matched.
        List<String> lines = Files.readAllLines(test.dataFolder.toPath().resolve("attempts.log"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("\"ip\":\"192.0.2.8\",\"decision\":\"DENIED_NOT_LISTED\",\"allowed\":false"));
        assertTrue(lines.get(1).contains("\"decision\":\"ALLOWED\",\"allowed\":true,\"matched\":\"10.0.0.0/8\""));
    }

    @Test
    void blockedLoginPostsOneEmbedToDiscordWebhook() throws Exception {
        // The same context serves the webhook and becomes the JVM-wide default, so the plug-in's
        // HTTPS client accepts the self-signed certificate.
        SSLContext tls = selfSignedContext();
        SSLContext.setDefault(tls);
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpsServer webhook = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webhook.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The handler completes the future with method and body so the test can wait for the post,
        // then answers 204 with length -1, meaning no response body.
        CompletableFuture<String> received = new CompletableFuture<>();
        webhook.createContext("/hook", exchange -> {
            received.complete(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        // The URL uses the loopback IP literal, which the certificate's subject alternative names
        // cover.
        String url = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + webhook.getAddress().getPort() + "/hook";
        try (TestServer test = TestServer.start(folder, "discord.enabled", true, "discord.webhook-url", url)) {
            test.login("192.0.2.8");
            // Waits up to ten seconds for the post; a TimeoutException fails the test.
            String request = received.get(10, TimeUnit.SECONDS);
            // Checked as a literal prefix and one literal field, so the JSON key order of the
            // payload is fixed by this test.
            assertTrue(request.startsWith("POST {\"username\":\"IPSecurityList\",\"embeds\":[{\"title\":\"Blocked Minecraft login\""));
            assertTrue(request.contains("{\"name\":\"IP\",\"value\":\"192.0.2.8\",\"inline\":true}"));
        } finally {
            // Stopped even when the assertions fail, so the port is released.
            webhook.stop(0);
        }
    }

    @Test
    void pingShowsTheMotdOfTheAddressState() throws Exception {
        try (TestServer test = TestServer.start(folder, "allowlist", List.of("10.0.0.0/8"),
                "motd.allowed", "allowed", "motd.denied", "denied", "motd.panic", "panic")) {
            assertEquals("allowed", test.ping("10.1.2.3"));
            assertEquals("denied", test.ping("192.0.2.8"));
            test.run("ipsecurity panic on");
            // Once panic mode is on, an allowlisted address gets the panic text.
            assertEquals("panic", test.ping("10.1.2.3"));
        }
    }

    @Test
    void commandsSaveEachChangeAndApplyItToTheNextLogin() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // A first argument of "te" completes to the three temporary-allow subcommands, in this
            // order.
            assertEquals(List.of("tempadd", "tempremove", "templist"), test.plugin.getCommand("ipsecurity")
                    .tabComplete(StandInServer.CONSOLE, "ipsecurity", new String[] {"te"}));
            // help sends twelve lines; adding or removing a subcommand line changes this count.
            assertEquals(12, test.run("ipsecurity help").size());

            assertEquals(List.of("[IPSec] Added allowlist entry: 10.0.0.0/8"), test.run("/ipsecurity add 10.0.0.1/8"));
            assertEquals(List.of("10.0.0.0/8"), test.config().getStringList("allowlist"));
            assertTrue(test.allowed("10.1.2.3"));
            // Removal by the canonical form takes effect on the next login without a reload.
            test.run("ipsecurity remove 10.0.0.0/8");
            assertFalse(test.allowed("10.1.2.3"));

            // 1h is the duration, guest the comment, and the sender's name admin is saved as
            // created-by.
            test.run("ipsecurity tempadd 192.0.2.8 1h guest");
            Map<?, ?> entry = test.config().getMapList("temporary-allow.entries").get(0);
            assertEquals(List.of("192.0.2.8", "admin", "guest"), List.of(entry.get("address"), entry.get("created-by"), entry.get("comment")));
            assertTrue(test.allowed("192.0.2.8"));
            // Index 1 skips the header line that templist sends first.
            assertTrue(test.run("ipsecurity templist").get(1).startsWith("[IPSec] - 192.0.2.8 expires="));
            test.run("ipsecurity tempremove 192.0.2.8");
            assertFalse(test.allowed("192.0.2.8"));

            test.run("ipsecurity add 192.0.2.0/24");
            test.run("ipsecurity uuid add " + UUID_TEXT);
            // The UUID saved by the command is still in config.yml, so the reload keeps it.
            test.reload("uuid-whitelist.mode", "REQUIRE_LISTED");
            assertEquals(List.of(UUID_TEXT), test.config().getStringList("uuid-whitelist.uuids"));
            // An empty kick message means the login was not refused.
            assertTrue(test.login("192.0.2.9", UUID.fromString(UUID_TEXT)).getKickMessage().isEmpty());
            test.run("ipsecurity uuid remove " + UUID_TEXT);
            assertEquals("\u00A7cUUID denied.", test.login("192.0.2.9", UUID.fromString(UUID_TEXT)).getKickMessage());
            // An empty list still reports page 1 of 1.
            assertEquals("[IPSec] UUID whitelist (page 1/1, total 0)", test.run("ipsecurity uuid list").get(0));

            test.run("ipsecurity panic on");
            assertTrue(test.config().getBoolean("panic-mode.enabled", false));
            assertEquals(List.of("[IPSec] Panic mode: true"), test.run("ipsecurity panic status"));
            test.run("ipsecurity panic off");
            test.run("ipsecurity debug on");
            assertTrue(test.config().getBoolean("debug.enabled", false));

            assertTrue(test.run("ipsecurity stats").contains("[IPSec] Blocked: 3"));
            // Per-address stats report the last decision seen for that IP, here the UUID refusal.
            assertTrue(test.run("ipsecurity stats 192.0.2.9").contains("[IPSec] Last reason: DENIED_UUID"));
            test.run("ipsecurity stats reset");
            assertTrue(test.run("ipsecurity stats").contains("[IPSec] Total attempts: 0"));

            // Bad arguments are answered with a single error or usage line.
            assertEquals(List.of("[IPSec] Expected on or off."), test.run("ipsecurity panic maybe"));
            assertEquals(List.of("[IPSec] Usage: /ipsecurity add <ip|cidr>"), test.run("ipsecurity add"));
            // The sender holds only ipsecurity.command.list, so the add subcommand's own
            // permission check refuses it.
            assertEquals(List.of("[IPSec] You do not have permission: ipsecurity.command.add"),
                    test.run("ipsecurity add 10.0.0.1", "ipsecurity.command.list"));
        }
    }

    @Test
    void maintenanceRemovesExpiredTemporaryAllowFromConfig() throws Exception {
        // Five seconds is the lowest interval the config accepts, so the one-second entry expires
        // long before a sweep removes it.
        try (TestServer test = TestServer.start(folder, "maintenance.interval-seconds", 5)) {
            test.run("ipsecurity tempadd 192.0.2.8 1s");
            assertEquals(1, test.config().getMapList("temporary-allow.entries").size());
            // Polls the saved file for up to fifteen seconds, three sweep intervals, instead of
            // sleeping a fixed time.
            long deadline = System.currentTimeMillis() + 15_000;
            while (!test.config().getMapList("temporary-allow.entries").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            // Checked again after the loop so that a timeout fails with the remaining entries
            // shown.
            assertEquals(List.of(), test.config().getMapList("temporary-allow.entries"));
        }
    }

    /**
     * A key and certificate made with the JDK's keytool for the loopback address, trusted by the
     * same context.
     */
    private SSLContext selfSignedContext() throws Exception {
        Path store = folder.resolve("webhook.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "webhook", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,ip:::1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // A non-zero keytool exit fails the test before the store is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store also serves as trust store, so this context trusts the certificate it
        // presents.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null source of randomness lets JSSE use its default SecureRandom.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
