@file:JvmName("AiinStockNavigationKt")

package com.dranetec.aiinstock

/**
 * The test host is accepted only for the two package names listed in from().
 */
const val AIINSTOCK_PARTNER_HOST = "portal.example"
const val AIINSTOCK_TEST_PARTNER_HOST = "portal-dev.example"
