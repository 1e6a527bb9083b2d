/*
 * A lazily built, once-per-process wrapper around requery's SQLite source; repositories take its
 * configuration, as ConsentTest builds GDPRRepository from getInstance.
 */
package com.zalbeto.android.core.repositories

import android.content.Context
import com.zalbeto.android.core.Models
import com.zalbeto.android.core.services.SynchronizedLazyBuilder
import io.requery.android.sqlite.DatabaseSource
import io.requery.sql.Configuration

/**
 * The SDK's SQLite database, holding the entities of [Models.DEFAULT]; one per process.
 */
class CoreDatabase private constructor(ctx: Context) {

    /**
     * Built once, when the single instance is constructed.
     */
    val configuration: Configuration = DatabaseSource(ctx, Models.DEFAULT, DB_NAME, DB_VERSION).configuration

    /**
     * Holds the application context when there is one, so the single instance does not keep the
     * caller's context; otherwise it keeps the context it was given.
     */
    companion object : SynchronizedLazyBuilder<CoreDatabase, Context>({ CoreDatabase(it.applicationContext ?: it) }) {
        private const val DB_NAME = "zalbeto_core.db"
        private const val DB_VERSION = 1
    }
}
