package kiv.kivstate

import scala.collection.mutable.{HashMap, HashSet}

import kiv.expr.NumOp
import kiv.fileio.Directory
import kiv.heuristic.PatternEntries
import kiv.lemmabase.Speclemmabase
import kiv.project.Locks.ProvedStateLock
import kiv.proof.Seq
import kiv.signature.Sigentry
import kiv.simplifier.{Datasimpstuff, Elimrule, RewriteLemmaEntry, SeqWithFeatures, UnfoldLemmaEntry}
import kiv.spec.{AnyDefOp, Spec}
import kiv.tl.{InstandRXvl, Primtlrule, Tlseq}
import kiv.util.KivType

/**
 * The data of the unit that is worked on: its specification and directories, the theorem bases of
 * the used specifications, and the simplifier, elimination, unfold and rewrite rules computed from
 * them. A proof of a specification lemma also holds its current local rules.
 */
case class Datas(modulename : String,
                 moduledirectory : Directory,
                 proofdirectory : Directory,
                 dataspec : Spec,
                 speclemmabases : List[Speclemmabase],
                 datasimp : Datasimpstuff,
                 datacurrentsimps : List[SeqWithFeatures],
                 datacurrentforwards : List[Seq],
                 datacurrentlocsimps : List[SeqWithFeatures],
                 datacurrentlocforwards : List[Seq],
                 elimrulelist : List[Elimrule],
                 provedstatelocks : List[ProvedStateLock],
                 // (transitive uses, transitive users) of each lemma
                 lemmahierarchy : (HashMap[String, List[String]], HashMap[String, List[String]]),
                 // (uses, users) of each defined operation
                 defophierarchy : (HashMap[AnyDefOp, HashSet[AnyDefOp]], HashMap[AnyDefOp, HashSet[AnyDefOp]]),
                 unfoldlemmas : HashMap[(AnyDefOp, Int), UnfoldLemmaEntry],
                 rewritelemmas : HashMap[Sigentry, List[RewriteLemmaEntry]],
                 patternentries : PatternEntries,
                 primlemmas : List[Primtlrule[Tlseq, Tlseq, InstandRXvl]],
                 smtdatalist : List[(String, kiv.smt.Algorithm)],
                 datasiginfo : List[(NumOp, String)]) extends KivType
