/*
 * Gives a procedure declaration the call queries of its body, and a recursion test that follows
 * called procedures through a list of declarations.
 */
package kiv.prog

trait CalledprocsProcdecl {self:Procdecl=>

  def calls : List[Call] = prog.calls

  def precalled_procsyms : List[Symbol] = prog.precalled_procsyms

  /**
   * Whether the procedure can call itself, directly or through the procedures declared in pdl.
   */
  def is_recursive_procedure(pdl : List[Procdecl]) : Boolean = {
    def called(pd : Procdecl) : List[Proc] = pd.prog match { case p : Prog => p.calledprocs._1 case _ => Nil }
    // Depth-first search by reference identity. A procedure with no declaration in pdl adds
    // nothing, and seen stops cycles that never return to proc.
    def reach(todo : List[Proc], seen : List[Proc]) : Boolean = todo match {
      case Nil => false
      case p :: rest =>
        if (p eq proc) true
        else if (seen.exists(_ eq p)) reach(rest, seen)
        else reach(pdl.find(_.proc eq p).map(called).getOrElse(Nil) ::: rest, p :: seen)
    }
    reach(called(this), Nil)
  }
}
