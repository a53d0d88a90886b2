/*implementation of constructor functions for contracts*/

package kiv.spec

import kiv.expr.Expr

/**
 * Each factory forwards its arguments unchanged and in the same order to the constructor of the
 * matching contract class, then returns the new instance.
 */
object ContractConstrs {

/*Partial contract*/
def mkpartialcontract(name : String, 
			precondition : Expr,
			postcondition : Expr) : Partialcontract =
	new Partialcontract(name, 
				precondition,  
				postcondition)

/*Total contract*/
def mktotalcontract(name : String,
			precondition : Expr, 
			postcondition : Expr) : Totalcontract =
	new Totalcontract(name, 
				precondition,  
				postcondition)

/*Totalstruct contract*/
def mktotalstructcontract(name : String,
			precondition : Expr,
			postcondition : Expr,
			structbound : Expr) : Totalstructcontract = 
	// The structbound expression goes last, after the postcondition.
	new Totalstructcontract(name, 
				precondition, 
				postcondition, 
				structbound)

/*Totalwf contract*/
def mktotalwfcontract(name : String,
			 precondition : Expr,  
			postcondition : Expr, 
			structbound : Expr) : Totalwfcontract = 
new Totalwfcontract(name, 
			precondition, 
			postcondition, 
			structbound)

/*Totalrgi contract*/
def mktotalrgicontract(name : String,
			precondition : Expr, 
			rely : Expr, 
			guarantee : Expr, 
			inv : Expr, 
			postcondition : Expr) : Totalrgicontract = 
	// Rely, guarantee and inv sit between the precondition and the postcondition, so callers must
	// keep that argument order.
	new Totalrgicontract(name,
			precondition, 
			rely, 
			guarantee, 
			inv, 
			postcondition)

/*Partialrgi contract*/
def mkpartialrgicontract(name : String, 
			precondition : Expr, 
			rely : Expr,
			guarantee : Expr, 
			inv : Expr, 
			postcondition : Expr) : Partialrgicontract =
	// Takes the same arguments in the same order as the total variant above, but builds a
	// Partialrgicontract.
	new Partialrgicontract(name, 
			precondition, 
			rely, 
			guarantee, 
			inv, 
			postcondition)

}
