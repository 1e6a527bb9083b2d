/*
 * Binds a modules service to one context and logger, so callers can add, start and stop modules
 * without passing either each time.
 */
package com.zalbeto.android.core.services

import android.content.Context
import com.zalbeto.android.core.ZalbetoModule

class ZalbetoModulesContextService internal constructor(
  private val ctx: Context,
  private val modulesService: ZalbetoModulesService,
  private val logger: ZalbetoLogger
) {

  fun addFromClasspathIfEmpty(): ZalbetoModulesService = modulesService.addFromClasspathIfEmpty(logger)

  /**
   * Returns this so additions can be chained.
   */
  fun addModule(module: ZalbetoModule): ZalbetoModulesContextService {
    modulesService.add(module)
    return this
  }

  fun isEmptyWithCtx(): Boolean = modulesService.isEmpty

  private fun startAllWithCtx() = modulesService.startAll(ctx, logger)

  fun stopAllWithCtx() = modulesService.stopAll(ctx, logger)

  /**
   * The classpath step runs before the start, so modules meant to be started here must be added
   * with addModule before this call.
   */
  fun startModules() {
    addFromClasspathIfEmpty()
    startAllWithCtx()
  }
}
