/*
 * Holds one lifecycle listener shared by every instance and passes each stop reason to it, along
 * with the context given at construction; the set and remove methods swap that shared listener.
 */
package com.zalbeto.android.core.services

import android.content.Context
import com.zalbeto.android.core.extensions.doOnMainThread
import com.zalbeto.android.core.model.ZalbetoLifecycleListener
import com.zalbeto.android.core.model.ZalbetoStoppedReason

class ZalbetoCallbacksService(
  private val ctx: Context,
  private val logger: ZalbetoLogger
) {

  companion object {
    /**
     * This no-op fallback lets notifyLifecycleListeners call a listener without a null check;
     * removeLifecycleListener puts it back.
     */
    private val defaultLifecycleListener = object : ZalbetoLifecycleListener {
      override fun onUnexpectedStop(context: Context, reason: ZalbetoStoppedReason) {}
    }

    /**
     * Because it lives in the companion, all instances share one listener, and volatile makes a
     * swap on one thread visible to the others.
     */
    @Volatile
    private var lifecycleListener: ZalbetoLifecycleListener = defaultLifecycleListener
  }

  fun notifyLifecycleListeners(reason: ZalbetoStoppedReason) {
    doOnMainThread(logger) {
      lifecycleListener.onUnexpectedStop(ctx, reason)
    }
  }

  fun removeLifecycleListener() {
    lifecycleListener = defaultLifecycleListener
  }

  fun setLifecycleListener(lifecycleListener: ZalbetoLifecycleListener?) {
    // A null argument is ignored and the current listener stays in place; use
    // removeLifecycleListener to clear it.
    if (lifecycleListener != null) {
      ZalbetoCallbacksService.lifecycleListener = lifecycleListener
    }
  }
}
