/*
 * Every task starts NEVER_STARTED, and reinitTaskStates returns all four there.
 */
package com.norrilin.mobilesdk;

/**
 * The state of one of the library's tasks: validation, activation, cropping or card processing.
 */
public enum TaskState {
    NEVER_STARTED, RUNNING, FINISHED, CANCELED
}
