/*
 * Lheuinfo variant that carries only an oldstatevars list of Xov.
 */
package kiv.heuristic

import kiv.expr.Xov

case class Oldstatevarsinfo(override val oldstatevars : List[Xov]) extends Lheuinfo
