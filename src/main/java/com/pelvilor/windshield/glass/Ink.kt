/*
 * Declares fifteen ink constants that carry no fields or behavior.
 */
package com.pelvilor.windshield.glass

enum class Ink { BL, BG, BB, BB2, BR, BR2, BR3, BK, BW, BS, BF, BF_THIN, BO, BH, SKG }
