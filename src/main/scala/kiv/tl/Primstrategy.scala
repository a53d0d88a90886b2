/*
 * Holds a hash, a down function yielding premise state and MT, and an up function rebuilding the
 * conclusion state.
 */
package kiv.tl

import kiv.tl.Param.MT
import kiv.util.{Hashval, KivType}

case class Primstrategy[CONC, PREM](prims_hash : Hashval, prims_downfun : Tlstate[CONC] => (Tlstate[PREM], MT),
				    prims_upfun : (Tlstate[CONC], MT, Tlstate[PREM]) => Tlstate[CONC]) extends KivType {
}
