/*
 * Models a parsed formula-list pattern in one of three forms: a plain list of pre-expressions, two
 * expression lists around one formula-list metavariable, or the metavariable alone. Each form
 * gathers its source locations, pre-expressions and token groups by concatenating those of its
 * parts in order.
 */
package kiv.parser

import kiv.mvmatch.Flmv
import kiv.util.KivType

sealed abstract class PreFl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens


case class PreFl1(patfmalist1 : List[PreExpr]) extends PreFl {
   override def locations = patfmalist1.flatMap(_.locations);
   def getAllPreExprs = patfmalist1;
   def progTokens = patfmalist1.flatMap(_.progTokens)
   def labelTokens = patfmalist1.flatMap(_.labelTokens)
   def keywordTokens = patfmalist1.flatMap(_.keywordTokens)
}

case class PreFl3(patfmalist1 : List[PreExpr], flmv : PreFlmv, patfmalist2 : List[PreExpr] ) extends PreFl {
   /**
    * The metavariable's location is placed between the two lists' locations, so locations follow
    * source order even though the expression and token results leave the metavariable out.
    */
   override def locations = patfmalist1.flatMap(_.locations) ++ (flmv.loc :: patfmalist2.flatMap(_.locations));
   def getAllPreExprs = patfmalist1 ++ patfmalist2;
   def progTokens = (patfmalist1:::patfmalist2).flatMap(_.progTokens)
   def labelTokens = (patfmalist1:::patfmalist2).flatMap(_.labelTokens)
   def keywordTokens = (patfmalist1:::patfmalist2).flatMap(_.keywordTokens)
}

case class PreFlmv(flmv : Flmv, loc : Location) extends PreFl with PreMetaVariable {
   override def locations = loc :: Nil;
   def getAllPreExprs : List[PreExpr] = Nil;
   def progTokens : List[StringAndLocation] = Nil
   def labelTokens : List[PreLabelToken] = Nil
   def keywordTokens : List[StringAndLocation] = Nil

   def nameloc = new StringAndLocation(flmv.entrysym.name, loc)
}
