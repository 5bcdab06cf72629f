package de.ei.commons.logging;

import java.util.Map;

/**
 * The {@link MongoDBLoggerExample} writes one log entry per message for a document, flushes them and
 * prints all logs of the organisation document.
 * <p>
 * Usage: {@code MongoDBLoggerExample <mongodbUri> <extOrgDocId> <extDocId> <message>...}
 */
public class MongoDBLoggerExample {

    public static void main(String[] args) {

        // The URI, both ids and at least one message are needed. Fewer than four arguments exit
        // with status 1.
        if (args.length < 4) {
            System.err.println("Usage: MongoDBLoggerExample <mongodbUri> <extOrgDocId> <extDocId> <message>...");
            System.exit(1);
        }

        MongoDBLogger logger = MongoDBLogger.create(args[0], "log");
        for (int i = 3; i < args.length; i++) {
            // The attribute numbers the messages from 1, e.g. args[3] gets argument=1.
            logger.writeLogEntry(args[1], args[2], null, "example", "INFO", args[i], Direction.SEND,
                    Map.of("argument", i - 2));
        }
        // The logs are read right after this. The tests read directly after flush(true) but poll
        // after flush().
        logger.flush(true);

        for (Log log : logger.getLogByExtOrgDocId(args[1])) {
            System.out.printf("extDocId=%s sysId=%s taId=%s%n", log.getExtDocId(), log.getSysId(), log.getTaId());
            for (LogEntry entry : log.getLogEntries()) {
                // %<tT reuses the timestamp argument, so date and time come from one value.
                System.out.printf("  %tFT%<tT %s %s %s %s%n", entry.getTimestamp(), entry.getLevel(),
                        entry.getDirection(), entry.getMessage(), entry.getAttributes());
            }
        }
        logger.close();
    }

}
