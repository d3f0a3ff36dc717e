/*
 * Periodically posts a usage ping from this process. The constructor decides once whether metrics
 * are disabled, picks a randomized first delay and takes the shared scheduled executor.
 * scheduleInitialMetrics then queues a PingSenderRunnable. Each run builds a Metrics.Ping from
 * data cached on first use plus a fresh timestamp and sends it with sendPing; its finally block
 * then queues the next run with a delay that doubles up to a cap. The pending future is kept in
 * m_taskScheduledFuture, so a new chain is started only when no run is pending.
 */
package org.galdevo.metrics;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.logging.VoltNullLogger;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.licensetool.LicenseApi;
import org.galdevo.pmsg.Metrics;
import org.galdevo.utils.PlatformProperties;

public class MetricsHub {
    private static final VoltLogger hostLog = new VoltLogger("HOST");
    /**
     * Real logging happens only when the debugmetricslogging system property contains a "t"; the
     * default "f" gives the null logger, so all metricsLog output below is silent unless that
     * property is set.
     */
    private static final VoltLogger metricsLog = (System.getProperty("debugmetricslogging", "f").contains("t") ? new VoltLogger("METRICS") : new VoltNullLogger());
    final ScheduledExecutorService m_ses;
    /**
     * Future of the next queued run; scheduleInitialMetrics reads it to avoid starting a second
     * chain, and it is set to null when the executor rejects a task.
     */
    final AtomicReference<ScheduledFuture<?>> m_taskScheduledFuture = new AtomicReference<ScheduledFuture<?>>(null);
    /**
     * Epoch milliseconds at which the latest run passed its instance check.
     */
    final AtomicLong m_lastRunTS = new AtomicLong(0);

    /**
     * Fixed in the constructor, so later changes to the property or environment variable have no
     * effect on this instance.
     */
    final boolean m_metricsDisabled;

    /**
     * One send attempt that re-queues itself: the finally block runs even after the early return
     * or an exception, so the chain keeps going until the executor rejects a task.
     */
    class PingSenderRunnable implements Runnable {
        @Override
        public void run() {
            try {
                GaldeVoInterface volt = GaldeVo.instance();
                if (volt == null) {
                    return;
                }
                m_lastRunTS.set(new Date().getTime());
                Metrics.Ping ping = generatePing();

                metricsLog.info("Collecting metrics.");
                // Any code other than 200 counts as failure, including the 503 that sendPing
                // returns when the request could not be made.
                int responseCode = sendPing(metricsURL, ping, requiresValidCerts);
                if(responseCode != HttpStatus.SC_OK) {
                    metricsLog.info("Failed to collect metrics");
                } else {
                    metricsLog.info("Successfully collected metrics.");
                }
            } catch (Exception e) {
                metricsLog.warn(e);
            } finally {
                try {
                    // schedule the next run
                    metricsLog.info("Scheduling metrics collection in " + nextDelaySeconds + " seconds.");
                    // A fresh runnable is queued with the current delay before the delay is
                    // doubled, so the doubled value applies to the run after this one.
                    ScheduledFuture<?> sf = m_ses.schedule(new PingSenderRunnable(), nextDelaySeconds, TimeUnit.SECONDS);
                    // Doubling stops once it would pass periodicDelaySecondsMax: starting from
                    // 240, the delays run 240, 480, 960, 1920, 3840, 7680, 15360, 30720, then stay
                    // at 30720 because 61440 exceeds 36000.
                    if ((nextDelaySeconds * 2) <= periodicDelaySecondsMax) {
                        nextDelaySeconds *= 2;
                    }
                    m_taskScheduledFuture.set(sf);
                } catch (RejectedExecutionException e) {
                    metricsLog.warn(e);
                    m_taskScheduledFuture.set(null);
                }
            }
        }
    }

    /*
     * The user may disable the collection of general usage metrics through
     * DISABLE_GALDEVO_METRICS, which is honoured only under an enterprise license.
     */
    private boolean areMetricsDisabled() {
        hostLog.info("are disabled");
        // With no GaldeVo instance, metrics are treated as disabled, so scheduleInitialMetrics
        // never queues anything for this hub.
        GaldeVoInterface galdevo = GaldeVo.instance();
        if (galdevo == null) {
            return true;
        }
        LicenseApi licenseApi = galdevo.getLicenseApi();

        String disableMetricsEnv = System.getProperty("DISABLE_GALDEVO_METRICS");
        hostLog.info("DISABLE_GALDEVO_METRICS environment variable set: " + disableMetricsEnv);

        // The system property wins; the environment variable is read only when the property is
        // absent or empty.
        if (disableMetricsEnv == null || disableMetricsEnv.equals("")) {
            disableMetricsEnv = System.getenv("DISABLE_GALDEVO_METRICS");
        }

        System.out.println("We are here");
        // Boolean.valueOf is true only for "true" in any letter case, so a null or any other value
        // leaves metrics enabled.
        boolean userWantsMetricsDisabled = Boolean.valueOf(disableMetricsEnv);

        if (userWantsMetricsDisabled) {
            // A disable request takes effect only under an enterprise license; otherwise it is
            // logged and metrics stay enabled.
            if (licenseApi.isEnterprise()) {
                hostLog.error("GaldeVo collection of general usage metrics disabled by user.");
                return true;
            }
            else {
                hostLog.info("DISABLE_GALDEVO_METRICS environment variable set, but license type doesn't permit" +
                        " disabling the collection general usage metrics.");
                hostLog.info("Contact sales@vendor.example with questions.");
            }
        }
        return false;
    }

    public MetricsHub() {
        // Evaluated once here; scheduleInitialMetrics checks this flag before anything else.
        m_metricsDisabled = areMetricsDisabled();
        hostLog.error("Is it disabled???");

        Random rand = new Random();
        // nextInt(120) yields 0 to 119, so with the defaults the first delay is 300 plus that
        // value minus 60, giving 240 to 359 seconds. nextDelaySeconds is static, so each new hub
        // resets the delay shared by all instances.
        nextDelaySeconds = initialDelaySecondsMedian +
                rand.nextInt(initialDelaySecondsRange * 2) - initialDelaySecondsRange;
        ScheduledExecutorService ses = null;
        try {
            // Any failure here, including a missing GaldeVo instance, is swallowed and leaves
            // m_ses null.
            ses = GaldeVo.instance().getSES(false);
        } catch (Exception ie) {}
        m_ses = ses;
    }

    // schedule a new PingSenderRunnable unless one is still pending
    public void scheduleInitialMetrics() {
        if (m_metricsDisabled) {
            return;
        }

        // Once a run has started, its finally block stores the next pending future, so after the
        // first run this call normally returns early. A new chain starts only when the stored
        // future is done or null, for example after a rejected schedule.
        ScheduledFuture<?> sf = m_taskScheduledFuture.get();
        if (sf != null) {
            if (sf.isDone() == false) {
                return;
            }
            else {
                sf = null;
            }
        }

        try {
            metricsLog.info("Scheduling metrics collection in " + nextDelaySeconds + " seconds.");
            // Same schedule-then-double step as the runnable's finally block, using the shared
            // static nextDelaySeconds.
            sf = m_ses.schedule(new PingSenderRunnable(), nextDelaySeconds, TimeUnit.SECONDS);
            if ((nextDelaySeconds * 2) <= periodicDelaySecondsMax) {
                nextDelaySeconds *= 2;
            }
            m_taskScheduledFuture.set(sf);
        } catch (RejectedExecutionException e) {
            metricsLog.warn(e);
            m_taskScheduledFuture.set(null);
        }
    }

    /*
     * Median delay before the first metric collection
     */
    public static int initialDelaySecondsMedian = (5 * 60);  // 5 minutes.
    /*
     * +- this value around the median sets the window of time in which the collection will
     * be sent i.e. this value = 1 min == +- 1 min from initialDelaySecondsMedian
     */
    public static int initialDelaySecondsRange = 60;

    /*
     * Upper bound on the delay between collections; the delay doubles after each run until it would exceed this
     */
    public static int periodicDelaySecondsMax = (10 * 60 * 60);  // 10 hours
    /**
     * Delay for the next queued run, shared across instances because it is static; set in the
     * constructor and doubled after each schedule until the cap.
     */
    private static int nextDelaySeconds = 0;

    /*
     * Public URL to send metrics collection to
     */
    public static String metricsURL = "https://metrics.vendor.example/accept/1.0/";

    /*
     * If this key store is built incorrectly, is self-signed, or otherwise fails validation
     * set this to false, has to be changed before metrics send thread is started
     */
    public static boolean requiresValidCerts = true;


    // Unique for each process startup, doesn't change
    private static final long m_processId = UUID.randomUUID().getLeastSignificantBits();
    /**
     * Cached ping fields, zero or null until cacheImmutablePingData first runs.
     */
    private long m_clusterId = 0;
    private String m_versionString = null;
    private String m_buildString = null;
    private int m_nodeCount = 0;
    private int m_sites = 0;
    private int m_k = 0;
    private long m_nodeStartTS = 0;
    private long m_clusterStartTS = 0;
    /**
     * Default reported when no license API is available or none of its checks match.
     */
    private Metrics.Ping.LicenseType m_licenseType = Metrics.Ping.LicenseType.COMMUNITY;
    private String m_licensee = "";
    private PlatformProperties m_platformProperties = null;

    private void cacheImmutablePingData(GaldeVoInterface volt) {
        // m_versionString acts as the filled-once flag: every field below is set on the first ping
        // and reused by every later ping.
        if (m_versionString != null) {
            // assume always set
            return;
        }

        m_clusterId = volt.getHostMessenger().getInstanceId().getCoord();
        m_versionString = volt.getVersionString();
        m_buildString = volt.getBuildString();
        m_nodeCount = volt.getCatalogContext().getClusterSettings().hostcount();
        m_sites = volt.getCatalogContext().getNodeSettings().getLocalSitesCount();
        m_k = volt.getCatalogContext().getDeployment().getCluster().getKfactor();
        // JVM start time in epoch milliseconds, reported as the node start timestamp.
        m_nodeStartTS = ManagementFactory.getRuntimeMXBean().getStartTime();
        m_clusterStartTS = volt.getClusterCreateTime();

        LicenseApi licenseApi = volt.getLicenseApi();

        // Without a license API, the type stays COMMUNITY and the licensee stays empty.
        if (licenseApi != null) {
            // Checks run in order and each match overwrites the last, so precedence is AWS over
            // TRIAL over PRO over ENTERPRISE; for example, a license that is both pro and trial
            // reports TRIAL.
            if (licenseApi.isEnterprise()) {
                m_licenseType = Metrics.Ping.LicenseType.ENTERPRISE;
            }
            if (licenseApi.isPro()) {
                m_licenseType = Metrics.Ping.LicenseType.PRO;
            }
            if (licenseApi.isAnyKindOfTrial()) {
                m_licenseType = Metrics.Ping.LicenseType.TRIAL;
            }
            if (licenseApi.isAWSMarketplace()) {
                m_licenseType = Metrics.Ping.LicenseType.AWS;
            }
            // generatePing sets the licensee only when this value is non-null.
            m_licensee = licenseApi.licensee();
        }

        m_platformProperties = PlatformProperties.getPlatformProperties();
    }

    public Metrics.Ping generatePing() {
        GaldeVoInterface volt = GaldeVo.instance();
        if (volt == null) {
            return null;
        }

        cacheImmutablePingData(volt);

        Metrics.Ping.Builder pb = Metrics.Ping.newBuilder();
        // Only the send timestamp changes between pings; every other field comes from the cache
        // filled above.
        pb.setSendTimestamp(System.currentTimeMillis());
        pb.setProcessUUID(m_processId);
        pb.setClusterId(m_clusterId);
        pb.setVersion(m_versionString);
        pb.setBuild(m_buildString);
        pb.setNodeCount(m_nodeCount);
        pb.setSites(m_sites);
        pb.setK(m_k);
        pb.setNoteStartTS(m_nodeStartTS);
        pb.setClusterStartTS(m_clusterStartTS);
        pb.setLicenseType(m_licenseType);
        if (m_licensee != null) {
            pb.setLicensee(m_licensee);
        }
        // m_platformProperties is assigned at the end of cacheImmutablePingData, which runs just
        // above on the first ping.
        pb.setRamSizeMB(m_platformProperties.ramInMegabytes);
        pb.setHardwareThreads(m_platformProperties.hardwareThreads);
        pb.setCoreCount(m_platformProperties.coreCount);
        pb.setSocketCount(m_platformProperties.socketCount);
        pb.setCpuDesc(m_platformProperties.cpuDesc);
        pb.setOsArch(m_platformProperties.osArch);
        pb.setOsVersion(m_platformProperties.osVersion);
        pb.setOsName(m_platformProperties.osName);
        pb.setLocale(m_platformProperties.locale);
        pb.setJavaVersion(m_platformProperties.javaVersion);
        pb.setJavaRuntime(m_platformProperties.javaRuntime);
        pb.setJavaVMInfo(m_platformProperties.javaVMInfo);
        return pb.build();
    }

    static public int sendPing(String urlString, Metrics.Ping pingMsg, boolean requireValidCert) {
        // Result for every path that gets no response: a failure building the SSL context, or any
        // exception while sending.
        int responseCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
        if (pingMsg == null) {
            // A null ping is thrown as a caller error rather than returned as a status; inside
            // PingSenderRunnable the exception is caught and logged.
            throw new IllegalStateException("pingMsg should not be null");
        }
        URI uri = URI.create(urlString);
        byte[] pingBytes = pingMsg.toByteArray();

        HttpClientBuilder b = HttpClientBuilder.create();

        if (requireValidCert == false) {
            SSLContext sslContext;
            try {
                sslContext = new SSLContextBuilder()
                        .loadTrustMaterial(null, new TrustStrategy(){
                            public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                return true;
                            }
                        }).build();
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                metricsLog.warn(e);
                return responseCode;
            }
            b.setSslcontext(sslContext);
            b.setHostnameVerifier(new X509HostnameVerifier() {
                public boolean verify(String host, SSLSession session) {
                    return true;
                }

                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {}

                public void verify(String host, X509Certificate cert) throws SSLException {}

                public void verify(String host, SSLSocket ssl) throws IOException {}
            });
        }

        // try-with-resources closes the client after each ping, and a new client is built on every
        // call.
        try (CloseableHttpClient httpclient = b.build()) {
            HttpPost post = new HttpPost(uri);
            // Each of the three timeouts is 10 seconds, which bounds how long a stalled send can
            // hold the executor thread running the ping.
            RequestConfig rc = RequestConfig.copy(RequestConfig.DEFAULT).setExpectContinueEnabled(true)
                    .setConnectionRequestTimeout(10 * 1000).setConnectTimeout(10 * 1000)
                    .setSocketTimeout(10 * 1000).build();
            post.setProtocolVersion(HttpVersion.HTTP_1_1);
            post.setConfig(rc);
            // The ping is posted as its serialized bytes with an octet-stream content type.
            post.setEntity(new ByteArrayEntity(pingBytes, ContentType.APPLICATION_OCTET_STREAM));
            HttpResponse r = httpclient.execute(post);
            HttpEntity entity = r.getEntity();
            // Reading the entity to a string consumes the response body before the client closes;
            // the body is only logged, and the status code is the result.
            String responseString = EntityUtils.toString(entity, "UTF-8");
            metricsLog.info(responseString);
            return r.getStatusLine().getStatusCode();
        } catch (Exception e) {
            metricsLog.warn(e);
        }
        return responseCode;
    }
}
