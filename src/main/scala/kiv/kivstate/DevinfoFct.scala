/*
 * Keeps a list of unit infos keyed by unit name, either replacing or appending an entry, or moving
 * a named entry to the front while the others stay in order.
 */
package kiv.kivstate

import kiv.util.Basicfuns._
import kiv.project.Unitname

object DevinfoFct {

  def put_unitinfo_h(unit_name:Unitname, unit_info:Unitinfo, unit_infos:List[Unitinfo]):List[Unitinfo] =
    if (unit_infos==Nil) List(unit_info)
    else if (unit_name == unit_infos.head.unitinfoname) unit_info::unit_infos.tail
    else unit_infos.head::put_unitinfo_h(unit_name, unit_info, unit_infos.tail)

  def switch_unitinfo_h(unit_name:Unitname, unit_infos:List[Unitinfo]):List[Unitinfo] =
    if (unit_infos==Nil) fail
    else if (unit_name == unit_infos.head.unitinfoname) unit_infos
    else {                                     //      name1 5
                                               // name2 6 name1 5
                                               // name3 9 name2 6 name1 5
      val res = switch_unitinfo_h(unit_name, unit_infos.tail)
      // Example: for name1 in [name3, name2, name1], the tail gives [name1, name2], which becomes
      // [name1, name3, name2].
      res.head :: unit_infos.head :: res.tail
    }

}
