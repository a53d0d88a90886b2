/*
 * Pairs a concrete procedure with an abstract procedure, with an abstract procedure plus LinPoint
 * records, or with an abstract program. The base class defaults three predicates to false, and
 * each case class turns exactly one to true, so callers can tell the variant apart without pattern
 * matching.
 */
package kiv.spec

import kiv.prog.{Proc,Prog}
import kiv.util.KivType
import kiv.printer.{Prepenv, Prepobj}

abstract class ProcOrProgMapping() extends KivType {
    val concreteProc: Proc
    def procmappingp = false
    def procmappingwithlpsp = false
    def progmappingp = false
    /**
     * All three variants share this one printer hook.
     */
    override def prep(container: Any,pos: Int,pe: Prepenv): Prepobj = pe.prep_procorprogmapping(container,pos,this)
}

case class ProcMapping(override val concreteProc: Proc, abstractProc: Proc) extends ProcOrProgMapping() {
    override def procmappingp = true
}

case class ProcMappingWithLPs(override val concreteProc: Proc, abstractProc: Proc, linpoints: List[LinPoint]) extends ProcOrProgMapping() {
    override def procmappingwithlpsp = true
}

case class ProgMapping(override val concreteProc: Proc, abstractProg: Prog) extends ProcOrProgMapping() {
    override def progmappingp = true
}
