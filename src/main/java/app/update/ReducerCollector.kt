/*
 * Collects values in one of two modes picked by kind: 0 maps download states to progress or
 * records the finished file or error in the shared refs, and any other kind reduces ref's state
 * with the input action.
 */
package app.update

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import sovran.kotlin.Action
import sovran.kotlin.State
import sovran.kotlin.Store

class ReducerCollector(
  private val kind: Int,
  private val ref: Ref.ObjectRef<Any?>,
  private val input: Any?,
  private val extra: Any?,
) : FlowCollector<Any?> {
  public override suspend fun emit(value: Any?) {
    if (kind == 0) {
      val downloadState = value as DownloadState
      when (downloadState) {
        is InProgress -> {
          UpdateFlows.state.value = Downloading(downloadState.bytesDownloaded, downloadState.totalBytes)
        }
        is Completed -> {
          ref.element = downloadState.file
        }
        is FailedWithError -> {
          @Suppress("UNCHECKED_CAST")
          (extra as Ref.ObjectRef<Any?>).element = downloadState.error
        }
        NotStarted.INSTANCE -> Unit
      }
    } else {
      // The result goes to both ref and the container, so each later emit reduces from the newest
      // state.
      val next = (input as Action<State>).reduce(ref.element as State)
      ref.element = next
      (extra as Store.Container).state = next
    }
  }
}
