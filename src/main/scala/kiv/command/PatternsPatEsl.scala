/*
 * Collects the metavariables of a pattern exception-specification list into three accumulator
 * lists for terms, variables and lambdas.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatEsl {
  self: PatEsl =>
    def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = {
        self match {
          // A list metavariable adds nothing, so the accumulators come back unchanged.
          case Eslmv(_) => (term_mvs, var_mvs, lam_mvs)
          case pesl :PatEsl1 => {
              // Each specification, operator or default, passes the triple through its
              // expression's patspec_vars, in list order.
              val (x,y,z) = pesl.patexcspecs.foldLeft ((term_mvs, var_mvs, lam_mvs)) ((acc, exc) => {val (term_m, var_m, lam_m) = acc; exc match {
                  case PatOpExceptionSpecification(op, e) => { val (t,v,l) = e.patspec_vars(term_m, var_m, lam_m); (t,v,l) }
                  case PatDefaultExceptionSpecification(e) => { val (t,v,l) = e.patspec_vars(term_m, var_m, lam_m); (t,v,l) }
              }}) 
                (x,y,z)
          }
        }
    }
}
