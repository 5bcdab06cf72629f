package de.ei.commons.logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link Log} is the document that the {@link MongoDBLogger} stores per extDocId: the
 * document's ids and all its {@link LogEntry}s.
 */
public class Log {

    private String extOrgDocId;
    private String extDocId;
    private String sysId;
    private String type;
    private String taId;
    private Date lastUpdate;
    /**
     * Starts as an empty list so addLogEntry works on a new Log. After setLogEntries(null),
     * addLogEntry throws a NullPointerException.
     */
    private List<LogEntry> logEntries = new ArrayList<>();

    public String getExtOrgDocId() {
        return extOrgDocId;
    }

    public void setExtOrgDocId(String extOrgDocId) {
        this.extOrgDocId = extOrgDocId;
    }

    public String getExtDocId() {
        return extDocId;
    }

    public void setExtDocId(String extDocId) {
        this.extDocId = extDocId;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaId() {
        return taId;
    }

    public void setTaId(String taId) {
        this.taId = taId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public List<LogEntry> getLogEntries() {
        return logEntries;
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show in this Log.
     */
    public void setLogEntries(List<LogEntry> logEntries) {
        this.logEntries = logEntries;
    }

    /**
     * Appends a log entry.
     *
     * @param logEntry The log entry to append.
     */
    public void addLogEntry(LogEntry logEntry) {
        // Entries keep their append order. lastUpdate is not touched here.
        logEntries.add(logEntry);
    }

}
