package kiv.tl

import kiv.util.{Hashval, KivType}

/**
 * A strategy turns a rule on its subderivation's objects (A) into a rule on the objects it is
 * applied to (B); s_hash names the opening modality of the conclusions it handles.
 */
case class Strategy[A, B](s_hash: Hashval, s_func: Tlrule[A, A] => Tlrule[B, B]) extends KivType
