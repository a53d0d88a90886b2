package kiv.prog

trait CalledprocsProcdecl {self:Procdecl=>

  /**
   * Delegates to the body; each call resets the shared collector.
   */
  def calls : List[Call] = prog.calls

  def precalled_procsyms : List[Symbol] = prog.precalled_procsyms
}
