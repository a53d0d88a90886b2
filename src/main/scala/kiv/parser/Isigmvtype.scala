package kiv.parser

// Looks up the kinds of signature and meta variables by name
trait Isigmvtype {

	/**
	 * Each lookup returns an integer kind code chosen by the implementation.
	 */
	def sigtype(name : String) : Int
	def outsigtype(name : String) : Int
	def mvtype(name : String) : Int
}
