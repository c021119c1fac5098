/*
 * Names the categories under which each entity's internal stats are grouped.
 */
package com.privator.core_av.utils.logging

enum class InternalStatsTypes {
    ENCODER, SENDER, RECEIVER, CONNECTION, BANDWIDTH
}
