/*
 * Turns a flat 40-element stored record into an AutomatonSpec9, just as the 39-field loader does.
 * Fields 0 to 33 are cast to the same argument positions. The machine list is again derived from
 * field 2 rather than read from storage. The returned pair couples the expected count 40 with the
 * converter.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.signature.Signature

// Loader converting the stored format with 40 fields into an AutomatonSpec9; field 34 is not used
object AutomatonSpec8{def convertLoad(): (Int, Array[Any] => Any) = ((40, ((fields : Array[Any]) => {
// The mapping matches the 39-field version up to fields(33). After that every index is shifted by
// one: fields(35) to fields(39) supply the arguments that the older format takes from fields(34)
// to fields(38). The result is still 40 constructor arguments, including the machine list rebuilt
// from field 2 via Machine.spec2machine. An array with fewer than 40 entries throws on the last
// access. A mismatched non-generic field throws ClassCastException at its cast.
AutomatonSpec9.apply(fields(0).asInstanceOf[String], fields(1).asInstanceOf[Symbol], fields(2).asInstanceOf[List[Spec]], fields(2).asInstanceOf[List[Spec]].flatMap((s : Spec) => Option.option2Iterable(Machine.spec2machine(s))), fields(3).asInstanceOf[kiv.signature.Csignature], fields(4).asInstanceOf[List[Cgen]], fields(5).asInstanceOf[List[Theorem]], fields(6).asInstanceOf[List[Theorem]], fields(7).asInstanceOf[List[kiv.automaton.AutomatonOption]], fields(8).asInstanceOf[List[kiv.expr.Xov]], fields(9).asInstanceOf[List[kiv.expr.Xov]], fields(10).asInstanceOf[List[kiv.expr.Xov]], fields(11).asInstanceOf[kiv.expr.Xov], fields(12).asInstanceOf[List[String]], fields(13).asInstanceOf[List[Constructordef]], fields(14).asInstanceOf[kiv.expr.Expr], fields(15).asInstanceOf[List[kiv.prog.LabOpdeclsWithAssertions]], fields(16).asInstanceOf[List[kiv.prog.LabOpdecl]], fields(17).asInstanceOf[Option[kiv.expr.Expr]], fields(18).asInstanceOf[String], fields(19).asInstanceOf[Spec], fields(20).asInstanceOf[Spec], fields(21).asInstanceOf[Spec], fields(22).asInstanceOf[Spec], fields(23).asInstanceOf[Spec], fields(24).asInstanceOf[Spec], fields(25).asInstanceOf[Spec], fields(26).asInstanceOf[List[Theorem]], fields(27).asInstanceOf[List[Theorem]], fields(28).asInstanceOf[List[Theorem]], fields(29).asInstanceOf[Signature], fields(30).asInstanceOf[List[kiv.proof.Seq]], fields(31).asInstanceOf[List[kiv.prog.Anydeclaration]], fields(32).asInstanceOf[Signature], fields(33).asInstanceOf[List[Gen]], fields(35).asInstanceOf[List[kiv.proof.Seq]], fields(36).asInstanceOf[List[kiv.prog.Anydeclaration]], fields(37).asInstanceOf[List[LabelVars1]], fields(38).asInstanceOf[List[LabelAssertions2]], fields(39).asInstanceOf[(kiv.expr.Expr, List[(String, kiv.expr.Expr)], kiv.expr.Expr, List[(String, String, Boolean)])])}) : (Array[Any] => Any)))
}
