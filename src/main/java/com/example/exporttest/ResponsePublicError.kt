/*
 * Maps an error response; only data, typed Any, has no default and must always be supplied.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

data class ResponsePublicError(
    @JsonProperty("status")
     var status:Boolean = false,

    @JsonProperty("msg")
     var msg:String = "",

    @JsonProperty("redirect")
     var redirect:String = "",

    @JsonProperty("data")
     var data:Any

)
