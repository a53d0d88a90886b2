/*
 * Helpers that join the computed sets and transient lists of program parts. cotr_seq and the
 * sequential functions treat parts as run in order. The choice functions treat them as
 * alternatives: computed sets are intersected and transient lists concatenated. Further helpers
 * gather free variables of expression lists and exception specifications, and copy a list without
 * local variables. Most helpers grow and return their first buffers instead of copying, so callers
 * must pass buffers they own.
 */
package kiv.expr

import scala.collection.mutable.{HashSet, ListBuffer}

object FreeVars{

/**
 * Changes co1, tr1 and co2 in place. For example, co1={x}, tr1=[y], co2={y,z}, tr2=[x,w] gives
 * tr=[y,w] and co={x,z}; y is not computed because the first part read it.
 */
def cotr_seq(co1 : HashSet[Xov], tr1 : ListBuffer[Xov], co2 : HashSet[Xov], tr2: ListBuffer[Xov]) : (HashSet[Xov], ListBuffer[Xov]) = {
  val tr = tr1 ++= (tr2.filter(x => !co1.contains(x)))
  (co1 ++= (co2 --= tr1),tr)
}

/**
 * progli must be non-empty, since head fails on an empty list.
 */
def trans_sequential(progli : List[PExpr]) : ListBuffer[Xov] =
  if (progli.tail.isEmpty) progli.head.trans_prog_h else {
    val (co1,tr1) = progli.head.cotr_prog_h
    tr1 ++= (trans_sequential(progli.tail).filter(x => !(co1 contains x)))
  }

/**
 * progli must be non-empty. The tail is combined first and then sequenced after the head.
 */
def cotr_sequential(progli : List[PExpr]) : (HashSet[Xov], ListBuffer[Xov]) =
  if (progli.tail.isEmpty) progli.head.cotr_prog_h else {
    val (co1,tr1) = progli.head.cotr_prog_h
    val (co2,tr2) = cotr_sequential(progli.tail)
    cotr_seq(co1,tr1,co2,tr2)
  }

def trans_nchoices(progli: List[PExpr]) : ListBuffer[Xov] = progli.foldLeft(ListBuffer[Xov]())((tr, elem) => tr ++= elem.trans_prog_h)
/**
 * trs must be non-empty; all later lists are appended into the first one.
 */
def trans_choices(trs : List[ListBuffer[Xov]]) : ListBuffer[Xov] = trs.tail.foldLeft(trs.head)((tr1,tr2) => tr1 ++= tr2)

def cotr_choices(cotrs : List[(HashSet[Xov], ListBuffer[Xov])]) : (HashSet[Xov], ListBuffer[Xov]) =
  cotrs.tail.foldLeft(cotrs.head)((cotr1,cotr2) => cotr_choice(cotr1._1,cotr1._2,cotr2._1,cotr2._2))

  // A HashSet works as a membership predicate, so the filter gives the intersection of co1 and
  // co2.
  def cotr_choice(co1: HashSet[Xov], tr1: ListBuffer[Xov], co2: HashSet[Xov], tr2: ListBuffer[Xov]): (HashSet[Xov], ListBuffer[Xov]) = (co1.filter(co2), tr1 ++= tr2)

  def cotr_nchoices(progli: List[PExpr]) : (HashSet[Xov], ListBuffer[Xov]) =
    progli.foldLeft((HashSet[Xov](), ListBuffer[Xov]()))((cotr, elem) => {
      val (co1,tr1) = cotr
      val (co01,tr01) = elem.cotr_prog_h
      (co1.filter(co01),tr1 ++= tr01)
    })

  def exceptions_trans(exceptions : List[ExceptionSpecification]) : ListBuffer[Xov] =
    exceptions.foldLeft(ListBuffer[Xov]())((trans,specification) =>
      specification match {
        case OpExceptionSpecification(_, fma) => fma.trans_h(trans)
        case DefaultExceptionSpecification(fma) => fma.trans_h(trans)
      })

  def exceptions_free_h(exceptions : List[ExceptionSpecification]) : ListBuffer[Xov] =
    exceptions.foldLeft(ListBuffer[Xov]())((fre,specification) =>
      specification match {
        case OpExceptionSpecification(_, fma) => fma.free_h(fre)
        case DefaultExceptionSpecification(fma) => fma.free_h(fre)
      })

  def free_exprlist(tli: List[Expr]): List[Xov] = tli.foldLeft(ListBuffer[Xov]())((x, y) => y.free_h(x)).toList.distinct

  // copies lb without the local variables and without duplicates
  def removeAll(lb : ListBuffer[Xov], localvars : List[Xov]) : ListBuffer[Xov] = {
    val reslb = new ListBuffer[Xov]()
    // hash set for fast lookup of the local variables
    val seen = new HashSet[Xov]() ++ localvars
    // Local variables are already in seen, so the same test drops them and repeated entries. For
    // example, lb=[a,b,a,c] with localvars=[c] gives [a,b].
    for(x <- lb){
      if(seen(x) == false){
        reslb += x
        seen += x
      }
    }
    reslb
  }

}
