package kiv.signature

/**
 * A meta variable of patterns (its symbol starts with '$'): a signature entry that a pattern
 * match binds to an object (see kiv.mvmatch.Mv.MVMatch).
 */
trait MVentry extends Sigentry
