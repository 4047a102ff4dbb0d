/*
 * Stand-in for the FastBle library, which no registry serves: written from the app's calls, on
 * Android's own android.bluetooth API.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private boolean autoConnect;
    private long scanTimeOut = 10000L;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
