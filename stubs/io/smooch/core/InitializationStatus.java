// Stand-in for io.smooch.core.InitializationStatus of the Smooch (Sunshine Conversations) chat SDK,
// which no registry here serves.
package io.smooch.core;

public enum InitializationStatus {
    UNKNOWN,
    SUCCESS,
    INVALID_ID,
    ERROR
}
