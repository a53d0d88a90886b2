package kiv.signature

/**
 * The common kind of operations (and numerals) and procedures.
 */
trait OpOrProc extends Sigentry
