/*
 * Holds a mobile number and a texted code, which Jackson writes as the JSON fields mobile and
 * code.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

data class RequestConfirm(
    @JsonProperty(value = "mobile")
    var mobile: String,

    @JsonProperty(value = "code")
    var code: String
)
