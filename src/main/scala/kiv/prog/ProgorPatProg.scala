/*
 * Marker trait with no members, grouping programs under KivType.
 */
package kiv.prog

import kiv.util.KivType

trait ProgorPatProg extends KivType
