/*
 * Reads and writes cheer trigger configs by passing the generated CheerTriggerConfig row straight
 * to its queries, with no mapping.
 */
package data.repositories

import com.lorritor.CheerTriggerConfig
import com.lorritor.Database

class CheerTriggerConfigRepositoryImpl(
    private val database: Database,
) : CheerTriggerConfigRepository {
    /**
     * executeAsOne expects exactly one row, so a missing id fails instead of returning null.
     */
    override fun get(id: Long): CheerTriggerConfig = database.cheerTriggerConfigQueries.select(id).executeAsOne()

    override fun upsert(cheerTrigger: CheerTriggerConfig) {
        database.cheerTriggerConfigQueries.upsert(
            trigger_id = cheerTrigger.trigger_id,
            cost = cheerTrigger.cost,
            min_cost = cheerTrigger.min_cost,
            max_cost = cheerTrigger.max_cost,
        )
    }

    override fun delete(id: Long) {
        database.cheerTriggerConfigQueries.delete(id)
    }
}
