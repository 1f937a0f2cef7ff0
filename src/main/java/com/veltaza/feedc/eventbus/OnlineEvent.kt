/*
 * Holds no data, and its explicit constructor takes no arguments and does nothing.
 */
package com.veltaza.feedc.eventbus

public class OnlineEvent {

    constructor() {

    }
}
