/*
 * Recognises and rewrites access expressions: a variable under dot selectors (priority-1
 * operations whose name begins with '.'), outfix operations and applications of variable
 * functions. top_fctvar and top_asgfctvar walk such a chain down to its root variable. accessformp
 * and asgaccessformp test whether an expression has that shape and also require the matching
 * update operation to exist. shift_var_term turns an assignment to an access into an assignment to
 * the root variable by wrapping the new value in update terms, one per layer. shift_var_term_back
 * peels such update terms off a right-hand side again, and the PExpr variants repeat the same
 * steps.
 */
package kiv.expr

import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Primitive.contains_eq
import kiv.util.StringFct._

trait AccessformExpr { self: Expr =>

  /**
   * Starts with no forbidden variables, so it fails exactly where top_fctvar_h fails.
   */
  def top_fctvar: Xov = top_fctvar_h(List())

  /**
   * Returns the variable at the root of an access chain, collecting in usedvars the variables of
   * index arguments seen on the way down. Fails if the root is among them or the shape is not an
   * access. Example: for a.g the result is a, while f(f) with variable f fails because f is
   * already in usedvars.
   */
  def top_fctvar_h(usedvars: List[Xov]): Xov = {
    if (self.xovp) {
      if (contains_eq(usedvars, self)) {
        fail
      }
      else {
        self.asInstanceOf[Xov]
      }
    }
    else if (self.app) {
      val selfct = self.fct
      // A non-operation head such as a variable function is itself the accessed object, so its
      // argument variables become forbidden as the root.
      if (!selfct.opp) {
        selfct.top_fctvar_h(usedvars ::: self.termlist.flatMap(_.vars))
      }
      else if (selfct.outfixopp) {
        self.termlist.head.top_fctvar_h(usedvars ::: self.termlist.tail.flatMap(_.vars))
      }
      else {
        // Any other operation is accepted only as a selector, meaning priority 1 and a name
        // beginning with '.'; selecting adds no forbidden variables.
        if (selfct.prioint != 1) {
          fail
        }
        val selfromarg = self.termlist.head
        val selname = selfct.opsym.name
        val head = substring(selname, 1, 1)
        if (head != ".") {
          fail
        }
        selfromarg.top_fctvar_h(usedvars)
      }
    }
    else {
      fail
    }
  }

  /**
   * Same walk as top_fctvar_h but without checking that the root variable is absent from the index
   * arguments.
   */
  def top_asgfctvar: Xov = if (self.xovp) {
    self.asInstanceOf[Xov]
  }
  else if (self.app) {
    val selfct = self.fct
    if (!selfct.opp) {
      selfct.top_asgfctvar
    }
    else if (selfct.outfixopp) {
      self.termlist.head.top_asgfctvar
    }
    else {
      val prio = selfct.prioint
      if (prio != 1) {
        fail
      }
      val selfromarg = self.termlist.head
      val selname = selfct.opsym.name
      val head = substring(selname, 1, 1)
      if (head != ".") {
        fail
      }
      selfromarg.top_asgfctvar
    }
  }
  else {
    fail
  }

  /**
   * Turns acc := finexpr into root := newval and returns the root variable with the new value.
   * Each layer wraps finexpr in the update for its selector and recurses on the selected object.
   * Example: x.f with value v builds .f:=(x, v), and at x the result is (x, .f:=(x, v)).
   */
  def shift_var_term(finexpr: Expr): (Xov, Expr) = {
    if (self.xovp) return (self.asInstanceOf[Xov], finexpr)
    if (!self.app) {
      fail
    }
    val selfct = self.fct
    if (!selfct.opp) {
      // A variable function f(a) becomes the modification operation for f's type applied to f, a
      // and the value; the recursion then continues on f.
      val modfunvec = GlobalSig.mkmodfun_op(selfct.typ)
      return (self.fct).shift_var_term(Ap(modfunvec, selfct :: self.termlist ::: List(finexpr)))
    }
    // Operations are expected as InstOp, so the instantiated argument and result types can be read
    // alongside the declared ones.
    val (selfctop, seliargtys, seliresty) = selfct match {
      case InstOp(selop, Funtype(iargtys, iselresty)) => (selop, iargtys, iselresty)
    }

    val selop = selfctop.opsym
    val Funtype(selargtys, selresty) = selfctop.typ
    // An update type takes the selector's arguments plus the new value and returns the first
    // argument's type. For example, selector (A, B) -> R gives (A, B, R) -> A, built once for the
    // declared type and once for the instantiated type.
    val (updtype, iupdtype) = (Type.mkfuntype(selargtys ::: List(selresty), selargtys.head), Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head))
    if (Outfixsym.outfixsymp(selop)) {
      val funvar_args = self.termlist
      val funvar = funvar_args.head
      // Outfix updates reuse the selector's own symbol at the update type and take all selector
      // arguments plus the value.
      val updop = OpXovConstrs.makeop(selop, updtype)
      funvar.shift_var_term(Ap(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))
    }
    else {
      val selprio = selfctop.prioint
      if (selprio != 1) {
        fail
      }
      val selname = selop.name
      val head = substring(selname, 1, 1)
      if (head != ".") {
        fail
      }
      // A dot selector .f is updated by the operation named .f:=, which makeop must find at
      // updtype.
      val updname = selname + ":="
      val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
      val selfromarg = self.termlist.head
      selfromarg.shift_var_term(Ap(InstOp(updop, iupdtype), List(selfromarg, finexpr)))
    }
  }
  /**
   * Same rewriting as shift_var_term, but built with mkpap so that the value and the resulting
   * terms may be PExprs.
   */
  def shift_var_term_pexpr(finexpr: PExpr): (Xov, PExpr) = {
    if (self.xovp) return (self.asInstanceOf[Xov], finexpr)
    if (!self.app) {
      fail
    }
    val selfct = self.fct
    if (!selfct.opp) {
      val modfunvec = GlobalSig.mkmodfun_op(selfct.typ)
      return (self.fct).shift_var_term_pexpr(ExprConstrs.mkpap(modfunvec, selfct :: self.termlist ::: List(finexpr)))
    }
    val (selfctop, seliargtys, seliresty) = selfct match {
      case InstOp(selop, Funtype(iargtys, iselresty)) => (selop, iargtys, iselresty)
    }

    val selop = selfctop.opsym
    val Funtype(selargtys, selresty) = selfctop.typ
    val (updtype, iupdtype) = (Type.mkfuntype(selargtys ::: List(selresty), selargtys.head), Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head))
    if (Outfixsym.outfixsymp(selop)) {
      val funvar_args = self.termlist
      val funvar = funvar_args.head
      val updop = OpXovConstrs.makeop(selop, updtype)
      funvar.shift_var_term_pexpr(ExprConstrs.mkpap(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))
    }
    else {
      val selprio = selfctop.prioint
      if (selprio != 1) {
        fail
      }
      val selname = selop.name
      val head = substring(selname, 1, 1)
      if (head != ".") {
        fail
      }
      val updname = selname + ":="
      val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
      val selfromarg = self.termlist.head
      selfromarg.shift_var_term_pexpr(ExprConstrs.mkpap(InstOp(updop, iupdtype), List(selfromarg, finexpr)))
    }
  }


  // Undoes shift_var_term: rebuilds the access expression from an update of this in rhs
  def shift_var_term_back(rhs: Expr, usecurrentsig : Boolean): (Expr, Expr) = {
    // Returns the pair unchanged unless rhs applies an operation whose first argument is exactly
    // this expression; each successful step reverses one layer of shift_var_term.
    if (!(rhs.app && rhs.termlist.length > 1 && rhs.termlist.head == self && rhs.fct.opp )) return (self, rhs)
    if (rhs.fct.modfunopp && rhs.termlist.length > 2) {
      // A modification of a variable function, mod(self, a, v), turns back into self(a), with v as
      // the remaining right-hand side.
      return (Ap(self, rhs.termlist.init.tail)).shift_var_term_back(rhs.termlist.last, usecurrentsig)
    }
    // The update type's last argument is the new value, whose type is the selector's result, and
    // the arguments before it are the selector's own. These give selty and its instantiated form
    // iselty.
    val (iselresty, iargtys) = rhs.fct.typ match {
        case Funtype(xiargtys :+ xiselresty, _) => (xiselresty, xiargtys)
    }
    val (selresty, argtys) = rhs.fct.rawop.typ match {
        case Funtype(xargtys :+ xselresty, _) => (xselresty, xargtys)
    }

    val (iselty, selty, modopsym) = (Type.mkfuntype(iargtys, iselresty), Type.mkfuntype(argtys, selresty), rhs.fct.rawop.opsym)

    if (Outfixsym.outfixsymp(modopsym)) {
      val (fun_args_res_types) = rhs.fct.rawop.typ.typelist
      Type.mkfuntype(fun_args_res_types.init, fun_args_res_types.last)
      // usecurrentsig chooses lookup in the current or the cached signature; if no selector of
      // type selty exists, the pair is returned unchanged.
      val optselop = if (usecurrentsig) OpXovConstrs.makeop_opt(modopsym, selty) else OpXovConstrs.makecachedop_opt(modopsym, selty)
      optselop match {
        case None => (self, rhs)
        // rhs.termlist.init keeps self as the first selector argument and drops the value, which
        // becomes the new right-hand side.
        case Some(selop) =>
          (Ap(InstOp(selop, iselty), rhs.termlist.init)).shift_var_term_back(rhs.termlist.last, usecurrentsig)
      }
    }
    else {
      val prio = rhs.fct.rawop.prioint
      if (prio != 0 && prio != 16 && rhs.termlist.length == 2) {
        //special treatment only if prio != 0 and != 16, and only 1 arg (otherwise we would have stepped already)
        val modname = modopsym.name
        // The selector name is the update name without its two-character ':=' suffix. For example,
        // '.f:=' has length 4, so sellen 2 yields '.f'; requiring sellen > 0 rejects a bare ':='.
        val (modlen, sellen) = (modname.length, modname.length - 2)
        if (!(modname(0) == '.' && sellen > 0 && modname.substring(sellen, modlen) == ":=")) return (self, rhs)

        val selname = modname.substring(0, sellen)

        val opopt = if (usecurrentsig) OpXovConstrs.makeop_opt(mksym(selname), selty) else OpXovConstrs.makecachedop_opt(mksym(selname), selty)
        opopt match {
          case None => (self, rhs)
          case Some(selop) =>
            (Ap(InstOp(selop, iselty), List(rhs.termlist.head))).shift_var_term_back(rhs.termlist(1), usecurrentsig)
        }
      } else (self, rhs)
    }
  }

  /**
   * Mirrors shift_var_term_back for a PExpr right-hand side; its recursive steps go through
   * shift_var_term_back.
   */
  def shift_var_term_back_pexpr(rhs: PExpr, usecurrentsig : Boolean): (Expr, PExpr) = {
    if (!(rhs.app && rhs.termlist.length > 1 && rhs.termlist.head == self && rhs.fct.opp )) return (self, rhs)
    if (rhs.fct.modfunopp && rhs.termlist.length > 2) {
      return (Ap(self, rhs.termlist.init.tail)).shift_var_term_back(rhs.termlist.last, usecurrentsig)
    }
    val (iselresty, iargtys) = rhs.fct.typ match {
        case Funtype(xiargtys :+ xiselresty, _) => (xiselresty, xiargtys)
    }
    val (selresty, argtys) = rhs.fct.rawop.typ match {
        case Funtype(xargtys :+ xselresty, _) => (xselresty, xargtys)
    }

    val (iselty, selty, modopsym) = (Type.mkfuntype(iargtys, iselresty), Type.mkfuntype(argtys, selresty), rhs.fct.rawop.opsym)

    if (Outfixsym.outfixsymp(modopsym)) {
      val (fun_args_res_types) = rhs.fct.rawop.typ.typelist
      Type.mkfuntype(fun_args_res_types.init, fun_args_res_types.last)
      val optselop = if (usecurrentsig) OpXovConstrs.makeop_opt(modopsym, selty) else OpXovConstrs.makecachedop_opt(modopsym, selty)
      optselop match {
        case None => (self, rhs)
        case Some(selop) =>
          (Ap(InstOp(selop, iselty), rhs.termlist.init)).shift_var_term_back(rhs.termlist.last, usecurrentsig)
      }
    }
    else {
      val prio = rhs.fct.rawop.prioint
      if (prio != 0 && prio != 16 && rhs.termlist.length == 2) {
        //special treatment only if prio != 0 and != 16, and only 1 arg (otherwise we would have stepped already)
        val modname = modopsym.name
        val (modlen, sellen) = (modname.length, modname.length - 2)
        if (!(modname(0) == '.' && sellen > 0 && modname.substring(sellen, modlen) == ":=")) return (self, rhs)

        val selname = modname.substring(0, sellen)

        val opopt = if (usecurrentsig) OpXovConstrs.makeop_opt(mksym(selname), selty) else OpXovConstrs.makecachedop_opt(mksym(selname), selty)
        opopt match {
          case None => (self, rhs)
          case Some(selop) =>
            (Ap(InstOp(selop, iselty), List(rhs.termlist.head))).shift_var_term_back(rhs.termlist(1), usecurrentsig)
        }
      } else (self, rhs)
    }
  }

  /**
   * Accepts the shape top_fctvar_h walks, and additionally requires each needed update operation
   * to exist; makeop throwing is read as false. usedvars keeps the root out of the index
   * arguments, and argsmustbevars demands that outfix and function arguments be variables.
   */
  def accessformp(usedvars: List[Xov] = List(), argsmustbevars: Boolean = false): Boolean = {
    if (self.xovp) !contains_eq(usedvars, self)
    else if (self.app) {
      if (self.fct.opp) {
        if (Outfixsym.outfixsymp(self.fct.opsym)) {
          val selop = self.fct
          val selopsym = selop.opsym
          val seltype = selop.typ
          val funvar :: args = self.termlist
          if (argsmustbevars && (args exists (_.xovp==false)))
            false
          else {
            val funvar_arg_types = seltype.typelist
            try {
              // Only checks that the outfix update at (arguments, result) -> first-argument type
              // can be built; the built operation is discarded.
              OpXovConstrs.makeop(selopsym, Type.mkfuntype(funvar_arg_types ::: List(seltype.typ), funvar_arg_types.head))
              funvar.accessformp(usedvars ::: args.flatMap(_.vars), argsmustbevars)
            }
            catch {
              case _: Throwable => false
            }
          }
        }
        else if (self.fct.prioint == 1) {
          val (selfct, selfromarg) = (self.fct, self.termlist.head)
          val (selfctsym, seltype) = (selfct.opsym, selfct.typ)
          val selname = selfctsym.name

          val head = substring(selname, 1, 1)
          if (head != ".") false
          else {
            val modname = selname + ":="
            try {
              // Checks that .f:= exists at (object type, selected type) -> object type before
              // descending into the object.
              OpXovConstrs.makeop(Symbol(modname), Type.mkfuntype(List(seltype.typelist.head, seltype.typ), seltype.typelist.head))
              selfromarg.accessformp(usedvars, argsmustbevars)
            }
            catch {
              case _: Throwable => false
            }
          }
        }
        else false
      }
      else if (argsmustbevars && (self.termlist exists (_.xovp==false)))
        false
      else self.fct.accessformp(usedvars ::: self.termlist.flatMap(_.vars), argsmustbevars)
    }
    else false
  }

  // checks whether this is a variable under selector, outfix and function applications
  def asgaccessformp: Boolean = {
    // Unlike accessformp, it places no restriction on the variables in index arguments, which
    // matches top_asgfctvar.
    if (self.xovp) true
    else if (self.app) {
      if (self.fct.opp){
        if (Outfixsym.outfixsymp(self.fct.opsym)) {
          val selop = self.fct
          val selopsym = selop.opsym
          val seltype = selop.typ
          val funvar :: _ = self.termlist
          val funvar_arg_types = seltype.typelist
          try {
              OpXovConstrs.makeop(selopsym, Type.mkfuntype(funvar_arg_types ::: List(seltype.typ), funvar_arg_types.head))
              funvar.asgaccessformp
          }
          catch {
            case _: Throwable => false
          }
        }
        else if (self.fct.prioint == 1) {
          val (selfct, selfromarg) = (self.fct, self.termlist.head)
          val (selfctsym, seltype) = (selfct.opsym, selfct.typ)
          val selname = selfctsym.name

          val head = substring(selname, 1, 1)
          if (head != ".") false
          else {
            val modname = selname + ":="
            try {
              OpXovConstrs.makeop(Symbol(modname), Type.mkfuntype(List(seltype.typelist.head, seltype.typ), seltype.typelist.head))
              selfromarg.asgaccessformp
            }
            catch {
              case _: Throwable => false
            }
          }
        }
        else false
      }
      else self.fct.asgaccessformp
    }

    else false
  }

}
