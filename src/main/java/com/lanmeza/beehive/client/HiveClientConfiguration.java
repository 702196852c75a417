/*
 * Holds the settings HiveClient reads at construction and during reconnects. The server address,
 * port and job selector are fixed by the constructor; every other setting has a setter that
 * returns this, so calls can be chained. Several getters replace unset or non-positive values with
 * defaults: heartbeat interval 50000, port 9533, message callback timeout 60000, and keystore type
 * JKS.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.JobSelector;
import com.lanmeza.utils.data.StructuredBuffer;
import com.lanmeza.utils.security.KeystoreTypes;

public class HiveClientConfiguration {
    
    private boolean debugMode;
    private long heartbeatInterval;
    /**
     * This buffer becomes the INFO field of the handshake and heartbeat payload built by
     * HiveClient.
     */
    private StructuredBuffer info;
    private long messageCallbackTimeout;
    /**
     * Null means HiveClient creates its own pool and starts and stops it with activate and
     * deactivate.
     */
    private DataWorkerPool workerPool;
    /**
     * Passed to the SchedulableFastFrp constructor in HiveClient, which uses it for the client's
     * jobs.
     */
    private final JobSelector jobSelector;
    private final String serverAddress;
    private final int port;
    /**
     * The websocket portal and the TLS and SSL fields are read only when useWebsockets is true.
     */
    private String websocketPortal;
    private boolean useTLS;
    private KeystoreTypes sslKeystoreType;
    private String sslCertificateFile;
    private String sslPassword;
    private boolean useWebsockets;
    
    public HiveClientConfiguration(String serverAddress, int port, JobSelector jobSelector) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.jobSelector = jobSelector;
        // The field starts at 60000, and the getter also returns 60000 for a zero or negative
        // value, so setting 0 restores the default.
        this.messageCallbackTimeout = 60000;
    }
    
    public HiveClientConfiguration setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }
    
    public HiveClientConfiguration setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
        return this;
    }
    
    public HiveClientConfiguration setInfo(StructuredBuffer info) {
        this.info = info;
        return this;
    }
    
    public HiveClientConfiguration setWorkerPool(DataWorkerPool workerPool) {
        this.workerPool = workerPool;
        return this;
    }
    
    public HiveClientConfiguration setMessageCallbackTimeout(long messageCallbackTimeout) {
        this.messageCallbackTimeout = messageCallbackTimeout;
        return this;
    }
    
    public HiveClientConfiguration setWebsocketPortal(String websocketPortal) {
        this.websocketPortal = websocketPortal;
        return this;
    }
    
    public HiveClientConfiguration setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
        return this;
    }
    
    public HiveClientConfiguration setSslCertificateFile(String sslCertificateFile) {
        this.sslCertificateFile = sslCertificateFile;
        return this;
    }
    
    public HiveClientConfiguration setSslPassword(String sslPassword) {
        this.sslPassword = sslPassword;
        return this;
    }
    
    public HiveClientConfiguration setSslKeystoreType(KeystoreTypes sslKeystoreType) {
        this.sslKeystoreType = sslKeystoreType;
        return this;
    }
    
    public HiveClientConfiguration setUseWebsockets(boolean useWebsockets) {
        this.useWebsockets = useWebsockets;
        return this;
    }
    
    public long getHeartbeatInterval() {
        // An unset field is 0, so the default 50000 is returned; a negative value gives the same
        // result.
        return heartbeatInterval <= 0 ? 50000 : heartbeatInterval;
    }
    
    public StructuredBuffer getInfo() {
        return info;
    }
    
    public int getPort() {
        // A port of 0 or below, for example -1, yields 9533.
        return port <= 0 ? 9533 : port;
    }
    
    public String getServerAddress() {
        return serverAddress;
    }
    
    public DataWorkerPool getWorkerPool() {
        return workerPool;
    }
    
    public boolean isDebugMode() {
        return debugMode;
    }
    
    public JobSelector getJobSelector() {
        return jobSelector;
    }
    
    public long getMessageCallbackTimeout() {
        return messageCallbackTimeout <= 0 ? 60000 : messageCallbackTimeout;
    }
    
    public boolean isUseTLS() {
        return useTLS;
    }
    
    public KeystoreTypes getSslKeystoreType() {
        // A null keystore type falls back to KeystoreTypes.JKS.
        return sslKeystoreType == null ? KeystoreTypes.JKS : sslKeystoreType;
    }
    
    public boolean isUseWebsockets() {
        return useWebsockets;
    }
    
    public String getSslCertificateFile() {
        return sslCertificateFile;
    }
    
    public String getSslPassword() {
        return sslPassword;
    }
    
    public String getWebsocketPortal() {
        return websocketPortal;
    }
}
