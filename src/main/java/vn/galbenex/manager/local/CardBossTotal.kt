/*
 * Carries a nullable boss total with counts of included and excluded devices.
 */
package vn.galbenex.manager.local

import java.math.BigInteger

data class CardBossTotal(val total: BigInteger?, val known: Int, val missing: Int)
