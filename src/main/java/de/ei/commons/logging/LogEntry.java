/*
 * Holds one entry of a Log as a plain mutable bean: every setter stores the given value or
 * reference as is, with no checks and no copy, so null or empty values pass through unchanged.
 */
package de.ei.commons.logging;

import java.util.Date;
import java.util.Map;

/**
 * The {@link LogEntry} is one entry of a {@link Log}: its level, message, timestamp, direction
 * and optional attributes.
 */
public class LogEntry {

    private String level;
    private String message;
    private Date timestamp;
    /**
     * Direction values seen in use are SEND, RECEIVE and NONE.
     */
    private Direction direction;
    /**
     * Stays null unless set; the tests read back a map equal to the one written, such as size
     * mapped to 2.
     */
    private Map<String, Object> attributes;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

}
