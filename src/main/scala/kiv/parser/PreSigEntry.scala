package kiv.parser

import kiv.expr.{Expr, Type, Xov}
import kiv.signature.InstallSigPreSigTyCo
import kiv.util.{KivType, Typeerror}

sealed abstract class PreSigEntry(val symloc : SymbolAndLocation, val comment : StringAndLocation) extends KivType with SourceLocation {
    /** @return The list of locations occurring in this signature entry */
    override def locations = List(symloc.loc, comment.loc)
    /**
     * Entries without a pretype, such as PreSigTyCo, keep this empty default.
     */
    def getAllPreTypes : List[PreType] = Nil
}

// optdomain is some expr if the operation has been defined with an explicit domain.
case class PreSigOp(override val symloc : SymbolAndLocation, typ : Type, pretype : PreType,
		    prioint : Int, optdomain : Option[Expr], override val comment : StringAndLocation)
     extends PreSigEntry(symloc, comment) {
    def opdefsym = symloc.sym
    /**
     * The pretype's constructor locations are appended after the symbol and comment locations.
     */
    override def locations = super.locations ::: pretype.pretycolocs
    override def getAllPreTypes = List(pretype)
}

case class PreSigProc(override val symloc : SymbolAndLocation, preproctype : PreProcType,
		      determp : Boolean, override val comment : StringAndLocation)
     extends PreSigEntry(symloc, comment) {
    override def locations = super.locations ::: preproctype.locations
    override def getAllPreTypes = preproctype.getAllPreTypes
}

case class PreSigTyCo(override val symloc : SymbolAndLocation, arity : Int,
		      override val comment : StringAndLocation)
     extends PreSigEntry(symloc, comment) with InstallSigPreSigTyCo

// flexiblep false means static variable.
case class PreSigVar(override val symloc : SymbolAndLocation, typ : Type, pretype : PreType,
		     flexiblep : Boolean, override val comment : StringAndLocation)
     extends PreSigEntry(symloc, comment) {
    // flexible variables start with an uppercase letter, static ones with a lowercase letter
    if (symloc.sym.name(0).isUpper != flexiblep)
           // This check runs in the constructor, so no PreSigVar can exist whose first-letter case
           // disagrees with flexiblep. A mismatch throws a Typeerror at the symbol's location.
           if(flexiblep)
             throw Typeerror(List("Flexible variable " + symloc.sym.name + " must start with uppercase letter"), symloc.loc)
           else throw Typeerror(List("Static variable " + symloc.sym.name + " cannot start with uppercase letter"), symloc.loc)
    override def locations = super.locations ::: pretype.pretycolocs
    override def getAllPreTypes = List(pretype)
    /**
     * The Xov takes flexiblep as its flexibility flag, and the source pretype is kept alongside
     * it.
     */
    def toPreXov = PreXov(Xov(symloc.sym, typ, flexiblep), symloc.loc, Some(pretype))
}
