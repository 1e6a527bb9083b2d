/*
 * Runs delete, select and insert queries for one entity class through a requery
 * KotlinEntityDataStore, each inside a dataStore block whose receiver is the store. Subclasses
 * supply the entity class and a Long time attribute; every time-based query sorts or filters on
 * it, so it defines newest and oldest.
 */
package com.zalbeto.android.core.repositories

import io.requery.meta.AttributeDelegate
import io.requery.query.Condition
import io.requery.sql.KotlinEntityDataStore
import kotlin.reflect.KClass

/**
 * The purpose of this class is to be a base for DataRepository classes that define how the app is
 * storing and reading core event data.
 */
abstract class EventDataRepository<E : Any>(
    db: CoreDatabase,
    private val entityClass: KClass<E>,
    private val timeAttribute: AttributeDelegate<E, Long>
) {

    protected val dataStore = KotlinEntityDataStore<E>(db.configuration)

    fun deleteAll(): Int {
        return dataStore {
            delete(entityClass)
                .get()
                .value()
        }
    }

    /**
     * lte makes the cutoff inclusive: with last = 1000, a row whose time is exactly 1000 is
     * deleted too.
     */
    fun deleteOlderThan(last: Long): Int {
        return dataStore {
            delete(entityClass)
                .where(timeAttribute.lte(last))
                .get()
                .value()
        }
    }

    fun findNewest(limit: Int): List<E> {
        return dataStore {
            select(entityClass)
                .orderBy(timeAttribute.desc())
                .limit(limit)
                .get()
                .toList()
        }
    }

    /**
     * The condition filters before ordering and limit, so limit counts only matching rows.
     */
    fun findNewestWithFilter(limit: Int, condition: Condition<*, *>): List<E> {
        return dataStore {
            select(entityClass)
                    .where(condition)
                    .orderBy(timeAttribute.desc())
                    .limit(limit)
                    .get()
                    .toList()
        }
    }


    fun findOldest(limit: Int): List<E> {
        return dataStore {
            select(entityClass)
                .orderBy(timeAttribute.asc())
                .limit(limit)
                .get()
                .toList()
        }
    }

    /**
     * Returns the generated key of the inserted row, read as keyClass.
     */
    fun <K : Any> save(event: E, keyClass: KClass<K>): K {
        return dataStore { insert(event, keyClass) }
    }

    /**
     * Returns how many results the batch insert yields.
     */
    fun saveAll(events: List<E>): Int {
        return dataStore { insert(events).count() }
    }

}
