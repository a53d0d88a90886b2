/*
 * Parsed symbol-map entries form a sealed family, so matches over PreSymmap can be checked for
 * exhaustiveness; every variant keeps its own comment with location.
 */
package kiv.parser

import kiv.expr._
import kiv.util._
import kiv.module.Exprorproc

/* ----------------------------- symmaps ---------------------------- */
sealed abstract class PreSymmap extends KivType
/**
 * Targets are held both as Type and as PreType lists, beside two Expr fields.
 */
case class Presortmap (prepolysort: PreType, maptypelist: List[Type],
                       mappretypelist: List[PreType], restrexpr: Expr, eqexpr: Expr, mapcomment: StringAndLocation) extends PreSymmap
case class Prevarmap (vari: PreXov, mapvarlist: List[PreXov], mapcomment: StringAndLocation) extends PreSymmap
/**
 * The pretype may be absent (None); each target, an expression or procedure, keeps its own
 * Location.
 */
case class Preopmap(op: Op, locoriginal: Location, optionalpretype: Option[PreType],
                    mapopvarproclist: List[(Exprorproc, Location)], mapcomment: StringAndLocation) extends PreSymmap
case class Preopvarprocmap(opvarproc: AnySymAndLocation, optionalpretype: Option[PreType],
                           mapopvarproclist: List[(Exprorproc, Location)], mapcomment: StringAndLocation) extends PreSymmap
