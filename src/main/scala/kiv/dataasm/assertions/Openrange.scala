/*
 * Holds a procedure together with a mutable Apl and a label.
 */
package kiv.dataasm.assertions

import kiv.prog.{Apl, Proc}

class Openrange(val proc: Proc,var apl: Apl, var label: String) {

}
