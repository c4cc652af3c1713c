/*
 * Validates a requested audio endpoint name, maps it to an available endpoint type and asks the
 * active call to switch, returning a status string.
 */
package ai.talraren.smartconnect.calling

import androidx.core.telecom.CallControlResult

internal class VscCallLifecycleModuleSelectEndpoint(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke(args: Array<out Any>): String {
    // Throws if the first argument is missing or is not a String.
    val requested = args[0] as String
    require(requested in setOf("speaker", "earpiece", "bluetooth", "headset", "listening")) {
      "Audio endpoint is invalid."
    }
    val scope = module.callControl ?: return "no-call"
    val types = module.availableEndpoints.map { it.type }
    val target = VscCallAudioPlan.chooseEndpoint(types, requested) ?: return "unavailable"
    // Reuse the current endpoint when it already has the chosen type
    val endpoint = module.currentEndpoint?.takeIf { it.type == target }
      ?: module.availableEndpoints.first { it.type == target }
    val result = scope.requestEndpointChange(endpoint)
    // Only an Error result gives "refused"; any other result counts as selected.
    if (result is CallControlResult.Error) {
      return "refused"
    }
    return "selected"
  }
}
