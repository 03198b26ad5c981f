/*
 * Declares lookup, write and removal of cheer trigger configs by id.
 */
package data.repositories

import com.lorritor.CheerTriggerConfig

interface CheerTriggerConfigRepository {
    fun get(id: Long): CheerTriggerConfig
    fun upsert(cheerTrigger: CheerTriggerConfig)
    fun delete(id: Long)
}
