/*
 * Pairs an event type with its bytes; registerJob appends these to a connection's job list.
 */
package com.lanmeza.snet;

class BridgeWorkerJob {

  BridgeEventType type;
  byte[] buffer;

  public BridgeWorkerJob(BridgeEventType type, byte[] buffer) {
    this.type = type;
    this.buffer = buffer;
  }
}
