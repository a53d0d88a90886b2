package kiv.tl

/**
 * Singleton with no members, so initializing it has no effects.
 */
object LTL {
}
