/*
 * What a node offers other code: its licence, two schedulers, a messenger, version and build
 * strings, the deployment catalog and its creation time, plus the records that carry these
 * settings. Most records add get-style getters beside their own accessors; ClusterSettings has
 * only hostcount().
 */
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;

import org.galdevo.licensetool.LicenseApi;

public interface GaldeVoInterface {
    LicenseApi getLicenseApi();

    // the node's executors for periodic work; priority picks the one for urgent tasks
    ScheduledExecutorService getSES(boolean priority);

    HostMessenger getHostMessenger();

    String getVersionString();

    String getBuildString();

    CatalogContext getCatalogContext();

    long getClusterCreateTime();

    /**
     * Holds only the node's instance id.
     */
    record HostMessenger(InstanceId instanceId) {
        public InstanceId getInstanceId() { return instanceId; }
    }

    // coord: the cluster's coordinator, its IPv4 address as an int
    record InstanceId(int coord) {
        public int getCoord() { return coord; }
    }

    record CatalogContext(ClusterSettings clusterSettings, NodeSettings nodeSettings, Deployment deployment) {
        public ClusterSettings getClusterSettings() { return clusterSettings; }
        public NodeSettings getNodeSettings() { return nodeSettings; }
        public Deployment getDeployment() { return deployment; }
    }

    record ClusterSettings(int hostcount) {}

    /**
     * Filled from the deployment's sitesperhost attribute in GaldeVo.
     */
    record NodeSettings(int localSitesCount) {
        public int getLocalSitesCount() { return localSitesCount; }
    }

    record Deployment(Cluster cluster) {
        public Cluster getCluster() { return cluster; }
    }

    record Cluster(int kfactor) {
        public int getKfactor() { return kfactor; }
    }
}
