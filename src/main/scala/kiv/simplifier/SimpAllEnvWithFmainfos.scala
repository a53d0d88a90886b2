package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr.{Expr, FormulaFct}
import kiv.printer.Prettyprint
import kiv.util._

 /**
  * Container class for additional environments needed to rewrite the todo
  * formulas in a structure.
  *
  * @param todo_strseq  The strseq containing the below formulas (a strseq is
  *                     one that consists (almost) only of literals).
  * @param done_strseq  The resulting  strseq that is already rewritten.
  * @param indhypp      Parameter of SimpExpEnv.
  * @param usedenv      Parameter of SimpExpEnv.
  **/
case class SimpAllEnvWithFmainfos(private var todo_strseq:  StructseqWithFmainfos,
                                  private var done_strseq:  StructseqWithFmainfos,
                                  indhypp:          Boolean,
                                  level:            Int,
                                  usedenv:          SimpUsedEnv,
                                  private var done_cc:      Option[Congruence])
{
   /**
     * Adds the new structseq (usually a simplified version of todo_strseq).
     * If it contains literals, everything is moved to todo and done is reset.
     * If it does not contain literals, the new formulas are appended to done
     * (with moveToDoneWhenNoLiterals) or to todo.
     */
   def add_strseqwithfmainfos(new_strseq: StructseqWithFmainfos)
   {
     // Literals here are the four eq and pred lists, so a result holding only others or dls gives
     // againp = false. For example, a result with one antecedent equation and nothing else gives
     // againp = true.
     val againp =
       !new_strseq.anteqs.isEmpty || !new_strseq.antpreds.isEmpty ||
       !new_strseq.suceqs.isEmpty || !new_strseq.sucpreds.isEmpty

     if (againp)
     {
       todo_strseq =
         todo_strseq.structseqWithFmaInfos_revappend(done_strseq, new_strseq, indhypp)
       done_strseq =
         // Done is emptied, but with indhypp it keeps its last antdl, which is the induction
         // hypothesis placed there by rewriteAllFmasInStructseqWithFmainfos. In that case .last
         // needs done_strseq.antdls to be non-empty.
         StructseqWithFmainfos(Nil, Nil, Nil, if (indhypp) List(done_strseq.antdls.last) else Nil,
           Nil, Nil, Nil, Nil)
       // The congruence was built from the done formulas that were just moved back. It restarts
       // from Congruence.minimal and is rebuilt as they return to done; a None stays None.
       done_cc = done_cc.map(x => Congruence.minimal)
     }
     else if (GlobalSimpOpts.moveToDoneWhenNoLiterals)
       // With no new literals, the others and dls of the result go straight to done and are not
       // rewritten again. The literal lists of done are kept, since the result adds nothing to
       // them.
       done_strseq = StructseqWithFmainfos(
          done_strseq.anteqs,
          done_strseq.antpreds,
          done_strseq.antothers ::: new_strseq.antothers,
          done_strseq.antdls ::: new_strseq.antdls,
          done_strseq.suceqs,
          done_strseq.sucpreds,
          done_strseq.sucothers ::: new_strseq.sucothers,
          done_strseq.sucdls ::: new_strseq.sucdls)
     else
       todo_strseq = StructseqWithFmainfos(
          todo_strseq.anteqs,
          todo_strseq.antpreds,
          todo_strseq.antothers ::: new_strseq.antothers,
          todo_strseq.antdls ::: new_strseq.antdls,
          todo_strseq.suceqs,
          todo_strseq.sucpreds,
          todo_strseq.sucothers ::: new_strseq.sucothers,
          todo_strseq.sucdls ::: new_strseq.sucdls)
   }

   /** New (initial) environment to simplify an expression. */
   def new_expenv(sidefmas: Structseq, antp: Boolean) : SimpExpEnv =
     SimpExpEnv(sidefmas, antp, true, true, true, level, usedenv,
       done_cc = done_cc.map(cc =>
         Congruence.mergeMany(cc,
           Congruence.sideCondsToCCEqs(kiv.rewrite.SideConds.from(todo_strseq)).map(usedenv.getCCByPhi),
           usedenv.ccUtils.constantsMap, usedenv.pushUsedRuleOnce)
       )
       // merge the side conditions of the todo formulas into the congruence
     )

   /** Returns the known side formulas. */
   private def get_sidefmas = todo_strseq.toStructseq strseq_append done_strseq.toStructseq

   /**
     * Rewrites all formulas using simpexp.
     * First, the toplevel induction hypothesis is processed (if indhypp).
     * Then, formulas are rescheduled until all todo formulas are processed.
     * @return (None, None), if a simplified formula yields no structseq; otherwise the
     *         resulting structseq and congruence.
     */
   def rewriteAllFmasInStructseqWithFmainfos: (Option[StructseqWithFmainfos], Option[Congruence]) =
   {
     // rewrite the induction hypothesis first
     if (indhypp)
     {
         // The flag is saved and cleared so that after the conjunct loop it tells only whether
         // this hypothesis changed. The saved value is or-ed back in afterwards.
         val save_simpp = usedenv.simplified
         usedenv.simplified = false

         val (ih, finfo) = todo_strseq.antdls.last
         todo_strseq.antdls = todo_strseq.antdls.init

         // split the hypothesis into its conjuncts and simplify the applications of variables
         val ihs = ih.split_conjunction
         // Only conjuncts that are applications whose fct satisfies xovp are simplified, as
         // antecedent formulas against the current side formulas. Every other conjunct is kept
         // unchanged.
         val simpihs =
           Primitive.smapcar((one_ih: Expr) =>
               if(one_ih.app && one_ih.fct.xovp)
               {
                   // The side formulas are collected anew for each conjunct.
                   val phi1 = new_expenv(get_sidefmas, true).simplify_expr0_toplevel(one_ih, Nil)
                   // A null result is treated as unchanged, so the conjunct stays as it was;
                   // otherwise the success is recorded in usedenv.
                   if(phi1 == null) one_ih
                   else { usedenv.simplified_success; phi1 }
               }
               else  one_ih, ihs)

         done_strseq.antdls =
           List(if(usedenv.simplified) (FormulaFct.mkrawconjunction(simpihs), finfo)
                else (ih, finfo))
         // Restores any earlier success so that the reset above does not lose it.
         usedenv.simplified = (save_simpp || usedenv.simplified)
     }

     //normal part
     if(GlobalSimpOpts.simp_debug_success &&
        (level == 1 || GlobalSimpOpts.simp_debug2))
       // Traces the starting state, in success-debug mode only, on level 1 unless simp_debug2 is
       // on.
       println(
         Prettyprint.lformat(
           "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
           level, usedenv.first_round, todo_strseq.zpp, done_strseq.zpp))

    while(true)
    {
      // Traces the state on every pass in failure-debug mode. It is skipped when success-debug is
      // on, because that mode already prints the state before the loop and after each success.
      if(GlobalSimpOpts.simp_debug_fail &&
         !GlobalSimpOpts.simp_debug_success &&
         (level == 1 || GlobalSimpOpts.simp_debug2))
        println(
          Prettyprint.lformat(
            "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
            level, usedenv.first_round,
            todo_strseq.zpp, done_strseq.zpp))

      if(!todo_strseq.anteqs.isEmpty)
        {
         // The formula is popped before the side formulas are collected, so it is never among its
         // own side formulas.
         val (phi, finfo) = todo_strseq.dpop_anteq
         val sidefmas = get_sidefmas
         // antp is true in the antecedent cases and false in the succedent ones.
         val phi1 =
           try{ new_expenv(sidefmas, true).simplify_expr0_toplevel(phi, Nil) }
           catch
           { case SimpOverflow =>
               done_strseq.dpush_anteq(phi, finfo)
               return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
           }
         // A null result means the formula could not be simplified.
         if(phi1 != null)
         {
           val sidevars = sidefmas.vars
           val new_strseq =
             // The single rewritten formula and its fmainfo are sorted into a new structseq, using
             // the variables of the side formulas.
             usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(List((phi1, finfo)), Nil, sidevars, sidevars, false)

           if(GlobalSimpOpts.simp_debug_success &&
              (level == 1 || GlobalSimpOpts.simp_debug2))
           {
             println(
               Prettyprint.lformat("[~A]simplify-all-fmas: case ant-eqs: simplified ~A to ~A~%",
                                  level, phi, phi1))
             println(
              Prettyprint.lformat(
                 "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                 level, usedenv.first_round,
                 todo_strseq.zpp, done_strseq.zpp))
           }

           // The success is recorded before the None check, so it is set even when the method
           // returns (None, None).
           usedenv.setSimplified

           if (new_strseq == None) return (None, None)
           add_strseqwithfmainfos(new_strseq.get)
         }
         else
           {
             if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
               println(Prettyprint.lformat("[~A]simplify-all-fmas: case ant-eqs: could not simplify ~A~%", level,phi))
             done_strseq.dpush_anteq(phi, finfo)
             // The unchanged equation is also merged into the congruence so that later rewrites
             // can use it. The other and dl cases below add nothing to it.
             done_cc = done_cc.map(cc => usedenv.mergeCCWithCCEq(cc, Congruence.anteqToCCEq(phi)))
           }
         }
      else if(!todo_strseq.suceqs.isEmpty)
             {
              val (phi, finfo) = todo_strseq.dpop_suceq
              val sidefmas = get_sidefmas
              val phi1 =
                // These are the same steps as for antecedent equations, with antp false and the
                // formula filed into the succedent lists.
                try{ new_expenv(sidefmas, false).simplify_expr0_toplevel(phi, Nil) }
                catch
                { case SimpOverflow =>
                    done_strseq.dpush_suceq(phi, finfo)
                    return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
                }
              if(phi1 != null)
              {
                val sidevars = sidefmas.vars
                val new_strseq =
                  // The result is passed as a succedent formula, so its literals land in suceqs or
                  // sucpreds.
                  usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil, List((phi1, finfo)), sidevars, sidevars, false)

                if(GlobalSimpOpts.simp_debug_success &&
                   (level == 1 || GlobalSimpOpts.simp_debug2))
                {
                  println(
                    Prettyprint.lformat("[~A]simplify-all-fmas: case suc-eqs: simplified ~A to ~A~%",
                                        level, phi, phi1))
                  println(
                    Prettyprint.lformat(
                      "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                      level, usedenv.first_round,
                      todo_strseq.zpp, done_strseq.zpp))
                }

                usedenv.setSimplified

                if (new_strseq == None) return (None, None)
                add_strseqwithfmainfos(new_strseq.get)
              }
             else
              {
               if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
                 println(Prettyprint.lformat("[~A]simplify-all-fmas: case suc-eqs: could not simplify ~A~%", level,phi))
               done_strseq.dpush_suceq(phi, finfo)
               // Succedent equations enter the congruence through suceqToCCEq rather than
               // anteqToCCEq.
               done_cc = done_cc.map(cc => usedenv.mergeCCWithCCEq(cc, Congruence.suceqToCCEq(phi)))
              }
             }
      else if(!todo_strseq.antpreds.isEmpty)
              {
               val (phi, finfo) = todo_strseq.dpop_antpred
               val sidefmas = get_sidefmas
               val phi1 =
                 // Antecedent predicates follow the same steps, with antp true.
                 try{ new_expenv(sidefmas, true).simplify_expr0_toplevel(phi, Nil) }
                 catch
                 { case SimpOverflow =>
                     done_strseq.dpush_antpred(phi, finfo)
                     return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
                 }
               if(phi1 != null)
               {
                 val sidevars = sidefmas.vars
                 val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(List((phi1, finfo)), Nil, sidevars, sidevars, false)

                 if(GlobalSimpOpts.simp_debug_success && (level == 1 || GlobalSimpOpts.simp_debug2))
                 {
                   println(
                     Prettyprint.lformat("[~A]simplify-all-fmas: case ant-preds: simplified ~A to ~A~%",
                                        level, phi, phi1))
                   println(
                     Prettyprint.lformat(
                       "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                       level, usedenv.first_round, todo_strseq.zpp, done_strseq.zpp))
                 }

                 usedenv.setSimplified

                 if (new_strseq == None) return (None, None)
                 add_strseqwithfmainfos(new_strseq.get)
               }else
                 {
                  if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
                    println(Prettyprint.lformat("[~A]simplify-all-fmas: case ant-preds: could not simplify ~A~%", level,phi))
                  done_strseq.dpush_antpred(phi, finfo)
                  // Unchanged antecedent predicates enter the congruence through antpredToCCEq.
                  done_cc = done_cc.map(cc => usedenv.mergeCCWithCCEq(cc, Congruence.antpredToCCEq(phi)))
                 }
              }
      else if(!todo_strseq.sucpreds.isEmpty)
              {
               val (phi, finfo) = todo_strseq.dpop_sucpred
               val sidefmas = get_sidefmas
               val phi1 =
                 // Succedent predicates follow the same steps, with antp false.
                 try{ new_expenv(sidefmas, false).simplify_expr0_toplevel(phi, Nil) }
                 catch
                 { case SimpOverflow =>
                     done_strseq.dpush_sucpred(phi, finfo)
                     return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
                 }
               if(phi1 != null)
               {
                 val sidevars = sidefmas.vars
                 val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil, List((phi1, finfo)), sidevars, sidevars, false)

                 if(GlobalSimpOpts.simp_debug_success &&
                   (level == 1 || GlobalSimpOpts.simp_debug2))
                 {
                   println(
                    Prettyprint.lformat("[~A]simplify-all-fmas: case suc-preds: simplified ~A to ~A~%",
                                         level, phi, phi1))
                   println(
                     Prettyprint.lformat(
                      "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                      level, usedenv.first_round,
                      todo_strseq.zpp, done_strseq.zpp))
                 }

                 usedenv.setSimplified

                 if (new_strseq == None) return (None, None)
                 add_strseqwithfmainfos(new_strseq.get)
               }
               else
                {
                 if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
                   println(Prettyprint.lformat("[~A]simplify-all-fmas: case suc-preds: could not simplify ~A~%", level,phi))
                 done_strseq.dpush_sucpred(phi, finfo)
                 // Unchanged succedent predicates enter the congruence through sucpredToCCEq.
                 done_cc = done_cc.map(cc => usedenv.mergeCCWithCCEq(cc, Congruence.sucpredToCCEq(phi)))
                }
              }
      // the remaining formulas are only simplified on level 1
      else if(level != 1)
          return (Some(done_strseq), done_cc)
      else if(!todo_strseq.antothers.isEmpty)
         {
          val (phi, finfo) = todo_strseq.dpop_antother
          val sidefmas = get_sidefmas
          val phi1 =
            // The other formulas of the antecedent are simplified like the literals, with antp
            // true.
            try{ new_expenv(sidefmas, true).simplify_expr0_toplevel(phi, Nil) }
            catch
            { case SimpOverflow =>
                done_strseq.dpush_antother(phi, finfo)
                return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
            }
          if(phi1 != null)
          {
            val sidevars = sidefmas.vars
            val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(List((phi1, finfo)), Nil, sidevars, sidevars, false)

            if(GlobalSimpOpts.simp_debug_success &&
               (level == 1 || GlobalSimpOpts.simp_debug2))
            {
              println(
                Prettyprint.lformat("[~A]simplify-all-fmas: case ant-others: simplified ~A to ~A~%",
                                    level, phi, phi1))
              println(
                Prettyprint.lformat(
                   "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                   level, usedenv.first_round,
                   todo_strseq.zpp, done_strseq.zpp))
            }

            usedenv.setSimplified

            if(new_strseq == None) return (None, None)
            add_strseqwithfmainfos(new_strseq.get)
          }
         else
          {
           if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
             println(Prettyprint.lformat("[~A]simplify-all-fmas: case ant-others: could not simplify ~A~%", level,phi))
           // Unchanged other formulas go to done without touching the congruence.
           done_strseq.dpush_antother(phi, finfo)
          }
         }
      else if(!todo_strseq.sucothers.isEmpty)
          {
           val (phi, finfo) = todo_strseq.dpop_sucother
           val sidefmas = get_sidefmas
           val phi1 =
             // Succedent other formulas use antp false.
             try{ new_expenv(sidefmas, false).simplify_expr0_toplevel(phi, Nil) }
             catch
             { case SimpOverflow =>
                 done_strseq.dpush_sucother(phi, finfo)
                 return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
             }
           if(phi1 != null)
           {
             val sidevars = sidefmas.vars
             val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil, List((phi1, finfo)), sidevars, sidevars, false)

             if(GlobalSimpOpts.simp_debug_success &&
                (level == 1 || GlobalSimpOpts.simp_debug2))
             {
               println(
                 Prettyprint.lformat("[~A]simplify-all-fmas: case suc-others: simplified ~A to ~A~%",
                                         level, phi, phi1))
               println(
                 Prettyprint.lformat(
                    "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                    level, usedenv.first_round,
                    todo_strseq.zpp, done_strseq.zpp))
             }

             usedenv.setSimplified

             if(new_strseq == None) return (None, None)
             add_strseqwithfmainfos(new_strseq.get)
           }
           else
            {
          if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
            println(Prettyprint.lformat("[~A]simplify-all-fmas: case suc-others: could not simplify ~A~%", level,phi))
              // As with antecedent others, done_cc is left as it is.
              done_strseq.dpush_sucother(phi, finfo)
            }
          }
      else if(!todo_strseq.antdls.isEmpty)
          {
           // Dl formulas come last, after all literals and other formulas.
           val (phi, finfo) = todo_strseq.dpop_antdl
           val sidefmas = get_sidefmas
           val phi1 =
             try{ new_expenv(sidefmas, true).simplify_expr0_toplevel(phi, Nil) }
             catch
             { case SimpOverflow =>
                 done_strseq.dpush_antdl(phi, finfo)
                 return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
             }
           if(phi1 != null)
           {
             val sidevars = sidefmas.vars
             // The dl cases pass true as the last argument of
             // antSucFmasWithFmainfosToStructseqWithFmainfos, where all earlier cases pass false.
             val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(List((phi1, finfo)), Nil, sidevars, sidevars, true)

             if(GlobalSimpOpts.simp_debug_success &&
                (level == 1 || GlobalSimpOpts.simp_debug2))
             {
               println(Prettyprint.lformat("[~A]simplify-all-fmas: case ant-dls: simplified ~A to ~A~%",
                                           level, phi, phi1))
               println(
                 Prettyprint.lformat(
                   "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                   level, usedenv.first_round, todo_strseq.zpp, done_strseq.zpp))
             }

             usedenv.setSimplified

             if (new_strseq == None) return (None, None)
             add_strseqwithfmainfos(new_strseq.get)
           }
           else
           {
             if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
               println(Prettyprint.lformat("[~A]simplify-all-fmas: case ant-dls: could not simplify ~A~%", level,phi))
             // Unchanged dls go to done without a congruence update.
             done_strseq.dpush_antdl(phi,finfo)
           }
          }
      else if(!todo_strseq.sucdls.isEmpty)
          {
             val (phi, finfo) = todo_strseq.dpop_sucdl
             val sidefmas = get_sidefmas
             val phi1 =
               // Succedent dls use antp false and, like antecedent dls, pass true as the last
               // conversion argument.
               try{ new_expenv(sidefmas, false).simplify_expr0_toplevel(phi, Nil) }
               catch
               { case SimpOverflow =>
                   done_strseq.dpush_sucdl(phi, finfo)
                   return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
               }
             if(phi1 != null)
             {
               val sidevars = sidefmas.vars

               val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil, List((phi1, finfo)), sidevars, sidevars, true)

               if(GlobalSimpOpts.simp_debug_success &&
                 (level == 1 || GlobalSimpOpts.simp_debug2))
               {
                         println(Prettyprint.lformat("[~A]simplify-all-fmas: case suc-dls: simplified ~A to ~A~%",
                                                     level, phi, phi1))
                         println(
                           Prettyprint.lformat(
                            "Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",
                            level, usedenv.first_round,
                            todo_strseq.zpp, done_strseq.zpp))
               }

               usedenv.setSimplified

               if (new_strseq == None) return (None, None)
               add_strseqwithfmainfos(new_strseq.get)
             }
             else
             {
               if(GlobalSimpOpts.simp_debug_fail && (level == 1 || GlobalSimpOpts.simp_debug2))
                 println(Prettyprint.lformat("[~A]simplify-all-fmas: case suc-dls: could not simplify ~A~%", level,phi))
               done_strseq.dpush_sucdl(phi, finfo)
             }
          }
      else return (Some(done_strseq), done_cc)
     }
     // The loop exits only through return, so this line is never reached. It gives the method a
     // value of its declared type after the Unit-typed while.
     scala.sys.error("this cannot happen")
   }
 }


object SimpAllEnvWithFmainfos
{
  /**
   * Creates a new SimpAllEnvWithFmainfos for the toplevel (level 1).
   * @param todo_newstrseq The initial todo_strseq.
   * @return a new initial SimpAllEnvWithFmainfos
   */
  def init_newsimpallenv(todo_newstrseq: StructseqWithFmainfos, used: SimpUsedEnv, first_round: Boolean, indhypp: Boolean) : SimpAllEnvWithFmainfos =
    // Builds the level-1 environment with an empty done part. Both parts are copied because the
    // environment reassigns their fields in place through dpop, dpush and antdls, which must not
    // show through the argument or the empty template. done_cc is Some(Congruence.minimal) only
    // when used.withCC; otherwise every congruence step is skipped through Option.map.
    new SimpAllEnvWithFmainfos(todo_newstrseq.copy(),
                    Structseq.empty_newstrseq.copy(),
                    indhypp, 1, used, if (used.withCC) Some(Congruence.minimal) else None)
  /**
   * Creates a SimpAllEnv on level 2 to rewrite the given structseq
   * recursively.
   */
  def rec_simpallenv(todo_strseq: Structseq, used: SimpUsedEnv) : SimpAllEnv =
    // Builds a SimpAllEnv on level 2 with indhypp false and copies of the given structseq and the
    // empty template. Its congruence follows used.withCC in the same way as on level 1.
    new SimpAllEnv(todo_strseq.copy(),
                   Nil, Nil,
                   Structseq.empty_strseq.copy(), Nil, Nil,
                   false, 2, used, if (used.withCC) Some(Congruence.minimal) else None)
}
