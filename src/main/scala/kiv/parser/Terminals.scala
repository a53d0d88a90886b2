/*
 * Gives every terminal symbol of the parser a fixed numeric code, as Short constants gathered in
 * one object, together with a NAMES array holding the same symbol names as strings in the order
 * the constants are declared. Each constant is an Int literal narrowed to Short. The codes climb
 * by one from 0 for EOF to 400 for T_APPLYRULE_ALWAYS, then resume at 408 and run on to 453. Code
 * that compares or switches on token kinds reads the constants. NAMES supplies printable text for
 * the same symbols. Nothing here depends on call order, because every member is a val set when the
 * object is first accessed.
 */
package kiv.parser

/**
 * As a Scala object this is a single instance whose vals are all set together on first access.
 * Callers write Terminals.T_... or import the members, so renumbering a constant changes what
 * every comparison against it matches.
 */
object Terminals {
    /**
     * Narrowing an Int literal with asInstanceOf[Short] keeps its value unchanged while it lies
     * within -32768 to 32767. Every code in this object is between 0 and 453, so no constant here
     * is altered by the conversion. EOF takes the lowest code, 0.
     */
    val EOF = 0.asInstanceOf[Short]
    /**
     * Codes 1 to 10 combine SORT, XOV and FCT prefixes with a METHODFCT or POSTFIXFCT ending. The
     * family is not contiguous: T_SORT_FCT_POSTFIXFCT sits at 68, T_SORT_XOV_POSTFIXFCT at 72 and
     * T_QPOSTFIXFCT at 73, so a range check over 1 to 10 would not catch those three.
     */
    val T_SORT_XOV_METHODFCT = 1.asInstanceOf[Short]
    val T_XOV_POSTFIXFCT = 2.asInstanceOf[Short]
    val T_XOV_METHODFCT = 3.asInstanceOf[Short]
    val T_SORT_POSTFIXFCT = 4.asInstanceOf[Short]
    val T_SORT_METHODFCT = 5.asInstanceOf[Short]
    val T_SORT_FCT_METHODFCT = 6.asInstanceOf[Short]
    val T_FCT_POSTFIXFCT = 7.asInstanceOf[Short]
    val T_POSTFIXFCT = 8.asInstanceOf[Short]
    val T_METHODFCT = 9.asInstanceOf[Short]
    val T_FCT_METHODFCT = 10.asInstanceOf[Short]
    /**
     * INFIXFCT codes come as an L member followed by its R member for each level from 15 down to
     * 1. The R code is always the L code plus one, for example T_INFIXFCTL15 = 11 and
     * T_INFIXFCTR15 = 12, and T_INFIXFCTL1 = 41 and T_INFIXFCTR1 = 42. Only T_TUPLESEL at 15 and
     * T_TUPLEUPD at 32 break the run of pairs.
     */
    val T_INFIXFCTL15 = 11.asInstanceOf[Short]
    val T_INFIXFCTR15 = 12.asInstanceOf[Short]
    val T_INFIXFCTL14 = 13.asInstanceOf[Short]
    val T_INFIXFCTR14 = 14.asInstanceOf[Short]
    val T_TUPLESEL = 15.asInstanceOf[Short]
    val T_INFIXFCTL13 = 16.asInstanceOf[Short]
    val T_INFIXFCTR13 = 17.asInstanceOf[Short]
    val T_INFIXFCTL12 = 18.asInstanceOf[Short]
    val T_INFIXFCTR12 = 19.asInstanceOf[Short]
    val T_INFIXFCTL11 = 20.asInstanceOf[Short]
    val T_INFIXFCTR11 = 21.asInstanceOf[Short]
    val T_INFIXFCTL10 = 22.asInstanceOf[Short]
    val T_INFIXFCTR10 = 23.asInstanceOf[Short]
    val T_INFIXFCTL9 = 24.asInstanceOf[Short]
    val T_INFIXFCTR9 = 25.asInstanceOf[Short]
    val T_INFIXFCTL8 = 26.asInstanceOf[Short]
    val T_INFIXFCTR8 = 27.asInstanceOf[Short]
    val T_INFIXFCTL7 = 28.asInstanceOf[Short]
    val T_INFIXFCTR7 = 29.asInstanceOf[Short]
    val T_INFIXFCTL6 = 30.asInstanceOf[Short]
    val T_INFIXFCTR6 = 31.asInstanceOf[Short]
    /**
     * Each tuple code wedged between the pairs pushes the later levels up by one, so the L code
     * for level n is 41 - 2n for levels 15 and 14, 42 - 2n for levels 13 to 6, and 43 - 2n for
     * levels 5 to 1. For example, level 13 gives 42 - 26 = 16 and level 5 gives 43 - 10 = 33, both
     * matching the declarations.
     */
    val T_TUPLEUPD = 32.asInstanceOf[Short]
    val T_INFIXFCTL5 = 33.asInstanceOf[Short]
    val T_INFIXFCTR5 = 34.asInstanceOf[Short]
    val T_INFIXFCTL4 = 35.asInstanceOf[Short]
    val T_INFIXFCTR4 = 36.asInstanceOf[Short]
    val T_INFIXFCTL3 = 37.asInstanceOf[Short]
    val T_INFIXFCTR3 = 38.asInstanceOf[Short]
    val T_INFIXFCTL2 = 39.asInstanceOf[Short]
    val T_INFIXFCTR2 = 40.asInstanceOf[Short]
    val T_INFIXFCTL1 = 41.asInstanceOf[Short]
    val T_INFIXFCTR1 = 42.asInstanceOf[Short]
    /**
     * T_KREUZR12 and T_KREUZR9 take 43 and 44, right after the last infix pair at 42. T_KREUZ is a
     * separate code at 124, so none of the three share a value.
     */
    val T_KREUZR12 = 43.asInstanceOf[Short]
    val T_KREUZR9 = 44.asInstanceOf[Short]
    /**
     * The _AUF names and the L-prefixed bracket names sit close together, at 45 and from 49 to 56.
     * The _ZU names and R-prefixed names come much later, for example T_KLAMMER_ZU at 215,
     * T_ECKIG_ZU at 240, T_DIA_ZU at 244 and T_SDIA_ZU at 246. Matching opening and closing codes
     * therefore cannot be found by a fixed offset.
     */
    val T_KLAMMER_AUF = 45.asInstanceOf[Short]
    val T_IMPL = 46.asInstanceOf[Short]
    val T_STRICH = 47.asInstanceOf[Short]
    val T_LESS = 48.asInstanceOf[Short]
    val T_LGESCHW = 49.asInstanceOf[Short]
    val T_ECKIG_AUF = 50.asInstanceOf[Short]
    val T_DIA_AUF = 51.asInstanceOf[Short]
    val T_SDIA_AUF = 52.asInstanceOf[Short]
    val T_LCEIL = 53.asInstanceOf[Short]
    val T_LQUINE = 54.asInstanceOf[Short]
    val T_LSEM = 55.asInstanceOf[Short]
    val T_LFLOOR = 56.asInstanceOf[Short]
    /**
     * T_OR (57), T_POR (93) and T_ITLOR (216) are three distinct codes with no arithmetic link
     * between them.
     */
    val T_OR = 57.asInstanceOf[Short]
    val T_SORT_XOV = 58.asInstanceOf[Short]
    val T_SORT = 59.asInstanceOf[Short]
    /**
     * T_STERN (60), T_STAR (96) and T_TIMES (203) are separate codes. A check for one of them does
     * not match the others.
     */
    val T_STERN = 60.asInstanceOf[Short]
    val T_XOV = 61.asInstanceOf[Short]
    val T_PLUS = 62.asInstanceOf[Short]
    /**
     * Several names exist both plain and with a _SYM suffix, each with its own code: T_XOV 61 and
     * T_XOV_SYM 63, T_TERMMV 87 and T_TERMMV_SYM 70, T_OLDXOV 84 and T_OLDXOV_SYM 85, and T_PROC
     * 94 and T_PROC_SYM 91. In a pair the two never coincide, so a comparison must name the exact
     * one intended.
     */
    val T_XOV_SYM = 63.asInstanceOf[Short]
    val T_FCT = 64.asInstanceOf[Short]
    val T_PRAEFIXFCT = 65.asInstanceOf[Short]
    val T_PRAEFIXPRD = 66.asInstanceOf[Short]
    /**
     * Names that differ only by a doubled letter, a NOT or a suffix are unrelated numbers.
     * Examples are T_GLEICH 67, T_NOTGLEICH 106 and T_GLEICH_RANDOM 410, then T_STRICH 47 and
     * T_DSTRICH 227, and T_DOPPELPUNKT 108 and T_DDOPPELPUNKT 218.
     */
    val T_GLEICH = 67.asInstanceOf[Short]
    val T_SORT_FCT_POSTFIXFCT = 68.asInstanceOf[Short]
    val T_PRIMEDXOV = 69.asInstanceOf[Short]
    val T_TERMMV_SYM = 70.asInstanceOf[Short]
    val T_PRIMED_XOV_SYM = 71.asInstanceOf[Short]
    val T_SORT_XOV_POSTFIXFCT = 72.asInstanceOf[Short]
    val T_QPOSTFIXFCT = 73.asInstanceOf[Short]
    val T_LAMBDA = 74.asInstanceOf[Short]
    /**
     * T_ALL and T_EX are 75 and 76. T_PALL and T_PEX are 103 and 104. T_FORALL is a further code
     * at 184.
     */
    val T_ALL = 75.asInstanceOf[Short]
    val T_EX = 76.asInstanceOf[Short]
    val T_XMV = 77.asInstanceOf[Short]
    /**
     * The four NUM codes, T_NUMNAT, T_NUMSTRING, T_NUMCHAR and T_NUMINT, are consecutive at 78 to
     * 81. They are the only run in this object where every name shares the NUM prefix.
     */
    val T_NUMNAT = 78.asInstanceOf[Short]
    val T_NUMSTRING = 79.asInstanceOf[Short]
    val T_NUMCHAR = 80.asInstanceOf[Short]
    val T_NUMINT = 81.asInstanceOf[Short]
    val T_TLPREFIX = 82.asInstanceOf[Short]
    val T_BLOCKED = 83.asInstanceOf[Short]
    val T_OLDXOV = 84.asInstanceOf[Short]
    val T_OLDXOV_SYM = 85.asInstanceOf[Short]
    val T_EXPRMV = 86.asInstanceOf[Short]
    val T_TERMMV = 87.asInstanceOf[Short]
    val T_LASTEXC = 88.asInstanceOf[Short]
    val T_LASTSTEP = 89.asInstanceOf[Short]
    val T_RETURNPROC = 90.asInstanceOf[Short]
    val T_PROC_SYM = 91.asInstanceOf[Short]
    val T_STRICHPUNKT = 92.asInstanceOf[Short]
    val T_POR = 93.asInstanceOf[Short]
    val T_PROC = 94.asInstanceOf[Short]
    val T_NON_XOV_SYM = 95.asInstanceOf[Short]
    val T_STAR = 96.asInstanceOf[Short]
    val T_UNLESS = 97.asInstanceOf[Short]
    /**
     * T_UNLESS through T_WNX fill the six consecutive codes 97 to 102, with T_ALWAYS and
     * T_EVENTUALLY at 99 and 100.
     */
    val T_UNTIL = 98.asInstanceOf[Short]
    val T_ALWAYS = 99.asInstanceOf[Short]
    val T_EVENTUALLY = 100.asInstanceOf[Short]
    val T_SNX = 101.asInstanceOf[Short]
    val T_WNX = 102.asInstanceOf[Short]
    val T_PALL = 103.asInstanceOf[Short]
    val T_PEX = 104.asInstanceOf[Short]
    val T_AWAIT = 105.asInstanceOf[Short]
    val T_NOTGLEICH = 106.asInstanceOf[Short]
    val T_SUSTAINS = 107.asInstanceOf[Short]
    val T_DOPPELPUNKT = 108.asInstanceOf[Short]
    val T_WITH = 109.asInstanceOf[Short]
    val T_ASSERT = 110.asInstanceOf[Short]
    val T_PL_AUF = 111.asInstanceOf[Short]
    val T_ATOMIC = 112.asInstanceOf[Short]
    val T_ITE = 113.asInstanceOf[Short]
    val T_IF = 114.asInstanceOf[Short]
    /**
     * ITL-prefixed names each have their own code apart from the plain name: T_IF 114 and T_ITLIF
     * 115, T_LET 118 and T_ITLLET 119, T_WHILE 116 and T_ITLWHILE 183, T_CHOOSE 173 and
     * T_ITLCHOOSE 182. T_ITE at 113 is a third if-like name, distinct from both T_IF and T_ITLIF.
     */
    val T_ITLIF = 115.asInstanceOf[Short]
    val T_WHILE = 116.asInstanceOf[Short]
    val T_LOOP = 117.asInstanceOf[Short]
    val T_LET = 118.asInstanceOf[Short]
    val T_ITLLET = 119.asInstanceOf[Short]
    val T_ABORT = 120.asInstanceOf[Short]
    val T_PBLOCKED = 121.asInstanceOf[Short]
    val T_SKIP = 122.asInstanceOf[Short]
    val T_KOMMA = 123.asInstanceOf[Short]
    val T_KREUZ = 124.asInstanceOf[Short]
    /**
     * The GESCHW closing group opens with five codes in the order OUTPOST 125, OUT 126, OUTIN 127,
     * OUTPRE 128 and plain T_RGESCHW 129.
     */
    val T_RGESCHWOUTPOST = 125.asInstanceOf[Short]
    val T_RGESCHWOUT = 126.asInstanceOf[Short]
    val T_RGESCHWOUTIN = 127.asInstanceOf[Short]
    /**
     * This is the first code above 127. If the constants were narrowed to Byte instead of Short,
     * 128.asInstanceOf[Byte] would wrap to -128 and clash in sign with the lower codes. Short
     * holds every value up to 453 unchanged.
     */
    val T_RGESCHWOUTPRE = 128.asInstanceOf[Short]
    val T_RGESCHW = 129.asInstanceOf[Short]
    val T_PUNKT = 130.asInstanceOf[Short]
    /**
     * Codes 131 to 138 are one OUTPOSTFCT code per bracket name, in the order CEIL, FLOOR, SEM,
     * QUINE, ECKIG, DIA, SDIA, GESCHW.
     */
    val T_RCEILOUTPOSTFCT = 131.asInstanceOf[Short]
    val T_RFLOOROUTPOSTFCT = 132.asInstanceOf[Short]
    val T_RSEMOUTPOSTFCT = 133.asInstanceOf[Short]
    val T_RQUINEOUTPOSTFCT = 134.asInstanceOf[Short]
    val T_RECKIGOUTPOSTFCT = 135.asInstanceOf[Short]
    val T_RDIAOUTPOSTFCT = 136.asInstanceOf[Short]
    val T_RSDIAOUTPOSTFCT = 137.asInstanceOf[Short]
    val T_RGESCHWOUTPOSTFCT = 138.asInstanceOf[Short]
    /**
     * From 139 to 153, CEIL, FLOOR, SEM, QUINE and GESCHW each get three consecutive codes in the
     * order OUTFCT, OUTINFCT, OUTPREFCT. For example, CEIL has 139, 140 and 141, and GESCHW has
     * 151, 152 and 153.
     */
    val T_RCEILOUTFCT = 139.asInstanceOf[Short]
    val T_RCEILOUTINFCT = 140.asInstanceOf[Short]
    val T_RCEILOUTPREFCT = 141.asInstanceOf[Short]
    val T_RFLOOROUTFCT = 142.asInstanceOf[Short]
    val T_RFLOOROUTINFCT = 143.asInstanceOf[Short]
    val T_RFLOOROUTPREFCT = 144.asInstanceOf[Short]
    val T_RSEMOUTFCT = 145.asInstanceOf[Short]
    val T_RSEMOUTINFCT = 146.asInstanceOf[Short]
    val T_RSEMOUTPREFCT = 147.asInstanceOf[Short]
    val T_RQUINEOUTFCT = 148.asInstanceOf[Short]
    val T_RQUINEOUTINFCT = 149.asInstanceOf[Short]
    val T_RQUINEOUTPREFCT = 150.asInstanceOf[Short]
    val T_RGESCHWOUTFCT = 151.asInstanceOf[Short]
    val T_RGESCHWOUTINFCT = 152.asInstanceOf[Short]
    val T_RGESCHWOUTPREFCT = 153.asInstanceOf[Short]
    /**
     * T_COMMENT at 154 sits inside the bracket block, between the last OUTPREFCT code (153) and
     * the first SYM code (155). A numeric range test over 131 to 170 would therefore include it.
     */
    val T_COMMENT = 154.asInstanceOf[Short]
    /**
     * The SYM codes for CEIL, FLOOR, SEM, QUINE and GESCHW are the consecutive values 155 to 159,
     * in the same order as the triples above.
     */
    val T_RCEILSYM = 155.asInstanceOf[Short]
    val T_RFLOORSYM = 156.asInstanceOf[Short]
    val T_RSEMSYM = 157.asInstanceOf[Short]
    val T_RQUINESYM = 158.asInstanceOf[Short]
    val T_RGESCHWSYM = 159.asInstanceOf[Short]
    /**
     * ECKIG uses a shorter run here: OUTFCT 160, OUTPREFCT 161 and SYM 162, with no OUTINFCT
     * between them. T_RECKIGOUTINFCT is declared far later at 272.
     */
    val T_RECKIGOUTFCT = 160.asInstanceOf[Short]
    val T_RECKIGOUTPREFCT = 161.asInstanceOf[Short]
    val T_RECKIGSYM = 162.asInstanceOf[Short]
    /**
     * DIA and SDIA each have four consecutive codes in the order OUTFCT, OUTINFCT, OUTPREFCT, SYM:
     * DIA at 163 to 166 and SDIA at 167 to 170.
     */
    val T_RDIAOUTFCT = 163.asInstanceOf[Short]
    val T_RDIAOUTINFCT = 164.asInstanceOf[Short]
    val T_RDIAOUTPREFCT = 165.asInstanceOf[Short]
    val T_RDIASYM = 166.asInstanceOf[Short]
    val T_RSDIAOUTFCT = 167.asInstanceOf[Short]
    val T_RSDIAOUTINFCT = 168.asInstanceOf[Short]
    val T_RSDIAOUTPREFCT = 169.asInstanceOf[Short]
    val T_RSDIASYM = 170.asInstanceOf[Short]
    val T_IN = 171.asInstanceOf[Short]
    val T_USING = 172.asInstanceOf[Short]
    val T_CHOOSE = 173.asInstanceOf[Short]
    /**
     * T_BEGIN_ANNOTATION is 174 and T_END_ANNOTATION is 267, so the two markers of an annotation
     * are far apart in numbering.
     */
    val T_BEGIN_ANNOTATION = 174.asInstanceOf[Short]
    val T_WHEN = 175.asInstanceOf[Short]
    val T_DO = 176.asInstanceOf[Short]
    val T_LEMMAS = 177.asInstanceOf[Short]
    val T_SORTS = 178.asInstanceOf[Short]
    val T_RETURNASG = 179.asInstanceOf[Short]
    val T_PARASGMV = 180.asInstanceOf[Short]
    val T_TRY = 181.asInstanceOf[Short]
    val T_ITLCHOOSE = 182.asInstanceOf[Short]
    val T_ITLWHILE = 183.asInstanceOf[Short]
    /**
     * T_FORALL, T_FORALL_PAR and T_FORALL_PAR_NF take the consecutive codes 184, 185 and 186.
     */
    val T_FORALL = 184.asInstanceOf[Short]
    val T_FORALL_PAR = 185.asInstanceOf[Short]
    val T_FORALL_PAR_NF = 186.asInstanceOf[Short]
    val T_RETURN = 187.asInstanceOf[Short]
    val T_VARIABLES = 188.asInstanceOf[Short]
    val T_THROW = 189.asInstanceOf[Short]
    /**
     * Names ending in MV are spread through the whole range rather than grouped, for example T_XMV
     * 77, T_EXPRMV 86, T_PARASGMV 180, T_PROGMV 190, T_VLMV 250, T_FLMV 273, T_VDLMV 305 and
     * T_EHLMV 409. Recognising them needs an explicit list, not a range test.
     */
    val T_PROGMV = 190.asInstanceOf[Short]
    val T_INDUCTION = 191.asInstanceOf[Short]
    val T_PATTERN = 192.asInstanceOf[Short]
    val T_RESTRICTION = 193.asInstanceOf[Short]
    val T_TARGET = 194.asInstanceOf[Short]
    val T_THEN = 195.asInstanceOf[Short]
    val T_ELSE = 196.asInstanceOf[Short]
    val T_NONDETERMINISTIC = 197.asInstanceOf[Short]
    val T_EXPORT = 198.asInstanceOf[Short]
    val T_IMPORT = 199.asInstanceOf[Short]
    val T_RULE = 200.asInstanceOf[Short]
    val T_EQUALITY = 201.asInstanceOf[Short]
    val T_SIGNATURE = 202.asInstanceOf[Short]
    val T_TIMES = 203.asInstanceOf[Short]
    val T_MORPHISM = 204.asInstanceOf[Short]
    val T_MODULE = 205.asInstanceOf[Short]
    val T_NONFUNCTIONAL = 206.asInstanceOf[Short]
    val T_RECOVERY = 207.asInstanceOf[Short]
    val T_INITIALIZATION = 208.asInstanceOf[Short]
    val T_FORBIDDEN = 209.asInstanceOf[Short]
    val T_CONSTANTS = 210.asInstanceOf[Short]
    val T_FUNCTIONS = 211.asInstanceOf[Short]
    val T_PREDICATES = 212.asInstanceOf[Short]
    val T_PROCEDURES = 213.asInstanceOf[Short]
    val T_WEAKENING = 214.asInstanceOf[Short]
    val T_KLAMMER_ZU = 215.asInstanceOf[Short]
    val T_ITLOR = 216.asInstanceOf[Short]
    val T_TYPEVAR = 217.asInstanceOf[Short]
    val T_DDOPPELPUNKT = 218.asInstanceOf[Short]
    val T_SPECIFICATION = 219.asInstanceOf[Short]
    val T_ASSIGN = 220.asInstanceOf[Short]
    val T_RENAME = 221.asInstanceOf[Short]
    val T_PARAMETER = 222.asInstanceOf[Short]
    /**
     * From 229 to 236 each IPAR variant is followed by its NF-prefixed twin, exactly one code
     * higher: IPARL 229 and NFIPARL 230, IPARR 231 and NFIPARR 232, IPARLB 233 and NFIPARLB 234,
     * IPARRB 235 and NFIPARRB 236. T_NFIPAR at 228 opens the run, and T_RPAR, T_SPAR and T_APAR
     * follow it at 237 to 239.
     */
    val T_ACTUALIZE = 223.asInstanceOf[Short]
    val T_INSTANTIATE = 224.asInstanceOf[Short]
    val T_ENRICH = 225.asInstanceOf[Short]
    val T_LABEL = 226.asInstanceOf[Short]
    val T_DSTRICH = 227.asInstanceOf[Short]
    val T_NFIPAR = 228.asInstanceOf[Short]
    val T_IPARL = 229.asInstanceOf[Short]
    val T_NFIPARL = 230.asInstanceOf[Short]
    val T_IPARR = 231.asInstanceOf[Short]
    val T_NFIPARR = 232.asInstanceOf[Short]
    val T_IPARLB = 233.asInstanceOf[Short]
    val T_NFIPARLB = 234.asInstanceOf[Short]
    val T_IPARRB = 235.asInstanceOf[Short]
    val T_NFIPARRB = 236.asInstanceOf[Short]
    val T_RPAR = 237.asInstanceOf[Short]
    val T_SPAR = 238.asInstanceOf[Short]
    val T_APAR = 239.asInstanceOf[Short]
    val T_ECKIG_ZU = 240.asInstanceOf[Short]
    val T_DECLARATIONS = 241.asInstanceOf[Short]
    val T_THEOREMS = 242.asInstanceOf[Short]
    val T_AXIOMS = 243.asInstanceOf[Short]
    val T_DIA_ZU = 244.asInstanceOf[Short]
    val T_USEDFOR = 245.asInstanceOf[Short]
    val T_SDIA_ZU = 246.asInstanceOf[Short]
    val T_ASSIGN_RANDOM = 247.asInstanceOf[Short]
    val T_CHOOSE_ASSIGN = 248.asInstanceOf[Short]
    val T_PARLABEL = 249.asInstanceOf[Short]
    val T_VLMV = 250.asInstanceOf[Short]
    val T_OPMV = 251.asInstanceOf[Short]
    val T_DEFAULT = 252.asInstanceOf[Short]
    val T_SEQUENT = 253.asInstanceOf[Short]
    val T_ESLMV = 254.asInstanceOf[Short]
    /**
     * T_STATE_VARIABLES at 255 is the last code below 256. From T_ASSERTIONS onward, codes need
     * more than eight bits.
     */
    val T_STATE_VARIABLES = 255.asInstanceOf[Short]
    val T_ASSERTIONS = 256.asInstanceOf[Short]
    val T_ABSTRACTION_RELATION = 257.asInstanceOf[Short]
    /**
     * T_PRIO_N_RIGHT (258) comes before T_PRIO_N_LEFT (259). T_PRIO_0 is at 330, and the plain
     * T_LEFT_N and T_RIGHT_N are 309 and 310.
     */
    val T_PRIO_N_RIGHT = 258.asInstanceOf[Short]
    val T_PRIO_N_LEFT = 259.asInstanceOf[Short]
    val T_BY_MORPHISM = 260.asInstanceOf[Short]
    val T_BY_MAPPING = 261.asInstanceOf[Short]
    val T_UNDERSCORE = 262.asInstanceOf[Short]
    val T_ATOMIC_GUARDS = 263.asInstanceOf[Short]
    val T_FROM_SPECIFICATION = 264.asInstanceOf[Short]
    val T_DATA_ASM_SPECIFICATION = 265.asInstanceOf[Short]
    /**
     * END_ names always carry a higher code than the name they close, but at no fixed distance.
     * Examples are T_RENAME 221 and T_END_RENAME 266, T_MODULE 205 and T_END_MODULE 369, and
     * T_SIGNATURE 202 and T_END_SIGNATURE 387.
     */
    val T_END_RENAME = 266.asInstanceOf[Short]
    val T_END_ANNOTATION = 267.asInstanceOf[Short]
    val T_END_DATA_ASM_SPECIFICATION = 268.asInstanceOf[Short]
    val T_THREAD_ID = 269.asInstanceOf[Short]
    val T_CASE = 270.asInstanceOf[Short]
    val T_PRECONDITION = 271.asInstanceOf[Short]
    /**
     * This OUTINFCT code for ECKIG stands apart from the ECKIG group at 160 to 162 and the
     * OUTPOSTFCT code at 135.
     */
    val T_RECKIGOUTINFCT = 272.asInstanceOf[Short]
    val T_FLMV = 273.asInstanceOf[Short]
    val T_INITIAL_STATE = 274.asInstanceOf[Short]
    val T_EXTENDS = 275.asInstanceOf[Short]
    val T_AUXILIARY = 276.asInstanceOf[Short]
    val T_INVARIANTS = 277.asInstanceOf[Short]
    val T_RELY_CONDITION = 278.asInstanceOf[Short]
    val T_DATAASM_OPTIONS = 279.asInstanceOf[Short]
    val T_ASM_SPECIFICATION = 280.asInstanceOf[Short]
    val T_WFBOUND = 281.asInstanceOf[Short]
    val T_AUTOMATON_SPECIFICATION = 282.asInstanceOf[Short]
    val T_END_AUTOMATON_SPECIFICATION = 283.asInstanceOf[Short]
    val T_AUTOMATON_REFINEMENT = 284.asInstanceOf[Short]
    val T_LOCAL_ABSTRACTION_RELATION = 285.asInstanceOf[Short]
    val T_GENERIC_SPECIFICATION = 286.asInstanceOf[Short]
    val T_WITH_INVARIANTS = 287.asInstanceOf[Short]
    val T_IFNONE = 288.asInstanceOf[Short]
    val T_INVARIANT = 289.asInstanceOf[Short]
    val T_REDUCE_VARIANT = 290.asInstanceOf[Short]
    val T_DATA_TYPES = 291.asInstanceOf[Short]
    val T_RULE_SPECIFICATION = 292.asInstanceOf[Short]
    val T_END_RULE_SPEC = 293.asInstanceOf[Short]
    val T_DATA_SPECIFICATION = 294.asInstanceOf[Short]
    val T_GENERIC_DATA_SPECIFICATION = 295.asInstanceOf[Short]
    val T_AUTOMATON_PROOFS = 296.asInstanceOf[Short]
    val T_REDUCED_DATA_ASM = 297.asInstanceOf[Short]
    val T_STRENGTHEN_PRECONDITION = 298.asInstanceOf[Short]
    val T_STRENGTHEN_POSTCONDITION = 299.asInstanceOf[Short]
    val T_STRENGTHEN_GUARANTEE = 300.asInstanceOf[Short]
    val T_DEADLOCK_FREEDOM = 301.asInstanceOf[Short]
    val T_ASM_REFINEMENT = 302.asInstanceOf[Short]
    val T_ASM_REDUCTION = 303.asInstanceOf[Short]
    val T_DPRIME = 304.asInstanceOf[Short]
    val T_VDLMV = 305.asInstanceOf[Short]
    val T_RULES = 306.asInstanceOf[Short]
    val T_ORDER_PREDICATES = 307.asInstanceOf[Short]
    val T_SIZE_FUNCTIONS = 308.asInstanceOf[Short]
    val T_LEFT_N = 309.asInstanceOf[Short]
    val T_RIGHT_N = 310.asInstanceOf[Short]
    val T_END_ASM_SPECIFICATION = 311.asInstanceOf[Short]
    val T_STRUCTBOUND = 312.asInstanceOf[Short]
    val T_LEFT_MOVER = 313.asInstanceOf[Short]
    val T_RIGHT_MOVER = 314.asInstanceOf[Short]
    val T_BOTH_MOVER = 315.asInstanceOf[Short]
    val T_END_GENERIC = 316.asInstanceOf[Short]
    val T_END_ACTUALIZE = 317.asInstanceOf[Short]
    val T_WITH_CRASH_NEUTRALITY = 318.asInstanceOf[Short]
    val T_RUNS_WHEN = 319.asInstanceOf[Short]
    val T_GENERATED_BY = 320.asInstanceOf[Short]
    val T_FREELY_GENERATED_BY = 321.asInstanceOf[Short]
    val T_END_ENRICH = 322.asInstanceOf[Short]
    /**
     * DATAASM option names are spread out: T_DATAASM_OPTIONS at 279, these three at 323 to 325, a
     * run at 353 to 359, then 361 and 368.
     */
    val T_DATAASM_OPTION_GHOST_STATE_MOVERS = 323.asInstanceOf[Short]
    val T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS = 324.asInstanceOf[Short]
    val T_DATAASM_REDUCTION_OPTION_KEEP_LABELS = 325.asInstanceOf[Short]
    val T_INTERFACE = 326.asInstanceOf[Short]
    val T_GLOBAL = 327.asInstanceOf[Short]
    val T_POSTCONDITION = 328.asInstanceOf[Short]
    val T_END_MORPHISM = 329.asInstanceOf[Short]
    val T_PRIO_0 = 330.asInstanceOf[Short]
    val T_END_SPECIFICATION = 331.asInstanceOf[Short]
    val T_END_DATA_SPECIFICATION = 332.asInstanceOf[Short]
    val T_END_GENERIC_DATA_SPECIFICATION = 333.asInstanceOf[Short]
    val T_END_AUTOMATON_PROOFS = 334.asInstanceOf[Short]
    val T_GHOST_STATE_VARIABLES = 335.asInstanceOf[Short]
    val T_LOCAL_STATE_VARIABLES = 336.asInstanceOf[Short]
    val T_END_REDUCED_DATA_ASM = 337.asInstanceOf[Short]
    val T_IDLE_PREDICATE = 338.asInstanceOf[Short]
    val T_LOCK_FREEDOM = 339.asInstanceOf[Short]
    val T_INVARIANT_EXPRESSIONS = 340.asInstanceOf[Short]
    val T_OWNED_BY = 341.asInstanceOf[Short]
    val T_END_ASM_REFINEMENT = 342.asInstanceOf[Short]
    val T_END_ASM_REDUCTION = 343.asInstanceOf[Short]
    val T_PARSER_ABBREVIATIONS = 344.asInstanceOf[Short]
    val T_SCALADEFSTRING = 345.asInstanceOf[Short]
    val T_THROWS = 346.asInstanceOf[Short]
    /**
     * The AND_ names T_AND_SKIP, T_AND_CALL and T_AND_USE_CONTRACT are 347 to 349, and
     * T_AND_DISCARD is 370. The similarly named T_CALL 412, T_SKIP_CALL 413 and T_USE_CONTRACT 414
     * are separate codes.
     */
    val T_AND_SKIP = 347.asInstanceOf[Short]
    val T_AND_CALL = 348.asInstanceOf[Short]
    val T_AND_USE_CONTRACT = 349.asInstanceOf[Short]
    val T_PARTIAL_PREDICATES = 350.asInstanceOf[Short]
    val T_ERROR = 351.asInstanceOf[Short]
    val T_RULE_OPS = 352.asInstanceOf[Short]
    /**
     * Seven DATAASM_OPTION codes run without a gap from 353 (COMPLETE_STATE) to 359
     * (ATOMIC_DECLS). T_ESTABLISHED_CUT at 360 separates them from the reduction option at 361.
     */
    val T_DATAASM_OPTION_COMPLETE_STATE = 353.asInstanceOf[Short]
    val T_DATAASM_OPTION_GUARANTEED_TERMINATION = 354.asInstanceOf[Short]
    val T_DATAASM_OPTION_GHOST_FREE_DECLS = 355.asInstanceOf[Short]
    val T_DATAASM_OPTION_RELYGUARINV = 356.asInstanceOf[Short]
    val T_DATAASM_OPTION_STRONG_INVARIANTS = 357.asInstanceOf[Short]
    val T_DATAASM_OPTION_SIMPLEGUARANTEE = 358.asInstanceOf[Short]
    val T_DATAASM_OPTION_ATOMIC_DECLS = 359.asInstanceOf[Short]
    val T_ESTABLISHED_CUT = 360.asInstanceOf[Short]
    val T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS = 361.asInstanceOf[Short]
    val T_SEQUENTIAL = 362.asInstanceOf[Short]
    val T_CONCURRENT = 363.asInstanceOf[Short]
    val T_FINAL_CONCURRENT = 364.asInstanceOf[Short]
    val T_OWNERSHIP_FIELDS = 365.asInstanceOf[Short]
    val T_OWNERSHIP_HIERARCHY = 366.asInstanceOf[Short]
    val T_ASM_OWNERSHIP_HIERARCHY = 367.asInstanceOf[Short]
    val T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS = 368.asInstanceOf[Short]
    val T_END_MODULE = 369.asInstanceOf[Short]
    val T_AND_DISCARD = 370.asInstanceOf[Short]
    val T_FINAL_STATE = 371.asInstanceOf[Short]
    val T_ASM_RULE = 372.asInstanceOf[Short]
    val T_CONTRACT = 373.asInstanceOf[Short]
    val T_ACTION_MAPPING = 374.asInstanceOf[Short]
    val T_END_AUTOMATON_REFINEMENT = 375.asInstanceOf[Short]
    val T_CATCH = 376.asInstanceOf[Short]
    val T_CASE_CONTRACT = 377.asInstanceOf[Short]
    val T_END_INSTANTIATE = 378.asInstanceOf[Short]
    val T_EXTERNAL_LABELS = 379.asInstanceOf[Short]
    val T_WITHOUT_INVARIANTS = 380.asInstanceOf[Short]
    val T_CRASH_PREDICATE = 381.asInstanceOf[Short]
    val T_INTERNAL = 382.asInstanceOf[Short]
    val T_FLEXIBLE = 383.asInstanceOf[Short]
    val T_WITH_LABELS_FOR = 384.asInstanceOf[Short]
    val T_SYNC_PREDICATE = 385.asInstanceOf[Short]
    val T_INTRODUCING_SYNC_PREDICATE = 386.asInstanceOf[Short]
    val T_END_SIGNATURE = 387.asInstanceOf[Short]
    val T_MATCH = 388.asInstanceOf[Short]
    val T_WITH_FIXED = 389.asInstanceOf[Short]
    val T_SUBMACHINE = 390.asInstanceOf[Short]
    val T_INPUT_VARIABLES = 391.asInstanceOf[Short]
    val T_SPECIAL_ACTIONS = 392.asInstanceOf[Short]
    val T_GUARANTEE = 393.asInstanceOf[Short]
    val T_INTERNAL_EQUIVALENCE = 394.asInstanceOf[Short]
    val T_CRASH_RESTRICTION = 395.asInstanceOf[Short]
    /**
     * The five APPLYRULE codes are 396 to 400. T_APPLYRULE_ALWAYS at 400 ends the unbroken run of
     * codes that starts at 0.
     */
    val T_APPLYRULE_1 = 396.asInstanceOf[Short]
    val T_APPLYRULE_11 = 397.asInstanceOf[Short]
    val T_APPLYRULE_ONCE = 398.asInstanceOf[Short]
    val T_APPLYRULE_UNIQUE = 399.asInstanceOf[Short]
    val T_APPLYRULE_ALWAYS = 400.asInstanceOf[Short]
    /**
     * Numbering resumes at 408 after 400, so no constant in this object has a value from 401 to
     * 407. A code in that range matches none of the names here.
     */
    val T_PATTERNS = 408.asInstanceOf[Short]
    val T_EHLMV = 409.asInstanceOf[Short]
    val T_GLEICH_RANDOM = 410.asInstanceOf[Short]
    val T_ESTABLISH = 411.asInstanceOf[Short]
    val T_CALL = 412.asInstanceOf[Short]
    val T_SKIP_CALL = 413.asInstanceOf[Short]
    val T_USE_CONTRACT = 414.asInstanceOf[Short]
    val T_PARTIAL_FUNCTIONS = 415.asInstanceOf[Short]
    val T_CONTRACTS = 416.asInstanceOf[Short]
    val T_INLINE_CALLS = 417.asInstanceOf[Short]
    val T_CRASH_INTRODUCIBLE = 418.asInstanceOf[Short]
    val T_CRASH_RETRACTABLE = 419.asInstanceOf[Short]
    val T_CRASH_NEUTRAL = 420.asInstanceOf[Short]
    val T_APPLY_LEMMA = 421.asInstanceOf[Short]
    val T_APPLY_ELIM_LEMMA = 422.asInstanceOf[Short]
    val T_STRUCTURAL_INDUCTION = 423.asInstanceOf[Short]
    val T_CONSTRUCTOR_CUT = 424.asInstanceOf[Short]
    val T_DECOMPOSE = 425.asInstanceOf[Short]
    val T_EXECUTE_CALL = 426.asInstanceOf[Short]
    val T_CONTRACT_CALL_LEFT = 427.asInstanceOf[Short]
    /**
     * From here the _LEFT_N and _RIGHT_N names mostly come in left-then-right pairs one apart, for
     * example CHOOSE 428 and 429, IF 435 and 436, and PROC_OMEGA 447 and 448. T_ALL_LEFT_N 431 and
     * T_EXISTS_RIGHT_N 432 stand alone, and EXPAND reverses the order with RIGHT at 449 and LEFT
     * at 450.
     */
    val T_CHOOSE_LEFT_N = 428.asInstanceOf[Short]
    val T_CHOOSE_RIGHT_N = 429.asInstanceOf[Short]
    val T_CUT_FORMULA = 430.asInstanceOf[Short]
    val T_ALL_LEFT_N = 431.asInstanceOf[Short]
    val T_EXISTS_RIGHT_N = 432.asInstanceOf[Short]
    val T_APPLY_NEG_REWRITELEMMA = 433.asInstanceOf[Short]
    val T_APPLY_POS_REWRITELEMMA = 434.asInstanceOf[Short]
    val T_IF_LEFT_N = 435.asInstanceOf[Short]
    val T_IF_RIGHT_N = 436.asInstanceOf[Short]
    val T_ASSIGN_LEFT_N = 437.asInstanceOf[Short]
    val T_ASSIGN_RIGHT_N = 438.asInstanceOf[Short]
    val T_CALL_LEFT_N = 439.asInstanceOf[Short]
    val T_CALL_RIGHT_N = 440.asInstanceOf[Short]
    val T_SPLIT_LEFT_N = 441.asInstanceOf[Short]
    val T_SPLIT_RIGHT_N = 442.asInstanceOf[Short]
    val T_LOOPUNWIND_LEFT_N = 443.asInstanceOf[Short]
    val T_LOOPUNWIND_RIGHT_N = 444.asInstanceOf[Short]
    val T_LOOPEXIT_LEFT_N = 445.asInstanceOf[Short]
    val T_LOOPEXIT_RIGHT_N = 446.asInstanceOf[Short]
    val T_PROC_OMEGA_LEFT_N = 447.asInstanceOf[Short]
    val T_PROC_OMEGA_RIGHT_N = 448.asInstanceOf[Short]
    val T_EXPAND_RIGHT_N = 449.asInstanceOf[Short]
    val T_EXPAND_LEFT_N = 450.asInstanceOf[Short]
    val T_CASE_DISTINCTION = 451.asInstanceOf[Short]
    val T_APPLY_INDUCTION = 452.asInstanceOf[Short]
    /**
     * T_SUBST_EQUATION_N at 453 is the highest code declared in this object.
     */
    val T_SUBST_EQUATION_N = 453.asInstanceOf[Short]

    /** Names of terminal symbols */
    val NAMES: Array[String] = Array("EOF", "T_SORT_XOV_METHODFCT",
        "T_XOV_POSTFIXFCT", "T_XOV_METHODFCT", "T_SORT_POSTFIXFCT",
        "T_SORT_METHODFCT", "T_SORT_FCT_METHODFCT", "T_FCT_POSTFIXFCT",
        "T_POSTFIXFCT", "T_METHODFCT", "T_FCT_METHODFCT", "T_INFIXFCTL15",
        "T_INFIXFCTR15", "T_INFIXFCTL14", "T_INFIXFCTR14",
        "T_TUPLESEL", "T_INFIXFCTL13", "T_INFIXFCTR13", "T_INFIXFCTL12",
        "T_INFIXFCTR12", "T_INFIXFCTL11", "T_INFIXFCTR11", "T_INFIXFCTL10",
        "T_INFIXFCTR10", "T_INFIXFCTL9", "T_INFIXFCTR9", "T_INFIXFCTL8",
        "T_INFIXFCTR8", "T_INFIXFCTL7", "T_INFIXFCTR7", "T_INFIXFCTL6",
        "T_INFIXFCTR6", "T_TUPLEUPD", "T_INFIXFCTL5", "T_INFIXFCTR5",
        "T_INFIXFCTL4", "T_INFIXFCTR4", "T_INFIXFCTL3", "T_INFIXFCTR3",
        "T_INFIXFCTL2", "T_INFIXFCTR2", "T_INFIXFCTL1", "T_INFIXFCTR1",
        "T_KREUZR12", "T_KREUZR9", "T_KLAMMER_AUF", "T_IMPL", "T_STRICH",
        "T_LESS", "T_LGESCHW", "T_ECKIG_AUF", "T_DIA_AUF", "T_SDIA_AUF",
        "T_LCEIL", "T_LQUINE", "T_LSEM", "T_LFLOOR", "T_OR", "T_SORT_XOV",
        "T_SORT", "T_STERN", "T_XOV", "T_PLUS", "T_XOV_SYM", "T_FCT",
        "T_PRAEFIXFCT", "T_PRAEFIXPRD", "T_GLEICH", "T_SORT_FCT_POSTFIXFCT",
        "T_PRIMEDXOV", "T_TERMMV_SYM", "T_PRIMED_XOV_SYM",
        "T_SORT_XOV_POSTFIXFCT", "T_QPOSTFIXFCT", "T_LAMBDA", "T_ALL",
        "T_EX", "T_XMV", "T_NUMNAT", "T_NUMSTRING", "T_NUMCHAR", "T_NUMINT",
        "T_TLPREFIX", "T_BLOCKED", "T_OLDXOV", "T_OLDXOV_SYM", "T_EXPRMV",
        "T_TERMMV", "T_LASTEXC", "T_LASTSTEP", "T_RETURNPROC", "T_PROC_SYM",
        "T_STRICHPUNKT", "T_POR", "T_PROC", "T_NON_XOV_SYM", "T_STAR",
        "T_UNLESS", "T_UNTIL", "T_ALWAYS", "T_EVENTUALLY", "T_SNX",
        "T_WNX", "T_PALL", "T_PEX", "T_AWAIT", "T_NOTGLEICH", "T_SUSTAINS",
        "T_DOPPELPUNKT", "T_WITH", "T_ASSERT", "T_PL_AUF", "T_ATOMIC",
        "T_ITE", "T_IF", "T_ITLIF", "T_WHILE", "T_LOOP", "T_LET",
        "T_ITLLET", "T_ABORT", "T_PBLOCKED", "T_SKIP", "T_KOMMA",
        "T_KREUZ", "T_RGESCHWOUTPOST", "T_RGESCHWOUT", "T_RGESCHWOUTIN",
        "T_RGESCHWOUTPRE", "T_RGESCHW", "T_PUNKT", "T_RCEILOUTPOSTFCT",
        "T_RFLOOROUTPOSTFCT", "T_RSEMOUTPOSTFCT", "T_RQUINEOUTPOSTFCT",
        "T_RECKIGOUTPOSTFCT", "T_RDIAOUTPOSTFCT", "T_RSDIAOUTPOSTFCT",
        "T_RGESCHWOUTPOSTFCT", "T_RCEILOUTFCT", "T_RCEILOUTINFCT",
        "T_RCEILOUTPREFCT", "T_RFLOOROUTFCT", "T_RFLOOROUTINFCT",
        "T_RFLOOROUTPREFCT", "T_RSEMOUTFCT", "T_RSEMOUTINFCT",
        "T_RSEMOUTPREFCT", "T_RQUINEOUTFCT", "T_RQUINEOUTINFCT",
        "T_RQUINEOUTPREFCT", "T_RGESCHWOUTFCT", "T_RGESCHWOUTINFCT",
        "T_RGESCHWOUTPREFCT", "T_COMMENT", "T_RCEILSYM", "T_RFLOORSYM",
        "T_RSEMSYM", "T_RQUINESYM", "T_RGESCHWSYM", "T_RECKIGOUTFCT",
        "T_RECKIGOUTPREFCT", "T_RECKIGSYM", "T_RDIAOUTFCT", "T_RDIAOUTINFCT",
        "T_RDIAOUTPREFCT", "T_RDIASYM", "T_RSDIAOUTFCT", "T_RSDIAOUTINFCT",
        "T_RSDIAOUTPREFCT", "T_RSDIASYM", "T_IN", "T_USING", "T_CHOOSE",
        "T_BEGIN_ANNOTATION", "T_WHEN", "T_DO", "T_LEMMAS",
        "T_SORTS", "T_RETURNASG", "T_PARASGMV", "T_TRY", "T_ITLCHOOSE",
        "T_ITLWHILE", "T_FORALL", "T_FORALL_PAR", "T_FORALL_PAR_NF",
        "T_RETURN", "T_VARIABLES", "T_THROW", "T_PROGMV", "T_INDUCTION",
        "T_PATTERN", "T_RESTRICTION", "T_TARGET", "T_THEN", "T_ELSE",
        "T_NONDETERMINISTIC", "T_EXPORT", "T_IMPORT", "T_RULE",
        "T_EQUALITY", "T_SIGNATURE", "T_TIMES", "T_MORPHISM", "T_MODULE",
        "T_NONFUNCTIONAL", "T_RECOVERY", "T_INITIALIZATION", "T_FORBIDDEN",
        "T_CONSTANTS", "T_FUNCTIONS", "T_PREDICATES", "T_PROCEDURES",
        "T_WEAKENING", "T_KLAMMER_ZU", "T_ITLOR", "T_TYPEVAR",
        "T_DDOPPELPUNKT", "T_SPECIFICATION", "T_ASSIGN", "T_RENAME",
        "T_PARAMETER", "T_ACTUALIZE", "T_INSTANTIATE", "T_ENRICH", "T_LABEL",
        "T_DSTRICH", "T_NFIPAR", "T_IPARL", "T_NFIPARL", "T_IPARR",
        "T_NFIPARR", "T_IPARLB", "T_NFIPARLB", "T_IPARRB", "T_NFIPARRB",
        "T_RPAR", "T_SPAR", "T_APAR", "T_ECKIG_ZU", "T_DECLARATIONS",
        "T_THEOREMS", "T_AXIOMS", "T_DIA_ZU", "T_USEDFOR", "T_SDIA_ZU",
        "T_ASSIGN_RANDOM", "T_CHOOSE_ASSIGN", "T_PARLABEL", "T_VLMV",
        "T_OPMV", "T_DEFAULT", "T_SEQUENT", "T_ESLMV", "T_STATE_VARIABLES",
        "T_ASSERTIONS", "T_ABSTRACTION_RELATION", "T_PRIO_N_RIGHT",
        "T_PRIO_N_LEFT", "T_BY_MORPHISM", "T_BY_MAPPING", "T_UNDERSCORE",
        "T_ATOMIC_GUARDS", "T_FROM_SPECIFICATION", "T_DATA_ASM_SPECIFICATION",
        "T_END_RENAME", "T_END_ANNOTATION", "T_END_DATA_ASM_SPECIFICATION",
        "T_THREAD_ID", "T_CASE", "T_PRECONDITION", "T_RECKIGOUTINFCT",
        "T_FLMV", "T_INITIAL_STATE", "T_EXTENDS", "T_AUXILIARY",
        "T_INVARIANTS", "T_RELY_CONDITION", "T_DATAASM_OPTIONS",
        "T_ASM_SPECIFICATION", "T_WFBOUND", "T_AUTOMATON_SPECIFICATION",
        "T_END_AUTOMATON_SPECIFICATION", "T_AUTOMATON_REFINEMENT",
        "T_LOCAL_ABSTRACTION_RELATION", "T_GENERIC_SPECIFICATION",
        "T_WITH_INVARIANTS", "T_IFNONE", "T_INVARIANT", "T_REDUCE_VARIANT",
        "T_DATA_TYPES", "T_RULE_SPECIFICATION", "T_END_RULE_SPEC",
        "T_DATA_SPECIFICATION", "T_GENERIC_DATA_SPECIFICATION",
        "T_AUTOMATON_PROOFS", "T_REDUCED_DATA_ASM",
        "T_STRENGTHEN_PRECONDITION", "T_STRENGTHEN_POSTCONDITION",
        "T_STRENGTHEN_GUARANTEE", "T_DEADLOCK_FREEDOM", "T_ASM_REFINEMENT",
        "T_ASM_REDUCTION", "T_DPRIME", "T_VDLMV", "T_RULES",
        "T_ORDER_PREDICATES", "T_SIZE_FUNCTIONS", "T_LEFT_N", "T_RIGHT_N",
        "T_END_ASM_SPECIFICATION", "T_STRUCTBOUND", "T_LEFT_MOVER",
        "T_RIGHT_MOVER", "T_BOTH_MOVER", "T_END_GENERIC", "T_END_ACTUALIZE",
        "T_WITH_CRASH_NEUTRALITY", "T_RUNS_WHEN", "T_GENERATED_BY",
        "T_FREELY_GENERATED_BY", "T_END_ENRICH",
        "T_DATAASM_OPTION_GHOST_STATE_MOVERS",
        "T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS",
        "T_DATAASM_REDUCTION_OPTION_KEEP_LABELS",
        "T_INTERFACE", "T_GLOBAL", "T_POSTCONDITION", "T_END_MORPHISM",
        "T_PRIO_0", "T_END_SPECIFICATION", "T_END_DATA_SPECIFICATION",
        "T_END_GENERIC_DATA_SPECIFICATION", "T_END_AUTOMATON_PROOFS",
        "T_GHOST_STATE_VARIABLES", "T_LOCAL_STATE_VARIABLES",
        "T_END_REDUCED_DATA_ASM", "T_IDLE_PREDICATE", "T_LOCK_FREEDOM",
        "T_INVARIANT_EXPRESSIONS", "T_OWNED_BY", "T_END_ASM_REFINEMENT",
        "T_END_ASM_REDUCTION", "T_PARSER_ABBREVIATIONS", "T_SCALADEFSTRING",
        "T_THROWS", "T_AND_SKIP", "T_AND_CALL", "T_AND_USE_CONTRACT", "T_PARTIAL_PREDICATES",
        "T_ERROR", "T_RULE_OPS", "T_DATAASM_OPTION_COMPLETE_STATE",
        "T_DATAASM_OPTION_GUARANTEED_TERMINATION",
        "T_DATAASM_OPTION_GHOST_FREE_DECLS", "T_DATAASM_OPTION_RELYGUARINV",
        "T_DATAASM_OPTION_STRONG_INVARIANTS",
        "T_DATAASM_OPTION_SIMPLEGUARANTEE",
        "T_DATAASM_OPTION_ATOMIC_DECLS", "T_ESTABLISHED_CUT",
        "T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS",
        "T_SEQUENTIAL", "T_CONCURRENT", "T_FINAL_CONCURRENT",
        "T_OWNERSHIP_FIELDS", "T_OWNERSHIP_HIERARCHY",
        "T_ASM_OWNERSHIP_HIERARCHY",
        "T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS",
        "T_END_MODULE", "T_AND_DISCARD", "T_FINAL_STATE",
        "T_ASM_RULE", "T_CONTRACT", "T_ACTION_MAPPING",
        "T_END_AUTOMATON_REFINEMENT", "T_CATCH", "T_CASE_CONTRACT",
        "T_END_INSTANTIATE", "T_EXTERNAL_LABELS",
        "T_WITHOUT_INVARIANTS", "T_CRASH_PREDICATE",
        "T_INTERNAL", "T_FLEXIBLE",
        "T_WITH_LABELS_FOR", "T_SYNC_PREDICATE",
        "T_INTRODUCING_SYNC_PREDICATE", "T_END_SIGNATURE", "T_MATCH", "T_WITH_FIXED", "T_SUBMACHINE", "T_INPUT_VARIABLES",
        "T_SPECIAL_ACTIONS", "T_GUARANTEE", "T_INTERNAL_EQUIVALENCE", "T_CRASH_RESTRICTION",
        "T_APPLYRULE_1", "T_APPLYRULE_11", "T_APPLYRULE_ONCE", "T_APPLYRULE_UNIQUE", "T_APPLYRULE_ALWAYS",
        "T_PATTERNS", "T_EHLMV", "T_GLEICH_RANDOM", "T_ESTABLISH", "T_CALL",
        "T_SKIP_CALL", "T_USE_CONTRACT", "T_PARTIAL_FUNCTIONS", "T_CONTRACTS", "T_INLINE_CALLS",
        "T_CRASH_INTRODUCIBLE", "T_CRASH_RETRACTABLE", "T_CRASH_NEUTRAL", "T_APPLY_LEMMA", "T_APPLY_ELIM_LEMMA",
        "T_STRUCTURAL_INDUCTION", "T_CONSTRUCTOR_CUT", "T_DECOMPOSE", "T_EXECUTE_CALL", "T_CONTRACT_CALL_LEFT",
        "T_CHOOSE_LEFT_N", "T_CHOOSE_RIGHT_N", "T_CUT_FORMULA", "T_ALL_LEFT_N", "T_EXISTS_RIGHT_N",
        "T_APPLY_NEG_REWRITELEMMA", "T_APPLY_POS_REWRITELEMMA", "T_IF_LEFT_N", "T_IF_RIGHT_N",
        "T_ASSIGN_LEFT_N", "T_ASSIGN_RIGHT_N", "T_CALL_LEFT_N", "T_CALL_RIGHT_N", "T_SPLIT_LEFT_N",
        "T_SPLIT_RIGHT_N", "T_LOOPUNWIND_LEFT_N", "T_LOOPUNWIND_RIGHT_N", "T_LOOPEXIT_LEFT_N",
        "T_LOOPEXIT_RIGHT_N", "T_PROC_OMEGA_LEFT_N", "T_PROC_OMEGA_RIGHT_N", "T_EXPAND_RIGHT_N",
        "T_EXPAND_LEFT_N", "T_CASE_DISTINCTION", "T_APPLY_INDUCTION", "T_SUBST_EQUATION_N")
}
