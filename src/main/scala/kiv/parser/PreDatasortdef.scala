/*
 * Holds a parsed datatype sort definition; pretypes lists the type it defines plus the types its
 * constructor definitions report, and kivComments gathers its comments.
 */
package kiv.parser

import kiv.util._

//Kommentare von Datentypen
case class PreDatasortdef(datatyco: PreTyCo,
                          typevarlist: List[PreTyOv],
                          preconstructordeflist: List[PreConstructorDef],
                          datatycocomment: StringAndLocation,
                          //If true, generate also setters.
                          with_setters: Boolean
                           ) extends KivType {
  def pretypes = {
    // The applied constructor comes first, e.g. type variables a and b give PreTyAp(datatyco,
    // List(a, b)).
    val ap = PreTyAp(datatyco, typevarlist)
    ap::(preconstructordeflist.flatMap(x => x.pretypes))
  }
  def kivComments:List[StringAndLocation] = {
    val comLocs = datatycocomment :: preconstructordeflist.flatMap(_.kivComments)
    // The type comment stays ahead of the constructor comments, and any entry at ZeroLocation is
    // dropped.
    comLocs.filterNot(_.loc == ZeroLocation)
  }

}
