/*
 * Wires the SDK object graph by hand. build first creates a configuration, logger, database and
 * API client, then passes them into private factory helpers that make each service. A single
 * callbacks, GDPR and repository instance goes to both the manager and the job service, so both
 * act on the same objects. Callers go through build or buildFromAppCtx.
 */
package com.zalbeto.android.core.services

import android.content.Context
import com.zalbeto.android.core.ZalbetoManager
import com.zalbeto.android.core.api.ApiClient
import com.zalbeto.android.core.api.EventApiEndpoints
import com.zalbeto.android.core.api.ShopperPrivacyEndpoints
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.model.Device
import com.zalbeto.android.core.repositories.BeaconRepository
import com.zalbeto.android.core.repositories.CoreDatabase
import com.zalbeto.android.core.repositories.DealActionRepository
import com.zalbeto.android.core.repositories.GDPRRepository
import com.zalbeto.android.core.repositories.GatewayRepository
import com.zalbeto.android.core.repositories.LocationRepository
import com.zalbeto.android.core.repositories.ShopperRepository
import com.evernote.android.job.JobManager

internal object ZalbetoManagerBuilder {

  private fun mkCallbacksService(ctx: Context, logger: ZalbetoLogger): ZalbetoCallbacksService =
    ZalbetoCallbacksService(ctx, logger)

  private fun mkGDPRComplianceService(
    configuration: ZalbetoConfiguration,
    database: CoreDatabase,
    client: ApiClient
  ): GDPRComplianceService = GDPRComplianceService(
    configuration,
    GDPRRepository(database),
    ShopperPrivacyEndpoints(client)
  )

  /**
   * The job service gets its own JobManager, a Device built from the context, and an
   * EventPublisher that reuses the given repository service and API client.
   */
  private fun mkJobService(
    ctx: Context,
    configuration: ZalbetoConfiguration,
    logger: ZalbetoLogger,
    client: ApiClient,
    repoService: RepoService,
    gdprService: GDPRComplianceService,
    callbacksService: ZalbetoCallbacksService
  ): JobService =
    JobService(
      configuration,
      logger,
      JobManager.create(ctx),
      Device.fromContextAndBuild(ctx),
      repoService,
      gdprService,
      EventPublisher(
        configuration,
        repoService,
        EventApiEndpoints(client)
      ),
      callbacksService
    )

  private fun mkModulesService(ctx: Context, logger: ZalbetoLogger): ZalbetoModulesContextService =
    ZalbetoModulesContextService(
      ctx,
      ZalbetoModulesService(),
      logger
    )

  private fun mkRepoService(
    ctx: Context,
    configuration: ZalbetoConfiguration,
    logger: ZalbetoLogger,
    database: CoreDatabase
  ): RepoService =
    RepoService(
      ctx,
      logger,
      GatewayRepository(database),
      BeaconRepository(database),
      DealActionRepository(database),
      LocationRepository(database),
      ShopperRepository(configuration, logger)
    )

  /**
   * Each call makes a new configuration, logger, client, state holder and set of services. The
   * database is obtained through CoreDatabase.getInstance rather than constructed, and the
   * callbacks listener sits in a companion shared by every instance.
   */
  fun build(ctx: Context): ZalbetoManager {
    val configuration = ZalbetoConfiguration(ctx)
    val logger = ZalbetoLogger(configuration)
    val coreDatabase = CoreDatabase.getInstance(ctx)
    val client = ApiClient(configuration, logger)
    // These three are created before the manager because the same instances must also go to
    // mkJobService; making separate ones there would split their state from the manager's.
    val callbacksService = mkCallbacksService(ctx, logger)
    val gdprService = mkGDPRComplianceService(configuration, coreDatabase, client)
    val repoService = mkRepoService(ctx, configuration, logger, coreDatabase)

    return ZalbetoManager(
      configuration,
      logger,
      ZalbetoStateHolder(),
      gdprService,
      repoService,
      mkModulesService(ctx, logger),
      callbacksService,
      mkJobService(
        ctx,
        configuration,
        logger,
        client,
        repoService,
        gdprService,
        callbacksService
      )
    )
  }

  /**
   * Builds the graph on the application context when there is one, so the long-lived services hold
   * that instead of the passed context; it falls back to ctx when applicationContext is null.
   */
  fun buildFromAppCtx(ctx: Context): ZalbetoManager = build(ctx.applicationContext ?: ctx)
}
