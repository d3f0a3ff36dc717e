/*
 * Builds the node and serves its fixed settings to other code through GaldeVoInterface. main first
 * copies an optional metricsurl system property into MetricsHub. It then builds the node,
 * publishes it in s_instance, runs the maintenance setup and schedules the daily task on the
 * periodic executor. The constructor reads version and build strings from build.properties and
 * derives an instance id from the local host's address. It also copies hostcount, sitesperhost and
 * kfactor from the cluster element into a CatalogContext. Nothing changes after construction, so
 * each getter returns the same object on every call.
 */
package org.galdevo;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galdevo.licensetool.LicenseApi;
import org.galdevo.metrics.MetricsHub;
import org.w3c.dom.Element;

/*
 * A node, started from its deployment file: GaldeVo deployment.xml
 */
public class GaldeVo implements GaldeVoInterface {
    // the running node, null while none runs
    static GaldeVoInterface s_instance = null;

    /**
     * Returns null until main, or a test, assigns s_instance.
     */
    public static GaldeVoInterface instance() {
        return s_instance;
    }

    // the licence of a node that holds none
    private static final LicenseApi s_noLicense = new LicenseApi() {
        // Each kind check answers false and the licensee is empty, so the node counts as neither
        // enterprise, pro nor any trial.
        public boolean isEnterprise() { return false; }
        public boolean isPro() { return false; }
        public boolean isAnyKindOfTrial() { return false; }
        public boolean isAWSMarketplace() { return false; }
        public String licensee() { return ""; }
    };

    /**
     * Taken when this object is built, so each start of a node gets its own time, not one read
     * from the deployment.
     */
    private final long m_clusterCreateTime = System.currentTimeMillis();
    /**
     * Each executor has one thread, so tasks on the same executor never run at the same time and a
     * long one holds back the rest.
     */
    private final ScheduledExecutorService m_prioritySES = new ScheduledThreadPoolExecutor(1);
    private final ScheduledExecutorService m_periodicSES = new ScheduledThreadPoolExecutor(1);
    private final Properties m_buildInfo = new Properties();
    private final HostMessenger m_hostMessenger;
    private final CatalogContext m_catalogContext;

    GaldeVo(String deploymentPath) throws Exception {
        try (InputStream in = GaldeVo.class.getResourceAsStream("build.properties")) {
            m_buildInfo.load(in);
        }
        m_hostMessenger = new HostMessenger(new InstanceId(ByteBuffer.wrap(InetAddress.getLocalHost().getAddress()).getInt()));
        // Only the first cluster element is read; with none, item(0) is null and the attribute
        // reads below throw NullPointerException, so no node starts.
        Element cluster = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(deploymentPath)).getElementsByTagName("cluster").item(0);
        // Each attribute must hold a decimal int or parseInt throws; sitesperhost becomes the
        // local sites count, and kfactor sits inside Deployment's Cluster.
        m_catalogContext = new CatalogContext(
                new ClusterSettings(Integer.parseInt(cluster.getAttribute("hostcount"))),
                new NodeSettings(Integer.parseInt(cluster.getAttribute("sitesperhost"))),
                new Deployment(new Cluster(Integer.parseInt(cluster.getAttribute("kfactor")))));
    }

    public static void main(String[] args) throws Exception {
        String metricsURL = System.getProperty("metricsurl");
        if (metricsURL != null) {
            // Set before the node is built, so every later MetricsHub send goes to this address.
            MetricsHub.metricsURL = metricsURL;
        }
        // Published before setup, because setup schedules on this node's executor, reached through
        // s_instance.
        s_instance = new GaldeVo(args[0]);
        EnterpriseMaintenanceImpl maintenance = new EnterpriseMaintenanceImpl();
        maintenance.setupMaintenaceTasks();
        // The first run comes one day after start, then once a day; on the single-thread periodic
        // executor, runs never overlap.
        s_instance.getSES(false).scheduleAtFixedRate(maintenance::dailyMaintenaceTask, 1, 1, TimeUnit.DAYS);
    }

    @Override
    public LicenseApi getLicenseApi() {
        return s_noLicense;
    }

    @Override
    public ScheduledExecutorService getSES(boolean priority) {
        return priority ? m_prioritySES : m_periodicSES;
    }

    @Override
    public HostMessenger getHostMessenger() {
        return m_hostMessenger;
    }

    @Override
    public String getVersionString() {
        // Null when build.properties lacks the key; the same holds for the build string below.
        return m_buildInfo.getProperty("version");
    }

    @Override
    public String getBuildString() {
        return m_buildInfo.getProperty("build");
    }

    @Override
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    @Override
    public long getClusterCreateTime() {
        return m_clusterCreateTime;
    }
}
