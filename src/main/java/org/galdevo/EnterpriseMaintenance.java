/*
 * Two maintenance hooks: GaldeVo.main calls setupMaintenaceTasks once, then schedules
 * dailyMaintenaceTask to run once a day.
 */
package org.galdevo;

public abstract class EnterpriseMaintenance {
    abstract void dailyMaintenaceTask();

    abstract void setupMaintenaceTasks();
}
