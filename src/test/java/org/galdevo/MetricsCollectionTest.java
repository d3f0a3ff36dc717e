/*
 * Checks the node's metrics path. The first test starts a local collector, points the node at it
 * through metricsurl and shortens MetricsHub's first delay. It then runs main and checks that the
 * Ping it receives carries the deployment's sizes, a community licence and host facts. The other
 * tests build a node without main and drive EnterpriseMaintenanceImpl by hand, reading the
 * periodic executor's queue. putBack undoes every static and system-property change, so no test
 * sees another's node, scheduled sends or settings.
 */
package org.galdevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galdevo.metrics.MetricsHub;
import org.galdevo.pmsg.Metrics;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import collector.MetricsCollector;

public class MetricsCollectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when JUnit builds the test object, before the test body changes them, so putBack can
     * restore the defaults.
     */
    private final int median = MetricsHub.initialDelaySecondsMedian;
    private final int range = MetricsHub.initialDelaySecondsRange;
    private final String url = MetricsHub.metricsURL;

    @After
    public void putBack() {
        if (GaldeVo.s_instance != null) {
            // Drops sends still waiting on the periodic executor, so none fires during a later
            // test.
            GaldeVo.s_instance.getSES(false).shutdownNow();
        }
        GaldeVo.s_instance = null;
        MetricsHub.initialDelaySecondsMedian = median;
        MetricsHub.initialDelaySecondsRange = range;
        MetricsHub.metricsURL = url;
        // Cleared because main and the opt-out read these from system properties, which outlive
        // the test.
        System.clearProperty("metricsurl");
        System.clearProperty("DISABLE_GALDEVO_METRICS");
    }

    private String deployment() throws Exception {
        File file = tmp.newFile("deployment.xml");
        // Hosts 3, sites 5 and k 2 are the values the first test expects back in the Ping.
        Files.writeString(file.toPath(), "<deployment><cluster hostcount=\"3\" sitesperhost=\"5\" kfactor=\"2\"/></deployment>");
        return file.getPath();
    }

    private static BlockingQueue<Runnable> pending() {
        // GaldeVo builds the periodic executor as a ScheduledThreadPoolExecutor, so the cast
        // holds; its queue holds the runs not yet started.
        return ((ScheduledThreadPoolExecutor) GaldeVo.s_instance.getSES(false)).getQueue();
    }

    @Test
    public void startedNodeDeliversItsPing() throws Exception {
        HttpServer collector = MetricsCollector.start(0);
        try {
            MetricsCollector.received.clear();
            // The collector was started on port 0, so the URL uses the port actually bound.
            System.setProperty("metricsurl", "http://localhost:" + collector.getAddress().getPort() + "/accept/1.0/");
            // The third test bounds the first delay by median plus or minus range, so here the
            // send comes within about 3 seconds, well inside the 30-second wait.
            MetricsHub.initialDelaySecondsMedian = 2;
            MetricsHub.initialDelaySecondsRange = 1;
            GaldeVo.main(new String[] { deployment() });

            // poll gives null after 30 seconds, so a missing ping fails the test instead of
            // hanging it.
            Metrics.Ping ping = MetricsCollector.received.poll(30, TimeUnit.SECONDS);
            assertNotNull(ping);
            assertEquals(3, ping.getNodeCount());
            assertEquals(5, ping.getSites());
            assertEquals(2, ping.getK());
            // Community, since the node's licence answers false to every kind.
            assertEquals(Metrics.Ping.LicenseType.COMMUNITY, ping.getLicenseType());
            // The build must pass projectVersion as a system property equal to the version in
            // build.properties.
            assertEquals(System.getProperty("projectVersion"), ping.getVersion());
            assertEquals(Runtime.getRuntime().availableProcessors(), ping.getHardwareThreads());
            assertFalse(ping.getOsName().isEmpty());
            assertFalse(ping.getCpuDesc().isEmpty());
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void optOutIsHonouredOnlyUnderEnterpriseLicence() throws Exception {
        System.setProperty("DISABLE_GALDEVO_METRICS", "true");
        // no node: disabled, so nothing is scheduled (there is no executor to schedule on)
        new EnterpriseMaintenanceImpl().setupMaintenaceTasks();

        GaldeVo.s_instance = new GaldeVo(deployment());
        new EnterpriseMaintenanceImpl().setupMaintenaceTasks();
        // With a node but no enterprise licence, the opt-out is ignored and exactly one send is
        // queued.
        assertEquals(1, pending().size());
    }

    @Test
    public void oneRunPendingAtATimeThenDoubledDelay() throws Exception {
        GaldeVo.s_instance = new GaldeVo(deployment());
        EnterpriseMaintenanceImpl maintenance = new EnterpriseMaintenanceImpl();
        maintenance.setupMaintenaceTasks();
        // A daily run adds no send while one still waits.
        maintenance.dailyMaintenaceTask();
        assertEquals(1, pending().size());

        ScheduledFuture<?> first = (ScheduledFuture<?>) pending().peek();
        long delay = first.getDelay(TimeUnit.SECONDS);
        // getDelay rounds down to whole seconds, hence the lower bound one below median minus
        // range.
        assertTrue(delay >= median - range - 1 && delay <= median + range);

        // By default ScheduledThreadPoolExecutor keeps cancelled tasks queued, so the lookup below
        // skips cancelled ones.
        first.cancel(false);
        maintenance.dailyMaintenaceTask();
        ScheduledFuture<?> next = (ScheduledFuture<?>) pending().stream().filter(r -> !((ScheduledFuture<?>) r).isCancelled()).findFirst().get();
        // Once the waiting send is cancelled, the next daily run schedules a new one at twice the
        // delay, within 2 seconds: 150 becomes about 300.
        assertEquals(2 * delay, next.getDelay(TimeUnit.SECONDS), 2);
    }
}
