/*
 * Two hooks a pending-action holder calls on its session.
 */
package welderex.hub

/**
 * PendingActionHolder 所依附的会话：决定动作能否立即执行，并在挂起的动作被取走时得到通知。
 */
interface Session {
    fun canRunImmediately(): Boolean

    fun onActionTaken()
}
