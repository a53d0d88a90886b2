package kiv.signature

import kiv.expr.{TyOv, Type}
import kiv.parser._
import kiv.util.Typeerror

trait InstallSigPreType {
  self : PreType =>

  /**
   * The type that this pretype names in the signature of the parser pa: type constructors are
   * looked up there, type variables are cached.
   */
  def pretypetotype(pa : Parse) : Type = self match {
    case PreTyOv(sym) => GlobalSig.real_tyov(TyOv(sym))
    case PreTyAp(pretyco, args) if pretyco.pretycosym == GlobalSig.funtycosym =>
      Type.mkfuntype(args.init.map(_.pretypetotype(pa)), args.last.pretypetotype(pa))
    case PreTyAp(pretyco, args) => Type.mktyap(pa.mkparsedtyco(pretyco), args.map(_.pretypetotype(pa)))
    case _ => throw Typeerror(List("Type " + pp_pretype + " could not be determined"))
  }
}
