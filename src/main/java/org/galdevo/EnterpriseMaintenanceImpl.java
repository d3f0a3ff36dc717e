/*
 * Routes both the setup hook and the daily maintenance hook to the same metrics scheduling call,
 * which starts a ping chain only when none is pending.
 */
package org.galdevo;

import org.galdevo.metrics.MetricsHub;

public class EnterpriseMaintenanceImpl extends EnterpriseMaintenance {
    final MetricsHub m_metricsHub = new MetricsHub();

    EnterpriseMaintenanceImpl() {}

    @Override
    void dailyMaintenaceTask() {
        m_metricsHub.scheduleInitialMetrics();
    }

    @Override
    void setupMaintenaceTasks() {
        m_metricsHub.scheduleInitialMetrics();
    }
}
