/*
 * Holds a mobile, a texted code, a new password and an id, which Jackson writes under the JSON
 * names mobile, code, password and id.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

data class RequestChangePass(
    @JsonProperty(value = "mobile")
    var mobile: String,

    @JsonProperty(value = "code")
    var code: String,

    @JsonProperty(value = "password")
    var password: String,

    @JsonProperty(value = "id")
    var id: String
)
