package com.syderix.qrscanner.common.data;

/**
 * An entry of ScannerApplication's pools.
 */
public class PoolEntry {
}
