package de.ei.commons.logging;

import com.mongodb.ConnectionString;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoWriteException;
import com.mongodb.WriteError;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import de.ei.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MongoDBLogger} writes log entries to MongoDB. To economize overhead log entries are
 * pooled and written when the batch size or the flush period is reached.
 */
public class MongoDBLogger {

    private static final Logger LOG = LoggerFactory.getLogger(MongoDBLogger.class);

    /**
     * Default batchSize (default: 100).
     */
    public static final int BATCH_DEFAULT = 100;

    /**
     * Default flushPeriod in seconds (default: 30 seconds)
     */
    public static final int FLUSH_PERIOD_DEFAULT = 30;

    /**
     * Field names in the stored documents, shared by the update and the query filters; renaming
     * one leaves existing documents and indexes under the old name.
     */
    static final String EXT_ORG_DOC_ID = "extOrgDocId";
    static final String EXT_DOC_ID = "extDocId";
    static final String SYS_ID = "sysId";
    static final String TYPE = "type";
    static final String TA_ID = "taId";
    static final String LAST_UPDATE = "lastUpdate";
    static final String LOG_ENTRIES = "logEntries";

    private final MongoClient mongoClient;
    private final MongoCollection<Log> logCollection;
    private final ExecutorService executor;
    private final ScheduledExecutorService flushExecutor;

    /**
     * Counts pooled log entries across all documents, not the number of pooled documents.
     */
    private final int batchSize;

    /**
     * One pooled Log per extDocId collects every entry written since the last flush. compute keeps
     * each key's create, append and remove atomic.
     */
    private final ConcurrentMap<String, Log> batch;

    /**
     * Creates a {@link MongoDBLogger} with defaults for batchSize and flushPeriod.
     * It flushes every {@value #FLUSH_PERIOD_DEFAULT} seconds or when the batch reaches
     * {@value #BATCH_DEFAULT} log entries.
     *
     * @param mongodbUri Uri to access the mongodb server.
     * @param collection Name of the logging collection in mongodb server.
     * @return The {@link MongoDBLogger}.
     */
    @Nonnull
    public static MongoDBLogger create(@Nonnull String mongodbUri,
                                       @Nonnull String collection) {

        return create(mongodbUri, collection, BATCH_DEFAULT, FLUSH_PERIOD_DEFAULT);
    }

    /**
     * Creates a {@link MongoDBLogger}. It flushes every {@code flushPeriod} seconds or
     * when the batch reaches {@code batchSize} log entries.
     *
     * @param mongodbUri  Uri to access the mongodb server.
     * @param collection  Name of the logging collection in mongodb server.
     * @param batchSize   Maximum number of log entries per batch.
     * @param flushPeriod Flushing interval in seconds.
     * @return The {@link MongoDBLogger}.
     */
    @Nonnull
    public static MongoDBLogger create(@Nonnull String mongodbUri,
                                       @Nonnull String collection,
                                       int batchSize,
                                       long flushPeriod) {

        // The @Nonnull annotations are not enforced at runtime, so null is rejected explicitly
        // here.
        if (mongodbUri == null) {
            throw new IllegalArgumentException("mongodbUri must not be null");
        }

        if (collection == null) {
            throw new IllegalArgumentException("collection must not be null");
        }

        return new MongoDBLogger(mongodbUri, collection, batchSize, flushPeriod);
    }

    /**
     * Stops the logger:
     * <p>
     * Flush all pooled log entries. Shuts down flushExecutor and executor. Closes the
     * mongoClient.
     */
    public void close() {

        // Flushing comes first so the last write task is still accepted. The flush timer stops
        // before the write executor so no periodic flush is rejected. The client closes last,
        // after queued writes have finished or been abandoned.
        flush();
        shutdownExecutor(flushExecutor);
        shutdownExecutor(executor);
        mongoClient.close();
    }

    private void shutdownExecutor(ExecutorService executorService) {

        executorService.shutdown();
        try {
            // Queued writes get up to 10 seconds before they are interrupted.
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }

    /**
     * Flushes the log entry pool and asynchronously calls {@link #writeBatch(List, boolean)} to
     * write the pooled log entries to mongodb log collection.
     */
    public void flush() {

        // Returns before the entries are written.
        flush(false);
    }

    /**
     * Flushes the log entry pool and calls {@link #writeBatch(List, boolean)} to write the pooled
     * log entries to mongodb log collection.
     *
     * @param sync perform writeBatch synchronous or asynchronous
     */
    public void flush(boolean sync) {

        List<Log> batchSnapshot = new ArrayList<>();

        for (String key : batch.keySet()) {
            // Removing each key inside compute means an entry appended at the same moment either
            // joins this snapshot or creates a new pooled Log for the next flush. It is never
            // dropped between the read and the removal.
            batch.compute(key, (extDocId, log) -> {

                if (log != null) {
                    batchSnapshot.add(log);
                }
                // returns null to remove key from the map.
                return null;
            });
        }
        if (!batchSnapshot.isEmpty()) {
            writeBatch(batchSnapshot, sync);
        }
    }

    /**
     * Creates a log entry and adds it to the batch for further writing. This methods does not use or
     * update any attributes (see {@link #writeLogEntry(String, String, String, String, String, String, Direction, Map)}).
     *
     * @param extOrgDocId must not be empty.
     * @param extDocId    must not be empty.
     * @param taId        may be null or empty.
     * @param type        must not be empty.
     * @param level       must not be empty.
     * @param message     must not be empty.
     * @param direction   must be provided.
     */
    public void writeLogEntry(@Nonnull String extOrgDocId,
                              @Nonnull String extDocId,
                              @Nullable String taId,
                              @Nonnull String type,
                              @Nonnull String level,
                              @Nonnull String message,
                              @Nonnull Direction direction) {

        writeLogEntry(extOrgDocId, extDocId, taId, type, level, message, direction, null);
    }

    /**
     * Creates a log entry with provided attributes and adds it to the batch for further writing. If taId is empty, a valid, existing taId
     * (from previous loggings) will be used as taId.
     *
     * @param extOrgDocId must not be empty.
     * @param extDocId    must not be empty.
     * @param taId        may be null or empty.
     * @param type        must not be empty.
     * @param level       must not be empty.
     * @param message     must not be empty.
     * @param direction   must be provided.
     * @param attributes  are only logged if not null and not empty.
     */
    public void writeLogEntry(@Nonnull String extOrgDocId,
                              @Nonnull String extDocId,
                              @Nullable String taId,
                              @Nonnull String type,
                              @Nonnull String level,
                              @Nonnull String message,
                              @Nonnull Direction direction,
                              @Nullable Map<String, Object> attributes) {

        // "-" counts as empty, like null or "".
        if (StringUtil.isEmpty(extOrgDocId) || Objects.equals(extOrgDocId, "-")) {
            LOG.warn("extOrgDocId must not be empty.");
            return;
        }

        if (StringUtil.isEmpty(extDocId) || Objects.equals(extDocId, "-")) {
            LOG.warn("extDocId must not be empty.");
            return;
        }

        if (StringUtil.isEmpty(type)) {
            LOG.warn("type must not be empty.");
            return;
        }

        if (StringUtil.isEmpty(level)) {
            LOG.warn("level must not be empty.");
            return;
        }

        if (StringUtil.isEmpty(message)) {
            LOG.warn("message must not be empty.");
            return;
        }

        if (direction == null) {
            LOG.warn("direction must not be null.");
            return;
        }

        LogEntry logEntry = createLogEntry(level, message, direction, attributes);

        // The first entry for an extDocId fixes extOrgDocId and type. Later calls with other
        // values for them only append entries.
        batch.compute(extDocId, (key, value) -> value == null
                ? createLog(extOrgDocId, key, taId, type, logEntry)
                : updateLog(value, taId, logEntry)
        );

        // Strictly greater, so with batchSize 100 the 101st pooled entry triggers an asynchronous
        // flush.
        if (getCurrentBatchSize() > batchSize) {
            LOG.trace("Batch size exceeds batch size limit ({}): flush log entries", batchSize);
            flush();
        }
    }

    /**
     * Finds all log entries for given extOrgDocId.
     *
     * @param extOrgDocId Ext organization document id.
     * @return Found log entries or empty list if logs entries not found.
     */
    @Nullable
    public List<Log> getLogByExtOrgDocId(@Nonnull String extOrgDocId) {

        if (StringUtil.isEmpty(extOrgDocId)) {
            throw new IllegalArgumentException("extOrgDocId must not be empty");
        }

        // Only entries already written are returned; pooled entries not yet flushed are missing.
        List<Log> logs = new ArrayList<>();
        logCollection.find(extOrgDocIdEq(extOrgDocId)).into(logs);
        return logs;
    }

    /**
     * Finds the log entry for given extDocId.
     *
     * @param extDocId Ext document id.
     * @return Found log entry or {@code null} if log entry not found.
     */
    @Nullable
    public Log getLogByExtDocId(@Nonnull String extDocId) {

        if (StringUtil.isEmpty(extDocId)) {
            throw new IllegalArgumentException("extDocId must not be empty");
        }

        return logCollection.find(extDocIdEq(extDocId)).first();
    }

    private MongoDBLogger(
            @Nonnull String mongodbUri,
            @Nonnull String collection,
            int batchSize,
            long flushPeriod) {

        // Must be assigned before getLogCollection, which reads mongoClient.
        mongoClient = MongoClients.create(mongodbUri);
        logCollection = getLogCollection(mongodbUri, collection);
        executor = Executors.newSingleThreadExecutor();
        this.batchSize = batchSize;
        batch = new ConcurrentHashMap<>();
        // Started after batch exists, because the timer task calls flush.
        flushExecutor = getFlushExecutor(flushPeriod);

        // Index checks contact the server, so an unreachable server makes create throw.
        checkIndexes();
    }

    private MongoCollection<Log> getLogCollection(String mongodbUri, String collection) {

        String databaseName = new ConnectionString(mongodbUri).getDatabase();
        if (databaseName == null) {
            throw new IllegalArgumentException("Cannot find database name from uri " + mongodbUri);
        }

        // Automatic POJO mapping lets Log and LogEntry be stored without hand-written codecs. The
        // default registry is listed first so built-in types keep their standard codecs.
        CodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
        CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(
                MongoClientSettings.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(pojoCodecProvider));
        MongoDatabase mongoDatabase = mongoClient.getDatabase(databaseName).withCodecRegistry(pojoCodecRegistry);
        return mongoDatabase.getCollection(collection, Log.class);
    }

    private ScheduledExecutorService getFlushExecutor(long flushPeriod) {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LOG.trace("FlushExecutor: flush log entries (period: {} seconds).", flushPeriod);
                flush();
            }
        };

        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first flush runs after one full flushPeriod. A period of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        scheduledExecutor.scheduleAtFixedRate(task, flushPeriod, flushPeriod, TimeUnit.SECONDS);
        return scheduledExecutor;
    }

    private void writeBatch(List<Log> batchSnapshot, boolean sync) {
        try {
            // The single-thread executor runs batches in submission order, so entries for one
            // extDocId are appended in flush order.
            Future<?> submitted = executor.submit(() -> writeBatch(batchSnapshot));
            if (sync) {
                // Waits at most 5 seconds; see waitForWriteBatchResult.
                waitForWriteBatchResult(submitted);
            }
        } catch (RejectedExecutionException e) {
            LOG.error("Cannot write log messages. Write task cannot be scheduled for execution.", e);
        }
    }

    private void writeBatch(List<Log> batchSnapshot) {

        // Each log is written and caught on its own, so one failing document does not stop the
        // rest of the snapshot.
        batchSnapshot.forEach(this::writeLog);
    }

    private void writeLog(Log log) {

        try {
            if (log != null) {
                Bson update = getUpdate(log);
                UpdateOptions options = new UpdateOptions().upsert(true);
                // Upserts by extDocId: the first write creates the document, later writes append
                // to it.
                logCollection.updateOne(extDocIdEq(log.getExtDocId()), update, options);
            }
        } catch (MongoWriteException e) {
            WriteError error = e.getError();
            // The entries of this document from this batch are not stored. Later batches for it
            // are still attempted.
            if (isMaximumDocumentSizeReachedError(error)) {
                LOG.warn("Maximum document size reached ({}).", error.getMessage());
            } else {
                LOG.error("Cannot write log into MongoDB.", e);
            }
        } catch (Exception e) {
            LOG.error("Cannot write log into MongoDB.", e);
        }
    }

    private static boolean isMaximumDocumentSizeReachedError(WriteError error) {

        // Error code 17419 in the uncategorized category is the case this logger treats as
        // exceeding the document size limit.
        return error.getCategory() == ErrorCategory.UNCATEGORIZED && error.getCode() == 17419;
    }

    private void waitForWriteBatchResult(Future<?> submitted) {
        try {
            submitted.get(5, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            // ignore: interrupted while waiting for the write task.

        } catch (ExecutionException e) {
            LOG.error("Cannot write log messages. Write task failed.", e.getCause());

        } catch (TimeoutException e) {
            // The write keeps running on the executor; sync only limits how long the caller
            // blocks.
            LOG.warn("Timeout while waiting for the log messages to be written. The task is continued in the background.", e);
        }
    }

    private Bson getUpdate(Log log) {

        // setOnInsert fields keep the values of the first write. pushEach appends this batch's
        // entries in pooled order.
        return Updates.combine(
                Updates.setOnInsert(EXT_ORG_DOC_ID, log.getExtOrgDocId()),
                Updates.setOnInsert(EXT_DOC_ID, log.getExtDocId()),
                Updates.setOnInsert(SYS_ID, log.getSysId()),
                Updates.setOnInsert(TYPE, log.getType()),
                StringUtil.isEmpty(log.getTaId()) ? Updates.setOnInsert(TA_ID, log.getTaId()) : Updates.set(TA_ID, log.getTaId()),
                Updates.set(LAST_UPDATE, log.getLastUpdate()),
                Updates.pushEach(LOG_ENTRIES, log.getLogEntries())
        );
    }

    @Nonnull
    private Log createLog(@Nonnull String extOrgDocId, @Nonnull String extDocId, @Nullable String taId, @Nonnull String type, @Nonnull LogEntry logEntry) {

        Log log = new Log();
        log.setExtOrgDocId(extOrgDocId);
        log.setExtDocId(extDocId);
        log.setTaId(taId);
        // '1234@song' gives 'song' and '@b' gives 'b'. 'abc', 'a@b@c' and 'a@' give null, because
        // split drops the trailing empty part of 'a@'.
        log.setSysId(extractSysId(extOrgDocId));
        log.setType(type);
        log.setLastUpdate(logEntry.getTimestamp());
        log.addLogEntry(logEntry);
        return log;
    }

    private static String extractSysId(@Nonnull String extOrgDocId) {

        // return part 2 of '<part1>@<part2>', e.g. '1234@song' -> 'song'
        return Optional.of(extOrgDocId)
                .map(id -> id.split("@"))
                .filter(parts -> parts.length == 2)
                .map(parts -> parts[1])
                .map(String::trim)
                .orElse(null);
    }

    private Log updateLog(@Nonnull Log log, @Nullable String taId, @Nonnull LogEntry logEntry) {

        // An empty taId keeps the one from an earlier entry.
        if (!StringUtil.isEmpty(taId)) {
            log.setTaId(taId);
        }
        log.setLastUpdate(logEntry.getTimestamp());
        log.addLogEntry(logEntry);
        return log;
    }

    @Nonnull
    private LogEntry createLogEntry(
            @Nonnull String level,
            @Nonnull String message,
            @Nonnull Direction direction,
            @Nullable Map<String, Object> attributes) {

        LogEntry logEntry = new LogEntry();
        logEntry.setLevel(level);
        logEntry.setMessage(message);
        logEntry.setTimestamp(new Date());
        logEntry.setDirection(direction);
        if (attributes != null && !attributes.isEmpty()) {
            // Copied so later changes to the caller's map do not alter the pooled entry; the
            // values themselves are shared.
            logEntry.setAttributes(new HashMap<>(attributes));
        }
        return logEntry;
    }

    @Nonnull
    private static Bson extOrgDocIdEq(@Nonnull String extOrgDocId) {
        return Filters.eq(EXT_ORG_DOC_ID, extOrgDocId);
    }

    @Nonnull
    private static Bson extDocIdEq(@Nonnull String extDocId) {
        return Filters.eq(EXT_DOC_ID, extDocId);
    }

    private int getCurrentBatchSize() {
        // Walks every pooled Log on each write, so the cost grows with the number of distinct
        // extDocIds.
        return batch.values().stream().mapToInt(log -> log.getLogEntries().size()).sum();
    }

    private void checkIndexes() {
        // index on 'extOrgDocId'
        checkIndex(new Document(EXT_ORG_DOC_ID, 1));

        // index on 'extDocId'
        checkIndex(new Document(EXT_DOC_ID, 1));
    }

    private void checkIndex(@Nonnull Document index) {
        if (!indexExists(index)) {
            LOG.info("Creating index {} on collection {}.", index, logCollection.getNamespace().getCollectionName());
            // Created only if no index with exactly this key exists. Creation runs once per
            // logger, at construction.
            logCollection.createIndex(index);
        }
    }

    private boolean indexExists(@Nonnull Document indexKey) {
        MongoCursor<Document> indexes = logCollection.listIndexes().iterator();
        while (indexes.hasNext()) {
            Document index = indexes.next();
            // Compares the whole key document, so only an ascending single-field index on the same
            // field counts as existing.
            if (index.get("key", Document.class).equals(indexKey)) {
                return true;
            }
        }
        return false;
    }

}
