package com.nordedex.iseek.license;

/**
 * The part of a stored licence state that is not the licence itself: whether the user had turned the licensed
 * features off, and what the clock had been doing.
 */
final class SerializerState {
    final boolean enabled;
    final DateTamperingManager dateTamperingManager;
    final boolean expired;

    /**
     * @param enabled              whether the licensed features were on
     * @param dateTamperingManager what the clock had been doing
     * @param expired              whether the licence had expired when it was stored
     */
    SerializerState(boolean enabled, DateTamperingManager dateTamperingManager, boolean expired) {
        this.enabled = enabled;
        this.dateTamperingManager = dateTamperingManager;
        this.expired = expired;
    }
}
