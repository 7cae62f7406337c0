package com.norneza.mboxtv.models

import java.io.Serializable

/** A live channel under live_tv_channels. Defaults let the database build it by property name. */
data class Channel(
    val name: String? = null,
    val category: String? = null,
    val logo: String? = null,
    val thumbnail: String? = null,
    val url: String? = null
) : Serializable
