package kiv.tl

import kiv.util.{Hashval, KivType}

/**
 * A primitive rule: primr_testfunc checks that the rule applies to a state and computes the
 * argument that primr_appfunc then uses to build the resulting state.
 */
case class Primtlrule[A, B, C](primr_name: String,
                               primr_testfunc: Tlstate[A] => C,
                               primr_appfunc: (Tlstate[A], C) => Tlstate[B],
                               primr_hash: Hashval) extends KivType
