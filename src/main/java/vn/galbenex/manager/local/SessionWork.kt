/*
 * Runs session work, reports failures, clears the busy flags, and refreshes only after success,
 * all gated by the captured generation.
 */
package vn.galbenex.manager.local

internal suspend fun ManagerViewModel.sessionWork(work: suspend (Session) -> Unit, s: Session, captured: Int) {
    // Refresh only after the work finished without an exception.
    var restart = false
    try {
        work(s)
        restart = true
    } catch (e: Exception) {
        // Errors from a replaced session are dropped; a 401 logs out first.
        if (fence.accepts(captured) && state.session?.token == s.token) {
            if (e is ApiError && e.status == 401) logout(false)
            state = state.copy(error = message(e))
        }
    } finally {
        if (fence.accepts(captured)) state = state.copy(busy = false, refreshing = false)
        if (restart && fence.accepts(captured)) refresh()
    }
}
