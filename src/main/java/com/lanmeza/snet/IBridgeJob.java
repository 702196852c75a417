package com.lanmeza.snet;

/**
 * Marker interface for bridge jobs.
 *
 */

public interface IBridgeJob { }
