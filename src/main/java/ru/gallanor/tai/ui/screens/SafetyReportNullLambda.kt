/*
 * Returns null for every report and ignores its argument; one shared instance.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyReport

object SafetyReportNullLambda : Function1<LabSafetyReport, Void?> {
    override fun invoke(report: LabSafetyReport): Void? {
        return null
    }
}
