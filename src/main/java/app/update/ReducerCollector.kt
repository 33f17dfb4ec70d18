package app.update

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import sovran.kotlin.Action as Reducer
import sovran.kotlin.State
import sovran.kotlin.Store.Container as StateHolder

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
      val next = (input as Reducer<State>).reduce(ref.element as State)
      ref.element = next
      (extra as StateHolder).state = next
    }
  }
}
