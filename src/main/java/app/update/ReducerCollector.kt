package app.update

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import statestore.Reducer
import statestore.State
import statestore.StateHolder

class ReducerCollector(
  private val caseId: Int,
  private val ref: Ref.ObjectRef<Any?>,
  private val input: Any?,
  private val extra: Any?,
) : FlowCollector<Any?> {
  public override suspend fun emit(value: Any?) {
    if (caseId == 0) {
      val downloadState = value as DownloadState
      when (downloadState) {
        is DownloadState.InProgress -> {
          UpdateFlows.mutableState.value = Downloading(downloadState.downloaded, downloadState.total)
        }
        is DownloadState.Completed -> {
          ref.element = downloadState.file
        }
        is DownloadState.FailedWithError -> {
          @Suppress("UNCHECKED_CAST")
          (extra as Ref.ObjectRef<Any?>).element = downloadState.error
        }
        DownloadState.NotStarted -> Unit
      }
    } else {
      val next = (input as Reducer).reduce(ref.element as State)
      ref.element = next
      (extra as StateHolder).state = next
    }
  }
}
