/*
 * Adds a pattern assignment's pattern term, for PatAsg and PatCasg, and then its pattern variable
 * to a signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatAssign {
  self : PatAssign =>

 
    def pcursig(sht:Currentsig):Currentsig = self match {
      case asg: PatAsg => asg.patvar.pcursig(asg.patterm.pcursig(sht))
      case rasg: PatRasg => rasg.patvar.pcursig(sht)
      case casg: PatCasg => 
				casg.patvar.pcursig(casg.patchooseterm.pcursig(sht))
    }
  
}
