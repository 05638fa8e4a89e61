/*
 * Binds a Sentry Context to a coroutine through a thread-local that is set while the coroutine
 * runs on a thread, and the companion hands that thread-local to Sentry as its ContextManager.
 */
package kr.fennevio.sentry.coroutine

import io.sentry.context.Context
import io.sentry.context.ContextManager
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

class SentryContext(private val context: Context) : ThreadContextElement<Context?> {

    companion object Key : CoroutineContext.Key<SentryContext>, ContextManager {
        private val current = ThreadLocal<Context?>()

        /**
         * With nothing bound, each call builds a new empty Context, so nothing set there is kept.
         */
        override fun getContext() = current.get() ?: Context()

        override fun clear() = getContext().clear()
    }

    override val key get() = Key

    /**
     * Returns the previous value so that restoreThreadContext can put it back.
     */
    override fun updateThreadContext(context: CoroutineContext) = current.get().also { current.set(this.context) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Context?) = current.set(oldState)
}
