/*
 * Stores call rules: list all of them, insert or replace one, or delete one by id.
 */
package app.barrera.domain

interface RuleRepository {
    fun getAll(): List<CallRule>

    fun upsert(rule: CallRule)

    fun delete(id: String)
}
