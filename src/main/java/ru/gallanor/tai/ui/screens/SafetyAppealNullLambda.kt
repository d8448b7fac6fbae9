/*
 * Returns null for every appeal and ignores its argument; one shared instance.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyAppeal

object SafetyAppealNullLambda : Function1<LabSafetyAppeal, Void?> {
    override fun invoke(appeal: LabSafetyAppeal): Void? {
        return null
    }
}
