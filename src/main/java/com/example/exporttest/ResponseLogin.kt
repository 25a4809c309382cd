/*
 * Maps a JSON object with status, msg, redirect and a nested ResponseLoginData under data.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * status defaults to false and msg to an empty string, while redirect and data must always be
 * supplied.
 */
data class ResponseLogin(
    @JsonProperty(value = "status")
    var status: Boolean = false,

    @JsonProperty(value = "msg")
    var msg: String = "",

    @JsonProperty(value = "redirect")
    var redirect: String,

    @JsonProperty(value = "data")
    var data: ResponseLoginData
)
