package kiv.prog

import scala.collection.mutable.ListBuffer

import kiv.expr.{PExpr, Xov}
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.spec.{LabelAssertions2, LabelRange, LabelRangedAssertions0, LabelVars1, Spec}
import kiv.util.Primitive.detunion_eq
import kiv.util.StringFct.labelless

/**
 * The assertions of the labels of a specification. The labelled annotations in the programs of
 * its declarations become labels (Labeled3) whose assertions the specification keeps
 * (LabelAssertions2), together with the variables in scope at each label (LabelVars1); assertions
 * given for ranges of labels (LabelRangedAssertions0) are added to every label in the range.
 */
object SpecAssertions {

  def annotations_speclist(speclist : List[Spec]) : List[LabelAssertions2] = speclist.flatMap(_.annotations).distinct

  def labvars_speclist(speclist : List[Spec]) : List[LabelVars1] = speclist.flatMap(_.speclabels).distinct

  def rename_spec_labassertions(annotations : List[LabelAssertions2], oldname : String, newname : String) : List[LabelAssertions2] =
    annotations.map(la => if (la.specname == oldname) la.copy(specname = newname) else la)

  def rename_spec_labelrangedassertions(labassertions : List[LabelRangedAssertions0], oldname : String, newname : String) : List[LabelRangedAssertions0] =
    labassertions.map(la => if (la.specname == oldname) la.copy(specname = newname) else la)

  /**
   * The assertions of label in procedure proc of the current specification, as they are written:
   * the caller substitutes the terms of substlist for the variables of the label.
   */
  def specassertionsforlabel(label : String, proc : Proc, substlist : Substlist, devinfo : Devinfo) : List[Assertion] =
    devinfo.devinfounit.specspec.toList.flatMap(_.annotations).filter(la => la.label == label && (la.proc eq proc)).flatMap(_.assertions)

  def inlabelrange(label : String, range : LabelRange) : Boolean =
    !labelless(label, range.fromlabel) && !labelless(range.tolabel, label)

  /**
   * Returns the declarations with their labelled annotations turned into labels, and the label
   * assertions and label variables of the specification: those given (of its subspecifications)
   * and those of its own labels.
   */
  def extractAnnotations(specname : String, rawdecllist : List[Anydeclaration], labassertions : List[LabelRangedAssertions0],
                         annotations : List[LabelAssertions2], speclabels : List[LabelVars1])
  : (List[Anydeclaration], List[LabelAssertions2], List[LabelVars1]) = {
    val found = ListBuffer[(Proc, String, List[Assertion], List[Xov])]()
    val adapteddecls = rawdecllist.map(decl => {
      val Procdecl(proc, fpl, prog) = decl.declprocdecl
      val sprog = extract_labels(prog, proc, fpl.allparams, found)
      if (sprog eq prog) decl
      else {
        val sprocdecl = decl.declprocdecl.copy(prog = sprog)
        decl match {
          case d : Declaration => d.copy(declprocdecl = sprocdecl)
          case d : Extdeclaration => d.copy(declprocdecl = sprocdecl)
          case d : LabOpdecl => d.copy(declprocdecl = sprocdecl)
          case d : Opdeclaration0 => d.copy(declprocdecl = sprocdecl)
        }
      }
    })
    val ownlabels = found.toList.map({ case (proc, label, _, vars) => LabelVars1(specname, Some(proc), label, vars) })
    val ownannotations = found.toList.map({ case (proc, label, al, _) => LabelAssertions2(specname, proc, label, al) })
    val alllabels = speclabels ::: ownlabels
    val rangeannotations = for {
      la <- labassertions
      lv <- alllabels
      if lv.specname == la.specname && lv.optproc.nonEmpty && la.labelrangelist.exists(inlabelrange(lv.label, _))
    } yield LabelAssertions2(lv.specname, lv.optproc.get, lv.label, la.assertions)
    (adapteddecls, annotations ::: ownannotations ::: rangeannotations, alllabels)
  }

  /**
   * Replaces each labelled annotation in prog by a label of proc that refers to the variables in
   * scope there (vars and the variables bound around it), and records it in found.
   */
  private def extract_labels(prog : PExpr, proc : Proc, vars : List[Xov], found : ListBuffer[(Proc, String, List[Assertion], List[Xov])]) : PExpr = {
    def ex(p : PExpr, vs : List[Xov]) : PExpr = extract_labels(p, proc, vs, found)
    def exv(p : PExpr) : PExpr = ex(p, vars)
    prog match {
      case Annotated(Some(label), optaction, al, optprog) =>
        found += ((proc, label, al, vars))
        Labeled3(label, proc, optaction, Substlist(vars, vars), optprog.map(exv))
      case p : Prog => p.map_subprogs((sp, bound) => ex(sp, detunion_eq(vars, bound)))
      case _ => prog
    }
  }
}
