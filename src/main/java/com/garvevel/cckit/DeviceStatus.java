/*
 * Holds the card state, which stays 1 until DeviceInfo.setCardStatus overwrites it.
 */
package com.garvevel.cckit;

/**
 * The camera's card state: 0 removed, 1 ready, 2 locked, 3024-3029 the card errors of 3024.
 */
public class DeviceStatus {

    int sdCardState = 1;

    public int getSdCardState() {
        return sdCardState;
    }
}
