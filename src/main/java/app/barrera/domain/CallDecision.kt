/*
 * The two possible outcomes of screening an incoming call: allow or block.
 */
package app.barrera.domain

enum class CallDecision {
    ALLOW,
    BLOCK,
}
