package kiv.heuristic

import kiv.lemmabase.{Lemmabase, Lemmainfo0, LemmainfoList, Speclemmabase}

/*
 * The mixins of the cut heuristic for the theorem bases. The cut lemmas are selected in
 * kiv.spec.SpecFct (cutrules_from_base, is_cutrule), so these traits declare no members and
 * mixing them in adds nothing.
 */

trait CutFctLemmabase { self: Lemmabase => }

trait CutFctSpeclemmabase { self: Speclemmabase => }

trait CutLemmainfo { self: Lemmainfo0 => }

trait CutLemmainfoList { self: LemmainfoList => }
