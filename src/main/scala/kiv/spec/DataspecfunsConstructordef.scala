package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig

trait DataspecfunsConstructordef{ self : Constructordef =>


//Konstante des Konstruktors ohne Selektoren (keine Numerale, nicht vom Typ bool)
def all_consts_constructordef : List[Op] =
  // Only constructors without selectors count as constants, and numerals and bool-typed constants
  // are left out.
  if(selectorlist.nonEmpty) Nil
  else if(constructorop.numeralp || (constructorop.typ eq GlobalSig.bool_type)) Nil
  else List(constructorop.asInstanceOf[Op]) 
  
//Setter aller Selektoren
def all_setops_constructordef : List[Op] =
 selectorlist.map(_.selectorsetfct)

//nur totale Setter-Funktionen.
def all_setfcts_constructordef : List[Op] =
  if(selectorlist.isEmpty) Nil
  else 
  selectorlist.map(_.selectorsetfct).filter(_.totalopp) 

//nur partielle Setter-Funktionen.
def all_setpops_constructordef : List[Op] =
  if(selectorlist.isEmpty) Nil
  else 
  selectorlist.map(_.selectorsetfct).filter(_.partialopp) 

////Konstruktor und Selektor-Funktionen. 
def all_fcts_constructordef : List[Op] =
  if(selectorlist.isEmpty) Nil
  else constructorop.asInstanceOf[Op] :: selectorlist.map(_.selectorfct).filter(_.fctp) 

////nur partielle Selektor-Funktionen. 
def all_pops_constructordef : List[Op] =
  if(selectorlist.isEmpty) Nil
  else
   selectorlist.map(_.selectorfct).filter(_.partialopp) 

def all_prds_constructordef : List[Op] =
{val prdli = if(hasprd) List(constructorprd) else Nil
 prdli ::: selectorlist.map(_.selectorfct).filter(_.prdp) }

}
