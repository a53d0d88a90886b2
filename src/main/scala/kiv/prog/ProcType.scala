package kiv.prog

import kiv.expr.{TyCo, Type}
import kiv.latex.LatexSpecificationProcType
import kiv.parser.PreProcType
import kiv.signature.CurrentsigProcType
import kiv.spec.{MappedSort, Morphism}
import kiv.util.KivType
import kiv.util.Primitive.detunion_eq

/**
 * The type of a procedure: the types of its value, var and out parameters and its result type.
 */
case class ProcType(mvalueparams : List[Type], mvarparams : List[Type], moutparams : List[Type], resulttype : Type)
  extends KivType with CurrentsigProcType with LatexSpecificationProcType {

  def alltypes : List[Type] = mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype)

  /**
   * The sorts of all parameter types and the result type, each once.
   */
  def sorts_of_proctype : List[TyCo] = alltypes.foldLeft(List[TyCo]())((sorts, ty) => detunion_eq(sorts, ty.sorts_of_type))

  def proctype_any_member(sorts : List[TyCo]) : Boolean = sorts_of_proctype.exists(sorts.contains(_))

  /**
   * A parameter type mapped to several types gives several parameters; a result type mapped to
   * several types becomes their tuple type.
   */
  def ap_hmap(sortmap : Map[TyCo, MappedSort]) : ProcType =
    ProcType(mvalueparams.flatMap(_.ap_hmap(sortmap)), mvarparams.flatMap(_.ap_hmap(sortmap)),
             moutparams.flatMap(_.ap_hmap(sortmap)), Type.mktupty(resulttype.ap_hmap(sortmap)))

  /**
   * The same type as the parser writes it.
   */
  def proctypeToPreProctype : PreProcType =
    PreProcType(mvalueparams.map(_.typetopretype), mvarparams.map(_.typetopretype), moutparams.map(_.typetopretype),
                resulttype.typetopretype)

  def ap_morphism(morphism : Morphism) : ProcType =
    ProcType(mvalueparams.map(_.ap_morphism(morphism)), mvarparams.map(_.ap_morphism(morphism)),
             moutparams.map(_.ap_morphism(morphism)), resulttype.ap_morphism(morphism))
}
