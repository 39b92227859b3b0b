/*
 * Names how tracks are played; STREAM is the only kind.
 */
package com.mivorio.dev452380.app474854;

public enum PlayerType {
    STREAM
}
