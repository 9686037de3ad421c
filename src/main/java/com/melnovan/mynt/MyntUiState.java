package com.melnovan.mynt;

/**
 * mynt ui status
 */
public enum MyntUiState {
    /**
     * Keep the constant order stable wherever ordinal values are stored or compared.
     */
    ONLINE, OFFLINE, REPORT, CONNECTING,
    ;
}
