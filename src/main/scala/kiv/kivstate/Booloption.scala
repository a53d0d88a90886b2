package kiv.kivstate

import kiv.util.KivType

/**
 * One switch of the options dialog: the option's name and whether it is on.
 */
case class Booloption(name : String, value : Boolean) extends KivType
