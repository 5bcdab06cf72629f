/*
 * Direction tag on each log entry; MongoDBLogger skips entries without one.
 */
package de.ei.commons.logging;

public enum Direction {
    NONE,
    RECEIVE,
    SEND
}
