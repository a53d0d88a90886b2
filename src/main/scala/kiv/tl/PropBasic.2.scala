package kiv.tl

/**
 * Has no members, so referring to it only triggers initialization.
 */
object PropBasic {
}
