/*
 * Tests MongoDBLogger against an in-memory MongoDB server that is started before and shut down
 * after each test, so no stored logs carry over between tests. Entries are pooled and reach the
 * database on flush(true), flush(), a batch-size overflow, the flush period or close. Assertions
 * read directly after flush(true); after the other triggers they poll through await, since the
 * write may not have happened when the call returns.
 */
package de.ei.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MongoDBLoggerTest {

    /**
     * The part after the '@' becomes the sysId of the stored log, here "song"; the write helper
     * uses this org for every entry.
     */
    private static final String ORG = "1234@song";

    private MongoServer server;
    private String uri;

    @Before
    public void startServer() {
        server = new MongoServer(new MemoryBackend());
        // The server's connection string names no database, so "/logs" is appended; create rejects
        // a URI without one, as the test below shows.
        uri = server.bindAndGetConnectionString() + "/logs";
    }

    @After
    public void stopServer() {
        // Shutting down drops the in-memory data, so each test starts with an empty collection.
        server.shutdownNow();
    }

    /**
     * Only extDocId, taId and message vary; org, type "type", level INFO and SEND are fixed.
     */
    private void write(MongoDBLogger logger, String extDocId, String taId, String message) {
        logger.writeLogEntry(ORG, extDocId, taId, "type", "INFO", message, Direction.SEND);
    }

    /**
     * Reads once at once, then every 50 ms until the value is non-null or 10 seconds pass; on
     * timeout it returns null, so the caller's assertion or dereference fails.
     */
    private static <T> T await(Supplier<T> read) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        T value = read.get();
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            value = read.get();
        }
        return value;
    }

    @Test
    public void createConnectsToTheDatabaseOfTheUri() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", null, "first");
        logger.flush(true);
        // The direct read relies on flush(true) having written the pool before returning.
        assertNotNull(logger.getLogByExtDocId("doc-1"));
        logger.close();
    }

    @Test
    public void createRejectsMissingArguments() {
        assertThrows(IllegalArgumentException.class, () -> MongoDBLogger.create(null, "log"));
        assertThrows(IllegalArgumentException.class, () -> MongoDBLogger.create(uri, null));
        // The third case passes a URI with no database name.
        assertThrows(IllegalArgumentException.class,
                () -> MongoDBLogger.create(server.bindAndGetConnectionString(), "log"));
    }

    @Test
    public void writeLogEntryPoolsEntriesOfOneDocument() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", "ta-1", "first");
        // The null taId keeps "ta-1" from the first entry, and the log's lastUpdate becomes this
        // entry's timestamp.
        logger.writeLogEntry(ORG, "doc-1", null, "type", "WARN", "second", Direction.RECEIVE, Map.of("size", 2));
        logger.flush(true);

        Log log = logger.getLogByExtDocId("doc-1");
        assertEquals(ORG, log.getExtOrgDocId());
        assertEquals("type", log.getType());
        assertEquals("ta-1", log.getTaId());
        assertEquals(2, log.getLogEntries().size());
        LogEntry second = log.getLogEntries().get(1);
        assertEquals("WARN", second.getLevel());
        assertEquals("second", second.getMessage());
        assertEquals(Direction.RECEIVE, second.getDirection());
        assertEquals(Map.of("size", 2), second.getAttributes());
        assertEquals(second.getTimestamp(), log.getLastUpdate());
        logger.close();
    }

    @Test
    public void writeLogEntryFlushesWhenThePoolExceedsTheBatchSize() throws InterruptedException {
        // Batch size 2 with a large period, so within the test only a pool overflow can flush.
        MongoDBLogger logger = MongoDBLogger.create(uri, "log", 2, 3600);
        write(logger, "doc-1", null, "first");
        write(logger, "doc-2", null, "second");
        // Two pooled entries are at the batch size, not over it, so nothing is stored yet.
        assertNull(logger.getLogByExtDocId("doc-1"));
        // The third entry makes the pool exceed 2 and starts a flush; doc-1 then holds first and
        // third, hence 2 entries.
        write(logger, "doc-1", null, "third");

        assertEquals(2, await(() -> logger.getLogByExtDocId("doc-1")).getLogEntries().size());
        assertNotNull(await(() -> logger.getLogByExtDocId("doc-2")));
        logger.close();
    }

    @Test
    public void writeLogEntryDropsInvalidFields() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        // Each call has one empty, "-" or null field, and every such entry is dropped; "-" counts
        // as missing for both ids.
        logger.writeLogEntry("", "doc-1", null, "type", "INFO", "message", Direction.SEND);
        logger.writeLogEntry("-", "doc-1", null, "type", "INFO", "message", Direction.SEND);
        logger.writeLogEntry(ORG, "", null, "type", "INFO", "message", Direction.SEND);
        logger.writeLogEntry(ORG, "-", null, "type", "INFO", "message", Direction.SEND);
        logger.writeLogEntry(ORG, "doc-1", null, "", "INFO", "message", Direction.SEND);
        logger.writeLogEntry(ORG, "doc-1", null, "type", "", "message", Direction.SEND);
        logger.writeLogEntry(ORG, "doc-1", null, "type", "INFO", "", Direction.SEND);
        logger.writeLogEntry(ORG, "doc-1", null, "type", "INFO", "message", null);
        logger.flush(true);

        assertNull(logger.getLogByExtDocId("doc-1"));
        assertNull(logger.getLogByExtDocId("-"));
        // An org with no stored logs yields an empty list, not null.
        assertTrue(logger.getLogByExtOrgDocId(ORG).isEmpty());
        logger.close();
    }

    @Test
    public void sysIdIsThePartAfterTheAt() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", null, "first");
        // "1234" has no '@', so the stored sysId is null; Direction.NONE is still accepted.
        logger.writeLogEntry("1234", "doc-2", null, "type", "INFO", "first", Direction.NONE);
        logger.flush(true);

        assertEquals("song", logger.getLogByExtDocId("doc-1").getSysId());
        assertNull(logger.getLogByExtDocId("doc-2").getSysId());
        logger.close();
    }

    @Test
    public void flushAppendsToTheStoredLog() throws InterruptedException {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", null, "first");
        logger.flush(true);
        write(logger, "doc-1", null, "second");
        logger.flush();

        // The supplier returns null until the stored log has two entries, turning the size check
        // into await's stop condition, because flush() without argument may finish later.
        Log log = await(() -> {
            Log stored = logger.getLogByExtDocId("doc-1");
            return stored.getLogEntries().size() == 2 ? stored : null;
        });
        assertEquals("second", log.getLogEntries().get(1).getMessage());
        logger.close();
    }

    @Test
    public void emptyTaIdKeepsTheStoredTaId() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", "ta-1", "first");
        logger.flush(true);
        // An empty taId keeps the stored "ta-1"; a non-empty one such as "ta-2" replaces it.
        write(logger, "doc-1", "", "second");
        logger.flush(true);
        assertEquals("ta-1", logger.getLogByExtDocId("doc-1").getTaId());

        write(logger, "doc-1", "ta-2", "third");
        logger.flush(true);
        assertEquals("ta-2", logger.getLogByExtDocId("doc-1").getTaId());
        logger.close();
    }

    @Test
    public void flushesEveryFlushPeriod() throws InterruptedException {
        // Batch size 100 is never reached by one entry, so only the period can write it.
        MongoDBLogger logger = MongoDBLogger.create(uri, "log", 100, 1);
        write(logger, "doc-1", null, "first");

        assertNotNull(await(() -> logger.getLogByExtDocId("doc-1")));
        logger.close();
    }

    @Test
    public void getLogByExtOrgDocIdReadsAllLogsWithTheirEntries() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", null, "first");
        write(logger, "doc-1", null, "second");
        write(logger, "doc-2", null, "third");
        // Same sysId but another org, so it is excluded: 2 logs remain, with 2 + 1 = 3 entries.
        logger.writeLogEntry("5678@song", "doc-3", null, "type", "INFO", "other", Direction.SEND);
        logger.flush(true);

        List<Log> logs = logger.getLogByExtOrgDocId(ORG);
        assertEquals(2, logs.size());
        assertEquals(3, logs.stream().mapToInt(log -> log.getLogEntries().size()).sum());
        logger.close();
    }

    @Test
    public void gettersRejectEmptyIds() {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        // Both getters throw IllegalArgumentException for null and "" instead of returning null or
        // an empty list.
        assertThrows(IllegalArgumentException.class, () -> logger.getLogByExtDocId(""));
        assertThrows(IllegalArgumentException.class, () -> logger.getLogByExtDocId(null));
        assertThrows(IllegalArgumentException.class, () -> logger.getLogByExtOrgDocId(""));
        assertThrows(IllegalArgumentException.class, () -> logger.getLogByExtOrgDocId(null));
        logger.close();
    }

    @Test
    public void closeWritesThePool() throws InterruptedException {
        MongoDBLogger logger = MongoDBLogger.create(uri, "log");
        write(logger, "doc-1", null, "first");
        // close writes the pooled entry; a second logger on the same URI reads it back, polling in
        // case the write lags.
        logger.close();

        MongoDBLogger reader = MongoDBLogger.create(uri, "log");
        assertNotNull(await(() -> reader.getLogByExtDocId("doc-1")));
        reader.close();
    }

}
