/*
 * Mirrors a call control's endpoint flows into the module's fields, and emits `endpoints-changed`
 * with the combined endpoint state after each change.
 */
package ai.talraren.smartconnect.calling

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Mirror available / current endpoints into the module state and emit `endpoints-changed`. */
internal fun CoroutineScope.watchEndpoints(module: VscCallLifecycleModule, control: CallControlScope) {
  // Separate launches are needed because each `collect` suspends until its flow ends, so a single
  // coroutine could not watch both flows.
  launch {
    control.availableEndpoints.collect { endpoints ->
      module.availableEndpoints = endpoints
      module.emit("endpoints-changed", module.endpointState())
    }
  }
  launch {
    control.currentCallEndpoint.collect { endpoint ->
      module.currentEndpoint = endpoint
      module.emit("endpoints-changed", module.endpointState())
    }
  }
}
